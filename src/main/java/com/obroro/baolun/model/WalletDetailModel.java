/*
 * Bean for the wallet-detail answer: Data wraps a list of rows, and each row carries only a
 * payTime String. All the nested types are Serializable.
 */
package com.obroro.baolun.model;

import java.io.Serializable;
import java.util.List;

/** Answer of walletDetail (walletDetails). */
public class WalletDetailModel extends BaseDTOModel {
    /**
     * Null until setData is called.
     */
    private Data data;
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    public static class Data implements Serializable {
        /**
         * A List interface field, so Data serializes only if the concrete list does; null and
         * empty are separate cases.
         */
        private List<R1_DetailList> r1_DetailList;
        public List<R1_DetailList> getR1_DetailList() { return r1_DetailList; }
        public void setR1_DetailList(List<R1_DetailList> r1_DetailList) { this.r1_DetailList = r1_DetailList; }
        public static class R1_DetailList implements Serializable {
            private String payTime;
            public String getPayTime() { return payTime; }
            public void setPayTime(String payTime) { this.payTime = payTime; }
        }
    }
}
