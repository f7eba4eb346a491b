/*
 * Keeps the bike markers on an AMap in step with the latest list of MarkerOptions, using each
 * option's title as its identity. markers holds the live Marker objects in the order they were
 * added, and markerMap finds them by title. addBikeOptiption adds markers for unseen titles, keeps
 * those whose titles appear again, and removes earlier ones that are absent. An empty or null list
 * clears everything through clearBike.
 */
package com.obroro.baolun.controller.map;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.obroro.baolun.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Description 地图区域单车控制器
 */
public class BikeManager {

    private ArrayList<Marker> markers = new ArrayList<>();
    private HashMap<String,Marker> markerMap =new HashMap<>();
    private final AMap amap;
    public static final boolean SHOW_WINDOW=false;
    /**
     * Loaded once when the class is initialised and shared by every instance.
     */
    public static BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_bike);
    public static BitmapDescriptor giftBitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.bike_gift);

    public BikeManager(AMap aMap) {
        this.amap = aMap;
    }

    public ArrayList<Marker> getMarkers() {
        return markers;
    }

    /**
     * Returns the live map, so a caller's changes to it affect the size check in addBikeOptiption.
     */
    public HashMap<String, Marker> getMarkerMap() {
        return markerMap;
    }

    /**
     * Only the list is replaced and markerMap is left as it is; if the two sizes then differ,
     * addBikeOptiption does nothing.
     */
    public void setMarkers(ArrayList<Marker> markers) {
        this.markers = markers;
    }

    /**
     * Takes each marker off the map before emptying both collections.
     */
    public void clearBike() {
        if (markers != null && markers.size() >= 0) {
            for (int i = 0; i < markers.size(); i++) {
                markers.get(i).remove();
                markerMap.remove(markers.get(i));
            }
            markerMap.clear();
            markers.clear();
        }
    }

    public void addBikeOptiption(ArrayList<MarkerOptions> options) {
        if (options == null || options.size() == 0){
            if (this.markers.size()>0){
                clearBike();
            }
            return;
        }
        // The sync runs only while the list and the map hold the same number of markers; otherwise
        // the call changes nothing.
        if (markerMap.size()==markers.size()){
            // Example: titles A, B, C are shown (startsize 3) and the options are B, D; D is added
            // at index 3 and B gives index 1, so hasList is [1], A and C are removed, and the list
            // ends as B, D.
            int startsize=this.markers.size();
            ArrayList<Integer> hasList = new ArrayList<>();
            for (int i = 0; i < options.size(); i++) {
                MarkerOptions marker = options.get(i);
                if (!markerMap.containsKey(marker.getTitle())){
                    Marker added = amap.addMarker(marker);
                    markers.add(added);
                    markerMap.put(marker.getTitle(), added);
                }else {
                    Marker mark = markerMap.get(marker.getTitle());
                    // Each earlier marker counts once; one added in this call is not counted.
                    int index = markers.indexOf(mark);
                    if (index < startsize && !hasList.contains(index)) hasList.add(index);
                }
            }
            //定义需要移除的
            ArrayList<Marker> removeMarker =new ArrayList<>();
            if (hasList.size() < startsize){
                for (int i = 0; i < startsize; i++) {
                    Marker m = markers.get(i);
                    //如果不存在
                    if (!hasList.contains(i)){
                        //去掉缓存键值对
                        markerMap.remove(m);
                        //加入待移除的集合
                        removeMarker.add(m);
                    }
                }
            }
            //如果待移除的数据大于0个
            if (removeMarker.size()>0){
                // Removal waits for this pass so that markers.get(i) above could scan by index
                // without the list shifting under it.
                for (int i = 0; i < removeMarker.size(); i++) {
                    Marker m=removeMarker.get(i);
                    m.remove();
                    markers.remove(m);
                    markerMap.remove(m.getTitle());
                }
            }
        }

    }
}
