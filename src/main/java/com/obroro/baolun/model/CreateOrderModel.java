/*
 * Answer to order creation: data carries r1_OrderInfo and r2_OrderNo as strings, each set by
 * fastjson through its setter and null when the server leaves it out.
 */
package com.obroro.baolun.model;

import java.io.Serializable;

/** Answer of createOrder (addOrder). */
public class CreateOrderModel extends BaseDTOModel {
    private Data data;
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    public static class Data implements Serializable {
        private String r1_OrderInfo;
        public String getR1_OrderInfo() { return r1_OrderInfo; }
        public void setR1_OrderInfo(String r1_OrderInfo) { this.r1_OrderInfo = r1_OrderInfo; }
        private String r2_OrderNo;
        public String getR2_OrderNo() { return r2_OrderNo; }
        public void setR2_OrderNo(String r2_OrderNo) { this.r2_OrderNo = r2_OrderNo; }
    }
}
