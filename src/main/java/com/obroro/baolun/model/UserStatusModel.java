/*
 * Bean for the user-status answer: Data holds six String fields, a status, a refund type and four
 * money totals, with plain getters and setters. Nothing is summed or cross-checked here, and Data
 * is Serializable.
 */
package com.obroro.baolun.model;

import java.io.Serializable;

/** Answer of getUserStatus. */
public class UserStatusModel extends BaseDTOModel {
    /**
     * Null until setData is called.
     */
    private Data data;
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    public static class Data implements Serializable {
        /**
         * A String, unlike the int status in RidingModel.Data, so it must be compared as text.
         */
        private String r1_Status;
        public String getR1_Status() { return r1_Status; }
        public void setR1_Status(String r1_Status) { this.r1_Status = r1_Status; }
        private String r2_RefundType;
        public String getR2_RefundType() { return r2_RefundType; }
        public void setR2_RefundType(String r2_RefundType) { this.r2_RefundType = r2_RefundType; }
        /**
         * The four totals are Strings; nothing here checks that they agree with each other.
         */
        private String r3_Balance;
        public String getR3_Balance() { return r3_Balance; }
        public void setR3_Balance(String r3_Balance) { this.r3_Balance = r3_Balance; }
        private String r4_AllRecharge;
        public String getR4_AllRecharge() { return r4_AllRecharge; }
        public void setR4_AllRecharge(String r4_AllRecharge) { this.r4_AllRecharge = r4_AllRecharge; }
        private String r5_AllGive;
        public String getR5_AllGive() { return r5_AllGive; }
        public void setR5_AllGive(String r5_AllGive) { this.r5_AllGive = r5_AllGive; }
        private String r6_AllUse;
        public String getR6_AllUse() { return r6_AllUse; }
        public void setR6_AllUse(String r6_AllUse) { this.r6_AllUse = r6_AllUse; }
    }
}
