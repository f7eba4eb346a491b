/*
 * Bean for the current-ride answer: Data holds six values about an ongoing ride, five as Strings
 * and one status as an int. Nothing here validates or converts them, and Data is Serializable.
 */
package com.obroro.baolun.model;

import java.io.Serializable;

/** Answer of getRiding (ridingInfo). */
public class RidingModel extends BaseDTOModel {
    /**
     * Null until setData is called.
     */
    private Data data;
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    public static class Data implements Serializable {
        /**
         * Times, amount and distance are kept as text, so callers parse them.
         */
        private String r1_RideTime;
        public String getR1_RideTime() { return r1_RideTime; }
        public void setR1_RideTime(String r1_RideTime) { this.r1_RideTime = r1_RideTime; }
        private String r2_Amount;
        public String getR2_Amount() { return r2_Amount; }
        public void setR2_Amount(String r2_Amount) { this.r2_Amount = r2_Amount; }
        private String r3_Distance;
        public String getR3_Distance() { return r3_Distance; }
        public void setR3_Distance(String r3_Distance) { this.r3_Distance = r3_Distance; }
        private String r4_StartTime;
        public String getR4_StartTime() { return r4_StartTime; }
        public void setR4_StartTime(String r4_StartTime) { this.r4_StartTime = r4_StartTime; }
        /**
         * An int here, while the status fields in UserStatusModel and UserInfoModel are Strings,
         * so status checks compare numbers here and text there; unset reads 0.
         */
        private int r5_Status;
        public int getR5_Status() { return r5_Status; }
        public void setR5_Status(int r5_Status) { this.r5_Status = r5_Status; }
        private String r6_BikeNo;
        public String getR6_BikeNo() { return r6_BikeNo; }
        public void setR6_BikeNo(String r6_BikeNo) { this.r6_BikeNo = r6_BikeNo; }
    }
}
