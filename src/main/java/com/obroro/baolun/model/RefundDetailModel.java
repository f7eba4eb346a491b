/*
 * Bean for the refund-detail answer: Data wraps a list of rows, each with the same four String
 * fields as a PayModel row but with no paging object. Every nested type is Serializable.
 */
package com.obroro.baolun.model;

import java.io.Serializable;
import java.util.List;

/** Answer of getDepositDetail (refundDetails). */
public class RefundDetailModel extends BaseDTOModel {
    /**
     * Null until setData is called.
     */
    private Data data;
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    public static class Data implements Serializable {
        /**
         * A List interface field: Data serializes only if the concrete list does, and null differs
         * from empty.
         */
        private List<R1DetailListBean> r1_DetailList;
        public List<R1DetailListBean> getR1_DetailList() { return r1_DetailList; }
        public void setR1_DetailList(List<R1DetailListBean> r1_DetailList) { this.r1_DetailList = r1_DetailList; }
        /**
         * A separate type from PayModel.Data.R1DetailListBean, so rows of one cannot be assigned
         * to the other.
         */
        public static class R1DetailListBean implements Serializable {
            private String type;
            public String getType() { return type; }
            public void setType(String type) { this.type = type; }
            private String payment;
            public String getPayment() { return payment; }
            public void setPayment(String payment) { this.payment = payment; }
            private String payTime;
            public String getPayTime() { return payTime; }
            public void setPayTime(String payTime) { this.payTime = payTime; }
            private String amount;
            public String getAmount() { return amount; }
            public void setAmount(String amount) { this.amount = amount; }
        }
    }
}
