/*
 * Answer to a login: data carries the user id, access token, phone, r4_Foregift and r5_Status, all
 * strings set by fastjson through setters. A field missing from the JSON stays null.
 */
package com.obroro.baolun.model;

import java.io.Serializable;

/** Answer of Login. */
public class LoginModel extends BaseDTOModel {
    private Data data;
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    public static class Data implements Serializable {
        private String r1_UserId;
        public String getR1_UserId() { return r1_UserId; }
        public void setR1_UserId(String r1_UserId) { this.r1_UserId = r1_UserId; }
        /**
         * Http signs requests with a token it reads from ACache under Config.ACCESS_TOKEN, not
         * from this model.
         */
        private String r2_AccessToken;
        public String getR2_AccessToken() { return r2_AccessToken; }
        public void setR2_AccessToken(String r2_AccessToken) { this.r2_AccessToken = r2_AccessToken; }
        private String r3_Phone;
        public String getR3_Phone() { return r3_Phone; }
        public void setR3_Phone(String r3_Phone) { this.r3_Phone = r3_Phone; }
        private String r4_Foregift;
        public String getR4_Foregift() { return r4_Foregift; }
        public void setR4_Foregift(String r4_Foregift) { this.r4_Foregift = r4_Foregift; }
        private String r5_Status;
        public String getR5_Status() { return r5_Status; }
        public void setR5_Status(String r5_Status) { this.r5_Status = r5_Status; }
    }
}
