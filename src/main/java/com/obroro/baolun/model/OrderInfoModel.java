/*
 * Holds the checkOrder answer as a nested Data bean of five String fields with plain getters and
 * setters. Amounts and times stay as text here and nothing in this class parses or validates them.
 * Data is Serializable so it can be put in an Intent extra.
 */
package com.obroro.baolun.model;

import java.io.Serializable;

/** Answer of checkOrder; Data travels in Intents. */
public class OrderInfoModel extends BaseDTOModel {
    /**
     * Null until setData is called; getData returns the same object, so changes through it are
     * seen by every holder.
     */
    private Data data;
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    public static class Data implements Serializable {
        /**
         * The five fields are ordered by their p1 to p5 prefixes, and each is a String that
         * defaults to null when absent.
         */
        private String p1_Payment;
        public String getP1_Payment() { return p1_Payment; }
        public void setP1_Payment(String p1_Payment) { this.p1_Payment = p1_Payment; }
        private String p2_Amount;
        public String getP2_Amount() { return p2_Amount; }
        public void setP2_Amount(String p2_Amount) { this.p2_Amount = p2_Amount; }
        private String p3_PayType;
        public String getP3_PayType() { return p3_PayType; }
        public void setP3_PayType(String p3_PayType) { this.p3_PayType = p3_PayType; }
        private String p4_PayTime;
        public String getP4_PayTime() { return p4_PayTime; }
        public void setP4_PayTime(String p4_PayTime) { this.p4_PayTime = p4_PayTime; }
        private String p5_OrderNo;
        public String getP5_OrderNo() { return p5_OrderNo; }
        public void setP5_OrderNo(String p5_OrderNo) { this.p5_OrderNo = p5_OrderNo; }
    }
}
