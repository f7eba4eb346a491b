package com.obroro.baolun;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.obroro.baolun.controller.main.CamelBikeFragment;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.ApiHelper;
import com.obroro.baolun.http.DefaultHttpUIDelegate;
import com.obroro.baolun.http.HttpUIDelegate;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.BOderModel;
import com.obroro.baolun.model.BaseDTOModel;
import com.obroro.baolun.model.UserStatusModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.Refer;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Steps shared by the ride bill and wallet tests, on top of Rider. */
public abstract class WalletRider extends Rider {
    /** The billing stand-ins and the ride mark are statics: a new process starts without them. */
    @After
    public void unpay() {
        WXAPIFactory.paid = false;
        PayTask.paid = false;
        CamelBikeFragment.flag = 0;
    }

    interface Call<T> { void send(ApiHelper api, HttpUIDelegate ui, ApiCallback<T> callback); }

    /** One request through the app's own ApiHelper (the user's cached token signs it); its answer. */
    @SuppressWarnings("unchecked")
    <T> T call(Call<T> c) throws Exception {
        final Object[] got = new Object[2];
        c.send(new ApiHelper(app), new DefaultHttpUIDelegate(app, new Refer<Toast>()), new ApiCallback<T>() {
            @Override
            protected void onApiCallback(HttpResponse response, T data) { got[0] = data; got[1] = response; }
        });
        for (int i = 0; i < 100 && got[1] == null; i++) passTime(50);
        return (T) got[0];
    }

    String uid() { return ACache.get(app).getAsString("user_id"); }

    /** What the server holds for the logged-in user (status, refund type, balance, totals). */
    UserStatusModel.Data serverStatus() throws Exception {
        return this.<UserStatusModel>call((a, ui, cb) -> a.getUserStatus(uid(), ui, "", cb)).getData();
    }

    /** A ride on the bike, opened and ended by the lock's orders as the app sends them (no lock moves). */
    void ride(final String bike) throws Exception {
        final BOderModel order = call((a, ui, cb) -> a.createBluetoothOrder(uid(), bike, ui, "", cb));
        this.<BaseDTOModel>call((a, ui, cb) -> a.updateBluetoothOrder(uid(), order.getData().getData(), bike, ui, "", cb));
        this.<BaseDTOModel>call((a, ui, cb) -> a.finishOrder(uid(), order.getData().getData(), bike, "90", "0", "0", ui, "", cb));
    }

    /**
     * A command, then a moment for the requests it sent: a request handed to a pool thread that has not begun it
     * yet is not seen by settle(), so its answer would come only with the next command.
     */
    String act(String command) {
        return run(command) + run("wait 0.3");
    }

    String text(String id) { return ((TextView) view(id)).getText().toString(); }

    String toast() { return ShadowToast.getTextOfLatestToast(); }

    /** The server's requests (lines "> METHOD path {params}") since the last look, those on a path containing part. */
    List<String> requests(String part) {
        List<String> found = new ArrayList<>();
        for (String line : server.takeLog()) if (line.startsWith("> ") && line.contains(part)) found.add(line);
        return found;
    }

    /** The user swipes the list to its last row. */
    void swipeToEnd(String list) throws Exception {
        RecyclerView rv = (RecyclerView) view(list);
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        run("wait 0.5");
    }

    /** The user scrolls the list to its top, pulls it down by a third of the screen and lets go. */
    void pullDown(String list) {
        View v = view(list);
        ((RecyclerView) v).scrollToPosition(0);
        run("wait 0.5");
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + 10;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 12; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN : i == 12 ? MotionEvent.ACTION_UP
                    : MotionEvent.ACTION_MOVE, x, y + i * 20, 0);
            e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
        // the spinner's move to its place runs as the screen is drawn, frame by frame; its end starts the refresh
        Canvas screen = new Canvas(Bitmap.createBitmap(v.getRootView().getWidth(), v.getRootView().getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            ReflectionHelpers.setField(ReflectionHelpers.getField(v, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            v.getRootView().draw(screen);
            run("wait 0.1");
        }
    }

    int rows(String list) { return ((RecyclerView) view(list)).getAdapter().getItemCount(); }
}
