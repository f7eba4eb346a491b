/*
 * Plain bean for the nearby-bike answer: a list of nested Data entries, each carrying a bikeNo, a
 * coordinate pair and two int values. Only getters and setters live here, and nothing sorts,
 * filters or checks the entries. Data implements Serializable and the list field is a concrete
 * ArrayList, which is itself serializable.
 */
package com.obroro.baolun.model;

import java.io.Serializable;
import java.util.ArrayList;

/** Answer of getNearby (nearbyBike): data is the list of bikes, nearest first. */
public class NearbyBikeModel extends BaseDTOModel {
    /**
     * Null until setData runs; an empty list and a missing list are different cases for callers.
     */
    private ArrayList<Data> data;
    public ArrayList<Data> getData() { return data; }
    public void setData(ArrayList<Data> data) { this.data = data; }
    public static class Data implements Serializable {
        private String bikeNo;
        public String getBikeNo() { return bikeNo; }
        public void setBikeNo(String bikeNo) { this.bikeNo = bikeNo; }
        /**
         * Primitive doubles read 0.0 when not set, which is a valid coordinate, so an unset
         * position is not distinguishable from one at 0,0.
         */
        private double latitude;
        public double getLatitude() { return latitude; }
        public void setLatitude(double latitude) { this.latitude = latitude; }
        private double longitude;
        public double getLongitude() { return longitude; }
        public void setLongitude(double longitude) { this.longitude = longitude; }
        private int distance;
        public int getDistance() { return distance; }
        public void setDistance(int distance) { this.distance = distance; }
        /**
         * Int like distance, so it defaults to 0 when absent.
         */
        private int gift;
        public int getGift() { return gift; }
        public void setGift(int gift) { this.gift = gift; }
    }
}
