/*
 * Bean for the user-info answer: Data holds six String fields about the user, with plain getters
 * and setters. Data is Serializable so it can be stored with ACache.put(String, Serializable) and
 * read back with getAsObject.
 */
package com.obroro.baolun.model;

import java.io.Serializable;

/** Answer of getUserInfo; Data is cached in ACache "user_info". */
public class UserInfoModel extends BaseDTOModel {
    /**
     * Null until setData is called.
     */
    private Data data;
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    /**
     * No serialVersionUID is declared, so adding or removing a field changes the computed one; a
     * copy cached before such a change then fails to deserialize, and ACache.getAsObject returns
     * null.
     */
    public static class Data implements Serializable {
        /**
         * Every value is a String, including the money and status fields, so comparisons and sums
         * need parsing.
         */
        private String r1_Phone;
        public String getR1_Phone() { return r1_Phone; }
        public void setR1_Phone(String r1_Phone) { this.r1_Phone = r1_Phone; }
        private String r2_Money;
        public String getR2_Money() { return r2_Money; }
        public void setR2_Money(String r2_Money) { this.r2_Money = r2_Money; }
        private String r3_Foregift;
        public String getR3_Foregift() { return r3_Foregift; }
        public void setR3_Foregift(String r3_Foregift) { this.r3_Foregift = r3_Foregift; }
        private String r4_Status;
        public String getR4_Status() { return r4_Status; }
        public void setR4_Status(String r4_Status) { this.r4_Status = r4_Status; }
        private String r5_RealName;
        public String getR5_RealName() { return r5_RealName; }
        public void setR5_RealName(String r5_RealName) { this.r5_RealName = r5_RealName; }
        private String r6_IdCard;
        public String getR6_IdCard() { return r6_IdCard; }
        public void setR6_IdCard(String r6_IdCard) { this.r6_IdCard = r6_IdCard; }
    }
}
