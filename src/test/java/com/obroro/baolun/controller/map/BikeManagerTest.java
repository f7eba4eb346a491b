/*
 * Checks how BikeManager merges a new list of marker options into the markers already on an AMap.
 * Titles seen again keep the very same Marker. Titles now missing are removed from the map and
 * from both the list and the title map. New titles get new markers. An Activity holding a MapView,
 * set up on Robolectric's main looper, provides the AMap.
 */
package com.obroro.baolun.controller.map;

import android.app.Activity;
import android.os.Looper;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import start.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BikeManager's merge of one getNearby result into the markers of the last one (titles are bike numbers). */
public class BikeManagerTest extends Phone {

    /**
     * Each option is titled with its number and placed 0.001 further north than the last. For
     * example, "A" and "B" stand at 39.908 and 39.909, so no two share a spot, and all use
     * BikeManager's shared icon.
     */
    static ArrayList<MarkerOptions> bikes(String... numbers) {
        ArrayList<MarkerOptions> list = new ArrayList<>();
        for (int i = 0; i < numbers.length; i++)
            list.add(new MarkerOptions().title(numbers[i]).position(new LatLng(39.908 + i * 0.001, 116.397)).icon(BikeManager.bitmapDescriptor));
        return list;
    }

    static List<String> titles(List<Marker> markers) {
        List<String> t = new ArrayList<>();
        for (Marker m : markers) t.add(m.getTitle());
        return t;
    }

    @Test
    public void nextResultKeepsTheBikesStillThereDropsTheGoneAndAddsTheNew() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        MapView view = new MapView(screen);
        view.onCreate(null);
        screen.setContentView(view);
        // Idling the main looper runs the view's pending setup before getMap is called.
        shadowOf(Looper.getMainLooper()).idle();
        AMap map = view.getMap();
        BikeManager manager = new BikeManager(map);
        manager.addBikeOptiption(bikes("A", "B", "C"));
        assertEquals(Arrays.asList("A", "B", "C"), titles(manager.getMarkers()));
        // These references are kept to check later which markers were reused and which were
        // removed.
        Marker a = manager.getMarkerMap().get("A"), b = manager.getMarkerMap().get("B");

        manager.addBikeOptiption(bikes("B", "D"));
        assertEquals(Arrays.asList("B", "D"), titles(manager.getMarkers()));
        assertEquals(new HashSet<>(Arrays.asList("B", "D")), manager.getMarkerMap().keySet());
        assertSame(b, manager.getMarkerMap().get("B"));
        assertTrue(a.isRemoved() && !b.isRemoved());

        Marker d = manager.getMarkerMap().get("D");
        // An empty result clears everything, removing the markers left from the last merge.
        manager.addBikeOptiption(new ArrayList<MarkerOptions>());
        assertTrue(manager.getMarkers().isEmpty() && manager.getMarkerMap().isEmpty());
        assertTrue(b.isRemoved() && d.isRemoved());
    }
}
