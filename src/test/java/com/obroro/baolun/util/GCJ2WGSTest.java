package com.obroro.baolun.util;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** GCJ-02 (the map's and the location service's coordinates) back to WGS-84 (what the server is sent). */
public class GCJ2WGSTest {

    @Test
    public void mapPositionGoesBackToGpsInChinaAndStaysAbroad() {
        // Tiananmen: WGS-84 39.9087,116.3975 is 39.9100956,116.4037507 in GCJ-02 (as the location service reports it)
        double[] wgs = GCJ2WGS.transform(39.910095649103944, 116.4037506906247);
        assertEquals(39.9087, wgs[0], 1e-5);
        assertEquals(116.3975, wgs[1], 1e-5);
        // the shift there: about 0.0014 north and 0.0062 east
        assertEquals(0.0014, 39.910095649103944 - wgs[0], 1e-4);
        assertEquals(0.0062, 116.4037506906247 - wgs[1], 1e-4);
        // Paris and Sydney have no shift
        assertArrayEquals(new double[]{48.8584, 2.2945}, GCJ2WGS.transform(48.8584, 2.2945), 0);
        assertArrayEquals(new double[]{-33.8568, 151.2153}, GCJ2WGS.transform(-33.8568, 151.2153), 0);
        assertEquals(wgs[1], new GCJ2WGS().delta(39.910095649103944, 116.4037506906247).longitude, 0);
    }
}
