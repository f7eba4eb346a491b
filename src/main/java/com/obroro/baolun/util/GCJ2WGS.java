/*
 * Converts a GCJ-02 coordinate to WGS-84 by computing the GCJ-02 offset at the given point and
 * subtracting it. offset first returns zero outside a latitude/longitude box, then builds raw
 * values from transformLat and transformLng around the point (105, 35) and scales them to degrees
 * with the ellipsoid constants. transform returns a {lat, lng} array, and delta wraps the same
 * result in a LatLng.
 */
package com.obroro.baolun.util;

import com.amap.api.maps.model.LatLng;

/**
 * 火星坐标(GCJ-02，高德地图)转WGS-84(GPS)。偏移用公开的GCJ-02公式，克拉索夫斯基椭球。
 */
public class GCJ2WGS {
    private static final double PI = Math.PI;
    /**
     * Semi-major axis in metres of the Krasovsky ellipsoid.
     */
    private static final double A = 6378245.0;
    /**
     * First eccentricity squared of the same ellipsoid.
     */
    private static final double EE = 0.00669342162296594323;

    /** GCJ-02 转 WGS-84，返回 {纬度, 经度} */
    public static double[] transform(double lat, double lng) {
        double[] d = offset(lat, lng);
        // The offset is evaluated at the input GCJ point rather than at the unknown WGS point, so
        // the result is a single-step approximation.
        return new double[]{lat - d[0], lng - d[1]};
    }

    /** 同transform，以LatLng返回WGS-84位置 */
    public LatLng delta(double lat, double lng) {
        double[] wgs = transform(lat, lng);
        return new LatLng(wgs[0], wgs[1]);
    }

    /** 某点的GCJ-02偏移 {纬度差, 经度差}；国外没有偏移 */
    private static double[] offset(double lat, double lng) {
        // Outside this longitude 72.004 to 137.8347 and latitude 0.8293 to 55.8271 box the offset
        // is zero, so transform returns the input unchanged; e.g. longitude 139.7 is above
        // 137.8347 and passes straight through.
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271)
            return new double[]{0, 0};
        // Both series take the longitude offset first and the latitude offset second, measured
        // from longitude 105 and latitude 35.
        double dLat = transformLat(lng - 105.0, lat - 35.0);
        double dLng = transformLng(lng - 105.0, lat - 35.0);
        // magic and sqrtMagic come from 1 - EE·sin²(lat), which sets the radii of curvature used
        // to turn the metre-scale values into degrees.
        double radLat = lat / 180.0 * PI;
        double magic = Math.sin(radLat);
        magic = 1 - EE * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        // Latitude uses the meridian radius A(1-EE)/(magic·sqrtMagic), and longitude below uses
        // the parallel radius A/sqrtMagic·cos(lat).
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
        return new double[]{dLat, dLng};
    }

    /**
     * A polynomial in x and y plus sine terms, each sine group scaled by 2/3; x is the longitude
     * offset and y the latitude offset from the centre.
     */
    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    /**
     * Same shape as transformLat, but the polynomial starts at 300 and the last sine terms are
     * driven by x instead of y.
     */
    private static double transformLng(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
        return ret;
    }
}
