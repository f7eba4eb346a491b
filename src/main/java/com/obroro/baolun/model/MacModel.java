package com.obroro.baolun.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

/** Answer of getMac (getBicycleInfo): the bike's Bluetooth address, lock password and AES key. */
public class MacModel extends BaseDTOModel {
    private Data data;
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    public static class Data implements Serializable {
        private String macaddress;
        public String getMacaddress() { return macaddress; }
        public void setMacaddress(String macaddress) { this.macaddress = macaddress; }
        /** Six digits. */
        private String password;
        public String getPassword() { return password; }
        public void setPassword(String password) { this.password = password; }
        /** 16-byte AES key as 32 hex digits. */
        private String aesKey;
        public String getAesKey() { return aesKey; }
        public void setAesKey(String aesKey) { this.aesKey = aesKey; }
        private boolean pure;
        public boolean isPure() { return pure; }
        public void setPure(boolean pure) { this.pure = pure; }

        /** The password as the lock frames carry it: one ASCII byte per digit. */
        @JSONField(serialize = false)
        public byte[] getPass() {
            if (password == null) return null;
            byte[] b = new byte[password.length()];
            for (int i = 0; i < b.length; i++) b[i] = (byte) password.charAt(i);
            return b;
        }

        /** The AES key bytes. */
        @JSONField(serialize = false)
        public byte[] getKey() {
            if (aesKey == null) return null;
            byte[] b = new byte[aesKey.length() / 2];
            for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(aesKey.substring(2 * i, 2 * i + 2), 16);
            return b;
        }
    }
}
