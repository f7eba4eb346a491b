package com.obroro.baolun.model;

import java.io.Serializable;

/** A location fix handed from LocationTask to its listener. */
public class PositionEntity implements Serializable {
    public double latitue;
    public double longitude;
    public float accuracy;
    public String city;
    public String address = "";
}
