/*
 * Answer about a lock's state: r1_Status is parsed as an int, so a missing field reads as 0, while
 * r2_BikeNo keeps the server's string.
 */
package com.obroro.baolun.model;

import java.io.Serializable;

/** Answer of checkLock. */
public class LockStatusModel extends BaseDTOModel {
    private Data data;
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    public static class Data implements Serializable {
        private int r1_Status;
        public int getR1_Status() { return r1_Status; }
        public void setR1_Status(int r1_Status) { this.r1_Status = r1_Status; }
        private String r2_BikeNo;
        public String getR2_BikeNo() { return r2_BikeNo; }
        public void setR2_BikeNo(String r2_BikeNo) { this.r2_BikeNo = r2_BikeNo; }
    }
}
