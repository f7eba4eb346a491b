// Stand-in for com.amap.api.services.poisearch.PoiSearch (AMap search SDK; its server can't be had): searches the
// places file com/amap/api/services/places.txt on the class path (name,type,lat,lng a line) by type or keyword
// and, with a bound, by distance from its centre, nearest first. The city is not kept in the file: a bound search
// ignores it in AMap too, and without one every place counts.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Answers on the main looper by reading the bundled places file, keeping the matching lines,
 * sorting them by distance and cutting out one page; if the file is missing, the listener gets a
 * null result with the client IO code. Without a bound every place has distance -1, so the stable
 * sort keeps file order. Pages hold pageSize rows, so page 2 with size 20 is rows 20 to 39.
 */
public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String query;
        private final String category;
        private final String city;
        private int pageSize = 20;
        private int pageNum;

        /** query: keyword in the name; ctgr: type names joined with "|". */
        public Query(String query, String ctgr, String city) {
            this.query = query == null ? "" : query;
            this.category = ctgr == null ? "" : ctgr;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /** Pages 0 and 1 are both the first page. */
        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    /** The answer comes on the main thread, as AMap's does. */
    public void searchPOIAsyn() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PoiResult result;
                try {
                    result = search();
                } catch (IOException e) {
                    listener.onPoiSearched(null, AMapException.CODE_AMAP_CLIENT_IO_EXCEPTION);
                    return;
                }
                listener.onPoiSearched(result, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }

    private PoiResult search() throws IOException {
        List<String> types = new ArrayList<>(Arrays.asList(query.category.split("\\|")));
        types.remove("");
        ArrayList<PoiItem> found = new ArrayList<>();
        InputStream in = PoiSearch.class.getResourceAsStream("/com/amap/api/services/places.txt");
        if (in == null) {
            throw new IOException("places.txt not on the class path");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] f = line.trim().split(",");
                if (f.length < 4 || f[0].startsWith("#") || (!types.isEmpty() && !types.contains(f[1]))
                        || !f[0].contains(query.query)) {
                    continue;
                }
                LatLonPoint point = new LatLonPoint(Double.parseDouble(f[2]), Double.parseDouble(f[3]));
                int distance = bound == null ? -1 : distance(bound.center, point);
                if (bound == null || distance <= bound.radius) {
                    found.add(new PoiItem(f[0], f[1], point, distance));
                }
            }
        } finally {
            reader.close();
        }
        Collections.sort(found, new Comparator<PoiItem>() {
            @Override
            public int compare(PoiItem a, PoiItem b) {
                return a.getDistance() - b.getDistance();
            }
        });
        int from = Math.min(found.size(), Math.max(query.pageNum - 1, 0) * query.pageSize);
        return new PoiResult(new ArrayList<>(found.subList(from, Math.min(found.size(), from + query.pageSize))));
    }

    /** Great-circle distance in metres. */
    private static int distance(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude()), lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }
}
