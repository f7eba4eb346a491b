/*
 * Server answer whose data holds one string, r1_Certification, set by fastjson through its setter;
 * it stays null when the JSON omits it.
 */
package com.obroro.baolun.model;

import java.io.Serializable;

/** Answer of getIdVerify (checkID) and of the unused Alipay calls. */
public class AlipayModel extends BaseDTOModel {
    private Data data;
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    public static class Data implements Serializable {
        private String r1_Certification;
        public String getR1_Certification() { return r1_Certification; }
        public void setR1_Certification(String r1_Certification) { this.r1_Certification = r1_Certification; }
    }
}
