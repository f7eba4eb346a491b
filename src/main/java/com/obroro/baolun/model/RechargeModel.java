/*
 * Bean for the recharge-amount answer: data is a list of RechargeItem, each holding two float
 * amounts and a boolean. RechargeItem is Serializable.
 */
package com.obroro.baolun.model;

import java.io.Serializable;
import java.util.ArrayList;

/** Answer of getRechargeAmounts: data is the list of amounts. */
public class RechargeModel extends BaseDTOModel {
    /**
     * Null until setData is called.
     */
    private ArrayList<RechargeItem> data;
    public ArrayList<RechargeItem> getData() { return data; }
    public void setData(ArrayList<RechargeItem> data) { this.data = data; }
    public static class RechargeItem implements Serializable {
        /**
         * Floats, so decimal amounts such as 0.1 are stored approximately.
         */
        private float renum;
        public float getRenum() { return renum; }
        public void setRenum(float renum) { this.renum = renum; }
        private float giftnum;
        public float getGiftnum() { return giftnum; }
        public void setGiftnum(float giftnum) { this.giftnum = giftnum; }
        /**
         * Defaults to false; no code in this class ever sets it.
         */
        private boolean check;
        public boolean isCheck() { return check; }
        public void setCheck(boolean check) { this.check = check; }
    }
}
