/*
 * The data object wraps a single string also named data, so callers read the value as
 * getData().getData().
 */
package com.obroro.baolun.model;

import java.io.Serializable;

/** Answer of createBluetoothOrder (addLog): data.data is the log id. */
public class BOderModel extends BaseDTOModel {
    private Data data;
    public Data getData() { return data; }
    public void setData(Data data) { this.data = data; }
    public static class Data implements Serializable {
        private String data;
        public String getData() { return data; }
        public void setData(String data) { this.data = data; }
    }
}
