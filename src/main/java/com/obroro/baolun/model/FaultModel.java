/*
 * Answer whose data is a JSON array of id and name pairs, so data is an ArrayList and not a single
 * object.
 */
package com.obroro.baolun.model;

import java.io.Serializable;
import java.util.ArrayList;

/** Answer of getFaultList (getFaultRepairCate): data is the list of fault categories. */
public class FaultModel extends BaseDTOModel {
    private ArrayList<Data> data;
    public ArrayList<Data> getData() { return data; }
    public void setData(ArrayList<Data> data) { this.data = data; }
    public static class Data implements Serializable {
        private String id;
        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        private String name;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }
}
