/*
 * Plain bean for the myInvitation answer: the inherited BaseDTOModel part is extended with one
 * nested Data object, and Data implements Serializable so it can go through Java serialization,
 * for example ACache.put(String, Serializable).
 */
package com.obroro.baolun.model;

import java.io.Serializable;

/** Answer of myInvitation. */
public class MyInvitationModel extends BaseDTOModel {
    /**
     * Stays null until setData is called, so a reader must check it before calling
     * getData().getSendnum().
     */
    private Data data;
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    public static class Data implements Serializable {
        private String r1_Invitation;
        public String getR1_Invitation() { return r1_Invitation; }
        public void setR1_Invitation(String r1_Invitation) { this.r1_Invitation = r1_Invitation; }
        /**
         * Primitive int, so it reads 0 when never set rather than null.
         */
        private int sendnum;
        public int getSendnum() { return sendnum; }
        public void setSendnum(int sendnum) { this.sendnum = sendnum; }
    }
}
