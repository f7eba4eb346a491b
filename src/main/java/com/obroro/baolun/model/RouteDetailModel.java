/*
 * Bean for one route's detail: Data holds seven String values and a track given as a list of
 * nested Position points. No ordering or distance is computed here; the values are stored as set.
 * Data and Position are Serializable, and the track field is a concrete ArrayList, so a whole Data
 * can be serialized.
 */
package com.obroro.baolun.model;

import java.io.Serializable;
import java.util.ArrayList;

/** Answer of getRouteDetail; Data travels in an Intent ("detail"). */
public class RouteDetailModel extends BaseDTOModel {
    /**
     * Null until setData is called.
     */
    private Data data;
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    public static class Data implements Serializable {
        /**
         * The seven r-prefixed text fields are all Strings and default to null.
         */
        private String r1_RouteId;
        public String getR1_RouteId() { return r1_RouteId; }
        public void setR1_RouteId(String r1_RouteId) { this.r1_RouteId = r1_RouteId; }
        private String r2_BikeNo;
        public String getR2_BikeNo() { return r2_BikeNo; }
        public void setR2_BikeNo(String r2_BikeNo) { this.r2_BikeNo = r2_BikeNo; }
        private String r3_StartTime;
        public String getR3_StartTime() { return r3_StartTime; }
        public void setR3_StartTime(String r3_StartTime) { this.r3_StartTime = r3_StartTime; }
        private String r4_EndTime;
        public String getR4_EndTime() { return r4_EndTime; }
        public void setR4_EndTime(String r4_EndTime) { this.r4_EndTime = r4_EndTime; }
        private String r5_RideTime;
        public String getR5_RideTime() { return r5_RideTime; }
        public void setR5_RideTime(String r5_RideTime) { this.r5_RideTime = r5_RideTime; }
        private String r6_Amount;
        public String getR6_Amount() { return r6_Amount; }
        public void setR6_Amount(String r6_Amount) { this.r6_Amount = r6_Amount; }
        private String r7_Distance;
        public String getR7_Distance() { return r7_Distance; }
        public void setR7_Distance(String r7_Distance) { this.r7_Distance = r7_Distance; }
        /**
         * Null and empty are separate cases, and the list order is kept exactly as set.
         */
        private ArrayList<Position> r8_Track;
        public ArrayList<Position> getR8_Track() { return r8_Track; }
        public void setR8_Track(ArrayList<Position> r8_Track) { this.r8_Track = r8_Track; }
        /**
         * Separate from RideFinishModel.Data.Position despite the same shape.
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
