/*
 * Bean for the ride-settlement answer: Data holds the String results of a finished ride plus one
 * nested Position object. Values stay as text and are not parsed or checked here. Data and
 * Position are Serializable, so a Data with its Position can go through Java serialization
 * together.
 */
package com.obroro.baolun.model;

import java.io.Serializable;

/** Answer of rideFinish (feeSettlement). */
public class RideFinishModel extends BaseDTOModel {
    /**
     * Null until setData is called.
     */
    private Data data;
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    public static class Data implements Serializable {
        /**
         * Kept as a String like the other r-prefixed text fields; callers that need numbers must
         * parse them and handle null.
         */
        private String r1_Amount;
        public String getR1_Amount() { return r1_Amount; }
        public void setR1_Amount(String r1_Amount) { this.r1_Amount = r1_Amount; }
        private String r2_RideTime;
        public String getR2_RideTime() { return r2_RideTime; }
        public void setR2_RideTime(String r2_RideTime) { this.r2_RideTime = r2_RideTime; }
        private String r3_RouteId;
        public String getR3_RouteId() { return r3_RouteId; }
        public void setR3_RouteId(String r3_RouteId) { this.r3_RouteId = r3_RouteId; }
        private String r4_Gift;
        public String getR4_Gift() { return r4_Gift; }
        public void setR4_Gift(String r4_Gift) { this.r4_Gift = r4_Gift; }
        private String r5_Balance;
        public String getR5_Balance() { return r5_Balance; }
        public void setR5_Balance(String r5_Balance) { this.r5_Balance = r5_Balance; }
        /**
         * The only non-String field of Data; it may be null while the text fields are set.
         */
        private Position r6_Position;
        public Position getR6_Position() { return r6_Position; }
        public void setR6_Position(Position r6_Position) { this.r6_Position = r6_Position; }
        private String r7_Destination;
        public String getR7_Destination() { return r7_Destination; }
        public void setR7_Destination(String r7_Destination) { this.r7_Destination = r7_Destination; }
        private String r8_Range;
        public String getR8_Range() { return r8_Range; }
        public void setR8_Range(String r8_Range) { this.r8_Range = r8_Range; }
        /**
         * Unlike the others it has no r-number prefix, and it is still a plain String.
         */
        private String tickInfo;
        public String getTickInfo() { return tickInfo; }
        public void setTickInfo(String tickInfo) { this.tickInfo = tickInfo; }
        /**
         * Its own type, distinct from RouteDetailModel.Data.Position even though both have the
         * same two doubles, so the two cannot be mixed without copying.
         */
        public static class Position implements Serializable {
            /**
             * Primitive doubles default to 0.0 when not set.
             */
            private double latitude;
            public double getLatitude() { return latitude; }
            public void setLatitude(double latitude) { this.latitude = latitude; }
            private double longitude;
            public double getLongitude() { return longitude; }
            public void setLongitude(double longitude) { this.longitude = longitude; }
        }
    }
}
