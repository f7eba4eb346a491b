/*
 * The phone the app runs on: a host over Robolectric (served from Maven Central), which only gives primitives.
 * It starts the stub server (stubs/server) on 127.0.0.1, opens the manifest's launcher activity and then takes
 * commands (see command()). It plays the phone and no more: it starts each activity the app starts and hands
 * results back when one finishes, creates, starts and binds the app's services when the app asks, shows the app's
 * dialogs and toasts and the system's screens (permission and Bluetooth requests), passes the app's time, and
 * stands for the GPS fix, Bluetooth (the lock stand-in, stubs/device) and the map's renderer (markers on "screen").
 * Tests extend this class and drive it with the same commands: start(); run("tap btn_login"); ... The start command
 * runs it through start.Console.
 */
package start;

import android.app.*;
import android.bluetooth.BluetoothAdapter;
import android.content.*;
import android.content.pm.*;
import android.content.res.Resources;
import android.graphics.*;
import android.location.*;
import android.os.*;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.ThreadPoolExecutor;

import lockdevice.LockDevice;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = {Phone.Services.class, LockDevice.ShadowLockGatt.class, LockDevice.ShadowLockScanner.class})
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    static final String SEED = System.getProperty("baolun.seed", "stubs/server/seed.txt");

    /** One screen of the task: an activity of the app, or one of the system or another app (c == null). */
    static final class Screen {
        ActivityController<? extends Activity> c; Activity a; Intent intent; int requestCode; Screen requester; boolean stopped;

        String name() {
            if (a != null) return a.getClass().getSimpleName();
            if (PERMISSIONS.equals(intent.getAction())) return "system: permission request " + Arrays.toString(intent.getStringArrayExtra(NAMES));
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) return "system: turn Bluetooth on?";
            return "outside the app: " + intent;
        }

        boolean asks() { return a == null && name().startsWith("system"); }
    }

    public StubServer server;
    /** What went wrong in the last command (also printed as "error: ..."), or null. */
    public Throwable error;
    protected Application app;
    protected final List<Screen> stack = new ArrayList<>();
    private final List<String> locks = new ArrayList<>();
    private StringBuilder out = new StringBuilder();
    private Location fix;
    private long nextFix;

    /** Starts the stub server, puts the seed's bikes' locks in range and opens the manifest's launcher activity. */
    public Phone start() throws Exception {
        server = StubServer.start(0, SEED);
        System.setProperty("baolun.base_url", "http://127.0.0.1:" + server.port() + "/index.php?s=");
        app = RuntimeEnvironment.getApplication();
        services.clear();
        bindings.clear();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LockDevice.reset();
        server.lockLink = mac -> post(() -> LockDevice.openByServer(mac)); // the locks' own link to the server
        LockDevice.serverLink = (mac, battery) -> server.lockClosed(mac, battery);
        locks.clear();
        BufferedReader r = new BufferedReader(new FileReader(SEED));
        for (String l; (l = r.readLine()) != null; ) {
            String[] f = l.trim().split("\\s+"); // bike <number> <MAC> <AES key hex> <password> ...
            if (!f[0].equals("bike") || f.length < 5) continue;
            byte[] key = new byte[f[3].length() / 2];
            for (int i = 0; i < key.length; i++) key[i] = (byte) Integer.parseInt(f[3].substring(2 * i, 2 * i + 2), 16);
            LockDevice.add(f[2], key, f[4].getBytes("US-ASCII"), 100); // the lock holds its password digits as ASCII
            locks.add(f[2]);
        }
        r.close();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        app.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        return this;
    }

    /** The end of the app's process: its services go, the server stops. */
    @After
    public void stop() {
        for (Svc v : new ArrayList<>(services.values())) destroy(v);
        if (server != null) server.stop();
        server = null;
    }

    /** Runs one command line; returns what it printed and what changed on the screen (screen, dialog, toast). */
    public String run(String line) {
        out = new StringBuilder();
        error = null;
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return "";
        String[] w = line.split("\\s+");
        Screen top = top(); Dialog dialog = dialog(); int toasts = ShadowToast.shownToastCount();
        try {
            command(w, line);
            settle();
        } catch (Throwable t) {
            error = t;
            Throwable c = t; while (c.getCause() != null && c.getCause() != c) c = c.getCause();
            print("error: " + c);
            for (StackTraceElement e : c.getStackTrace())
                if (e.getClassName().startsWith("com.obroro")) { print("  at " + e); break; }
            t.printStackTrace();
        }
        if (w[0].equals("screen")) return out.toString();
        if (top() != top) print("screen: " + (top() == null ? "(none: the app has no screen left)" : top().name()));
        Dialog d = dialog();
        if (d != null && d != dialog) {
            StringBuilder texts = new StringBuilder();
            for (View v : walk(d.getWindow().getDecorView()))
                if (v instanceof TextView && ((TextView) v).length() > 0) texts.append(" \"").append(((TextView) v).getText()).append('"');
            print("dialog: " + d.getClass().getName() + texts);
        } else if (d == null && dialog != null) {
            print("dialog closed");
        }
        if (ShadowToast.shownToastCount() != toasts) print("toast: " + ShadowToast.getTextOfLatestToast());
        return out.toString();
    }

    protected void command(String[] w, String line) throws Exception {
        switch (w[0]) {
            case "screen": print(screen()); break;
            case "open": open(w); break;
            case "tap": tap(w[1]); break;
            case "type": type(w[1], w.length > 2 ? line.split("\\s+", 3)[2] : ""); break;
            case "back": back(); break;
            case "wait": passTime((long) (Double.parseDouble(w[1]) * 1000)); break;
            case "shot": shot(w[1]); break;
            case "location": location(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
            case "bluetooth": LockDevice.setAdapterEnabled(w[1].equals("on")); break;
            case "lock": lock(w); break;
            case "js": js(w); break;
            case "log": for (String l : server.takeLog()) print(l); break;
            default: print("unknown command: " + w[0]);
        }
    }

    // ---- the task: activities the app starts, results, the app's time ----

    public Activity activity() { return top() == null ? null : top().a; }

    private Screen top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1); }

    /** The dialog shown on top of the foreground activity (a dialog shows in its activity's window), or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper && ((ContextWrapper) c).getBaseContext() != c)
                c = ((ContextWrapper) c).getBaseContext();
            if (shown.get(i).isShowing() && (!(c instanceof Activity) || c == activity())) return shown.get(i);
        }
        return null;
    }

    /** Runs what is due on the main looper and answers the app, until nothing more happens without time passing. */
    public void settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR; // the app's requests run here
        long end = System.currentTimeMillis() + 5000;
        // a request handed to the pool counts as active only once its thread runs it: idle is trusted when seen 3 times
        for (int round = 0, quiet = 0; round < 1000 && quiet < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (events()) { quiet = 0; continue; }
            if ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) { quiet = 0; Thread.sleep(5); }
            else if (shadowOf(Looper.getMainLooper()).isIdle()) { quiet++; Thread.sleep(5); }
        }
    }

    /** The app's time passes: the main looper's clock and real time (background threads, the server) go on together. */
    public void passTime(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            if (fix != null && SystemClock.elapsedRealtime() >= nextFix) location(fix.getLatitude(), fix.getLongitude());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - t)));
            events();
        }
        settle();
    }

    /** Answers what the app asked of the phone since the last look: activities started or finished, services stopped. */
    private boolean events() throws Exception {
        boolean changed = false;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(app).getNextStartedActivityForResult()) != null; changed = true)
            launch(next.intent, next.requestCode);
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            if (s.a == null || !s.a.isFinishing()) continue;
            close(s, shadowOf(s.a).getResultCode(), shadowOf(s.a).getResultIntent());
            changed = true;
        }
        for (Svc v : new ArrayList<>(services.values())) {
            ShadowService ss = shadowOf(v.s);
            if (v.started && ss.isStoppedBySelf() && (ss.getStopSelfId() == v.lastId || ss.getStopSelfId() <= 0)) {
                v.started = false;
                if (v.conns.isEmpty()) destroy(v);
                changed = true;
            }
        }
        return changed;
    }

    /** Starts an activity as the system does: launch mode and flags (clear top, single top, clear task) kept. */
    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) throws Exception {
        PackageManager pm = app.getPackageManager();
        ResolveInfo ri = pm.resolveActivity(intent, 0);
        ComponentName cn = intent.getComponent() != null ? intent.getComponent()
                : ri == null ? null : new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) while (!stack.isEmpty()) close(stack.get(0), Activity.RESULT_CANCELED, null);
        Screen top = top(), s = new Screen();
        s.intent = intent; s.requestCode = requestCode; s.requester = top;
        if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
            // a screen of the system or of another app: "back" leaves it, a system request also takes "tap allow|deny"
            if (top != null && top.c != null && !top.stopped) { top.c.pause().stop(); top.stopped = true; }
            stack.add(s);
            return;
        }
        int mode = pm.getActivityInfo(cn, 0).launchMode;
        boolean singleTask = mode == ActivityInfo.LAUNCH_SINGLE_TASK || mode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        boolean singleTop = singleTask || mode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        int at = -1;
        for (int i = 0; i < stack.size(); i++) if (stack.get(i).a != null && stack.get(i).a.getClass().getName().equals(cn.getClassName())) at = i;
        if (at >= 0 && (singleTask || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || (singleTop && at == stack.size() - 1))) {
            while (stack.size() - 1 > at) close(top(), Activity.RESULT_CANCELED, null);
            if (singleTop) { top().c.newIntent(intent); return; }
            close(top(), Activity.RESULT_CANCELED, null);
            top = s.requester = top();
        }
        if (top != null && top.c != null && !top.stopped) top.c.pause();
        stack.add(s);
        s.c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(cn.getClassName(), true, getClass().getClassLoader()), intent);
        s.a = s.c.get();
        shadowOf(s.a).setIsTaskRoot(stack.size() == 1);
        s.c.setup();
        if (top != null && top.c != null && !top.stopped) { top.c.stop(); top.stopped = true; }
    }

    /** Takes a finished screen off the task, hands its result to the one that asked for it, brings the new top back. */
    private void close(Screen s, int resultCode, Intent result) {
        boolean wasTop = s == top();
        if (!stack.remove(s)) return;
        if (s.c != null && !s.stopped) s.c.pause();
        Screen t = wasTop ? top() : null;
        if (t != null && t.c != null && t.stopped) t.c.restart();
        if (s.requestCode >= 0 && s.requester != null && stack.contains(s.requester) && s.requester.a != null) {
            if (s.a == null && PERMISSIONS.equals(s.intent.getAction()))
                shadowOf(s.requester.a).internalCallDispatchActivityResult("@android:requestPermissions:", s.requestCode, resultCode, result);
            else shadowOf(s.requester.a).callOnActivityResult(s.requestCode, resultCode, result);
        }
        if (t != null && t.c != null) { t.c.resume().topActivityResumed(true); t.stopped = false; }
        if (!stack.isEmpty() && stack.get(0).a != null) shadowOf(stack.get(0).a).setIsTaskRoot(true);
        if (s.c != null) (s.stopped ? s.c : s.c.stop()).destroy();
    }

    /** The user's answer on a system screen: permissions granted or denied, Bluetooth turned on or not. */
    private void answer(Screen s, boolean allow) {
        String[] names = s.intent.getStringArrayExtra(NAMES);
        Intent data = null;
        if (names != null) {
            int[] results = new int[names.length];
            String[] back = new String[names.length]; // the system's own copies, as they come back from another process
            for (int i = 0; i < names.length; i++) {
                results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                back[i] = new String(names[i]);
            }
            if (allow) shadowOf(app).grantPermissions(names);
            data = new Intent().putExtra(NAMES, back).putExtra(RESULTS, results);
        } else if (allow) {
            LockDevice.setAdapterEnabled(true);
        }
        close(s, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** open <activity> [key=value | key:int|long|float|double|bool=value ...]: as a shortcut or link would. */
    protected void open(String[] w) throws Exception {
        String pkg = app.getPackageName(), cls = null;
        for (ActivityInfo ai : app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities)
            if (ai.name.equals(w[1]) || ai.name.endsWith("." + w[1])) cls = ai.name;
        if (cls == null) { print("no activity " + w[1] + " in the manifest"); return; }
        Intent intent = new Intent().setClassName(pkg, cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (int i = 2; i < w.length; i++) {
            String key = w[i].substring(0, w[i].indexOf('=')), value = w[i].substring(w[i].indexOf('=') + 1);
            String type = key.contains(":") ? key.substring(key.indexOf(':') + 1) : "";
            key = key.contains(":") ? key.substring(0, key.indexOf(':')) : key;
            if (type.equals("int")) intent.putExtra(key, Integer.parseInt(value));
            else if (type.equals("long")) intent.putExtra(key, Long.parseLong(value));
            else if (type.equals("float")) intent.putExtra(key, Float.parseFloat(value));
            else if (type.equals("double")) intent.putExtra(key, Double.parseDouble(value));
            else if (type.equals("bool")) intent.putExtra(key, Boolean.parseBoolean(value));
            else if (type.equals("latlng")) intent.putExtra(key, new com.amap.api.maps.model.LatLng(
                    Double.parseDouble(value.split(",")[0]), Double.parseDouble(value.split(",")[1])));
            else intent.putExtra(key, value);
        }
        app.startActivity(intent);
    }

    /** The back key, to the dialog if one shows, else to the activity; it leaves a system or other app's screen. */
    protected void back() {
        Dialog d = dialog();
        if (d == null && top() != null && top().a == null) { close(top(), Activity.RESULT_CANCELED, null); return; }
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent e = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (d != null) d.dispatchKeyEvent(e);
            else if (activity() != null) activity().dispatchKeyEvent(e);
        }
    }

    // ---- the screen: views, taps, typing, pictures ----

    private View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : activity() != null ? activity().getWindow().getDecorView() : null;
    }

    /** The shown views under root, in drawing order. */
    private static List<View> walk(View root) {
        List<View> all = new ArrayList<>();
        if (root != null && root.getVisibility() == View.VISIBLE) all.add(root);
        for (int i = 0; i < all.size(); i++)
            if (all.get(i) instanceof ViewGroup)
                for (int j = 0, k = i + 1; j < ((ViewGroup) all.get(i)).getChildCount(); j++) {
                    View c = ((ViewGroup) all.get(i)).getChildAt(j);
                    if (c.getVisibility() == View.VISIBLE) all.add(k++, c);
                }
        return all;
    }

    /** The shown views with an id (the app's, or the framework's on text and clickable views); a repeated id is id#2, id#3 ... */
    private Map<String, View> views() {
        Map<String, View> found = new LinkedHashMap<>();
        for (View v : walk(root())) {
            String name;
            try {
                if (v.getId() == View.NO_ID || (!v.getResources().getResourcePackageName(v.getId()).equals(app.getPackageName())
                        && !(v instanceof TextView || v.isClickable()))) continue;
                name = v.getResources().getResourceEntryName(v.getId());
            } catch (Resources.NotFoundException e) {
                continue;
            }
            String key = name;
            for (int n = 2; found.containsKey(key); n++) key = name + "#" + n;
            found.put(key, v);
        }
        return found;
    }

    /** The shown view named id: id#n is the n-th view of a repeated id, id/n the n-th child of a list. */
    public View view(String id) {
        View v = views().get(id.contains("/") ? id.substring(0, id.indexOf('/')) : id);
        if (v == null) throw new IllegalArgumentException("no view " + id + " on the screen");
        return id.contains("/") ? ((ViewGroup) v).getChildAt(Integer.parseInt(id.substring(id.indexOf('/') + 1)) - 1) : v;
    }

    /** A finger's tap at the middle of the view (scrolled into sight first), given to its window as the screen does. */
    protected void tap(String id) throws Exception {
        if (top() != null && top().asks() && (id.equals("allow") || id.equals("deny"))) { answer(top(), id.equals("allow")); return; }
        View v = view(id);
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        settle();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
            e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            v.getRootView().dispatchTouchEvent(e);
            e.recycle();
        }
        if (!v.isEnabled()) print(id + " is not enabled");
    }

    /** Puts the text in the view as the keyboard would (focus, text, cursor at the end). */
    protected void type(String id, String text) {
        TextView v = (TextView) view(id);
        v.requestFocus();
        v.setText(text);
        if (v instanceof EditText) ((EditText) v).setSelection(v.length());
    }

    /** The foreground activity or system screen, the dialog over it, each shown view with an id, and the last toast. */
    public String screen() {
        Dialog d = dialog();
        StringBuilder sb = new StringBuilder(d != null ? "dialog " + d.getClass().getName() + " over " : "");
        sb.append(top() == null ? "(none: the app has no screen left)" : top().name());
        if (top() != null && top().asks()) sb.append("\n  allow Button\n  deny Button");
        for (Map.Entry<String, View> e : views().entrySet()) {
            View v = e.getValue();
            sb.append("\n  ").append(e.getKey()).append(' ').append(v.getClass().getSimpleName());
            if (v instanceof TextView) {
                sb.append(" \"").append(((TextView) v).getText()).append('"');
                if (((TextView) v).length() == 0 && ((TextView) v).getHint() != null) sb.append(" hint \"").append(((TextView) v).getHint()).append('"');
            }
            if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
            if (v instanceof AdapterView || v.getClass().getSimpleName().equals("RecyclerView"))
                sb.append(" items ").append(((ViewGroup) v).getChildCount());
            if (!v.isEnabled()) sb.append(" disabled");
            if (v instanceof com.amap.api.maps.MapView)
                for (com.amap.api.maps.model.Marker m : markers(((com.amap.api.maps.MapView) v).getMap()))
                    sb.append(String.format(Locale.ROOT, "\n    marker \"%s\" %.5f,%.5f", m.getTitle(), m.getPosition().latitude, m.getPosition().longitude));
        }
        if (ShadowToast.getTextOfLatestToast() != null) sb.append("\n  last toast: ").append(ShadowToast.getTextOfLatestToast());
        return sb.toString();
    }

    /**
     * The renderer's part: the shown markers on the map, as it would draw them. AMap's renderer (OpenGL and its native
     * engine) doesn't run here and its getMapScreenMarkers() answers none while the map has no drawn size, so they are
     * read from the map's own overlay layer (AMap 6.9.4: AMap.a the map, its b the overlay layer, whose f lists them).
     */
    static List<com.amap.api.maps.model.Marker> markers(com.amap.api.maps.AMap map) {
        List<com.amap.api.maps.model.Marker> shown = new ArrayList<>();
        Object layer = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "a"), "b");
        List<?> overlays = ReflectionHelpers.getField(layer, "f");
        synchronized (overlays) {
            for (Object o : overlays)
                if (o instanceof com.autonavi.amap.mapcore.interfaces.IMarker) {
                    com.amap.api.maps.model.Marker m = new com.amap.api.maps.model.Marker((com.autonavi.amap.mapcore.interfaces.IMarker) o);
                    if (m.isVisible()) shown.add(m);
                }
        }
        return shown;
    }

    /** A picture of the screen (Robolectric's native graphics): the activity, and a shown dialog over it. */
    protected void shot(String file) throws Exception {
        Activity a = null; // under a system screen, the app's screen below it
        for (Screen s : stack) if (s.a != null) a = s.a;
        if (a == null) { print("no app screen is shown"); return; }
        View decor = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        decor.draw(canvas);
        if (a == activity() && dialog() != null) { // placed by its window's gravity and offsets, over the dim its window asks for
            View dv = dialog().getWindow().getDecorView();
            WindowManager.LayoutParams lp = dialog().getWindow().getAttributes();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
            Rect at = new Rect();
            Gravity.apply(lp.gravity == 0 ? Gravity.CENTER : lp.gravity, dv.getWidth(), dv.getHeight(), new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), lp.x, lp.y, at);
            canvas.translate(at.left, at.top);
            dv.draw(canvas);
        }
        OutputStream os = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        print("saved " + file + " (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
    }

    // ---- GPS, the lock, the web page's script ----

    /** The device's GPS fix; while time passes the receiver reports it again each second. */
    public void location(double lat, double lng) {
        fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat); fix.setLongitude(lng); fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        nextFix = SystemClock.elapsedRealtime() + 1000;
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** lock: each lock in range and its state; lock close [mac] [battery]: the rider closes the lock by hand. */
    protected void lock(String[] w) {
        if (w.length > 1 && w[1].equals("close")) {
            String mac = w.length > 2 && w[2].contains(":") ? w[2] : null;
            int battery = w.length > 2 && !w[w.length - 1].contains(":") ? Integer.parseInt(w[w.length - 1]) : 100;
            print(LockDevice.closeByHand(mac, battery) ? "closed" : "no open lock " + (mac == null ? "" : mac));
        } else {
            for (String mac : locks) print(mac + (LockDevice.isOpen(mac) ? " open" : " locked"));
        }
    }

    /** js <method> [args]: the page calls the current WebView's JS bridge, from a thread of its own as a WebView does. */
    protected void js(String[] w) throws Exception {
        WebView web = null;
        for (View v : walk(root())) if (v instanceof WebView) web = (WebView) v;
        if (web == null) { print("no WebView on the screen"); return; }
        Map<String, Object> bridges = ReflectionHelpers.getField(Shadow.extract(web), "javascriptInterfaces");
        for (final Object bridge : bridges.values())
            for (final Method m : bridge.getClass().getMethods())
                if (m.getName().equals(w[1]) && m.isAnnotationPresent(JavascriptInterface.class) && m.getParameterTypes().length == w.length - 2) {
                    final Object[] args = Arrays.copyOfRange((Object[]) w, 2, w.length);
                    final Throwable[] err = new Throwable[1];
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            try { m.setAccessible(true); m.invoke(bridge, args); } catch (Throwable e) { err[0] = e; }
                        }
                    }, "JavaBridge");
                    t.start();
                    t.join();
                    if (err[0] != null) throw new RuntimeException(err[0]);
                    return;
                }
        print("no bridge method " + w[1]);
    }

    protected void print(String s) {
        out.append(s).append('\n');
    }

    // ---- services: the system's side of startService / bindService, reaching the app's real services ----

    static final class Svc {
        ServiceController<? extends Service> c; Service s; ComponentName cn; boolean started; int lastId;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final List<ServiceConnection> conns = new ArrayList<>();
    }

    static final Map<String, Svc> services = new LinkedHashMap<>();
    static final Map<ServiceConnection, ComponentName> bindings = new HashMap<>();

    @SuppressWarnings("unchecked")
    static Svc svc(ComponentName cn) throws Exception {
        Svc v = services.get(cn.getClassName());
        if (v != null) return v;
        v = new Svc();
        v.cn = cn;
        v.c = Robolectric.buildService((Class<? extends Service>) Class.forName(cn.getClassName(), true, Phone.class.getClassLoader()),
                new Intent().setComponent(cn));
        v.s = v.c.get();
        services.put(cn.getClassName(), v);
        v.c.create();
        return v;
    }

    static void destroy(Svc v) {
        services.remove(v.cn.getClassName());
        v.c.destroy();
    }

    /** The service of the manifest the intent names, or null: the phone finds no service the manifest does not declare. */
    static ComponentName resolve(Intent intent) {
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return ri == null ? null : new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
    }

    interface Job { void call() throws Exception; }

    /** Service calls reach the service later, on the main thread, as the system delivers them. */
    static void post(final Job job) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try { job.call(); } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new RuntimeException(e); }
            }
        });
    }

    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Services extends ShadowContextImpl {
        @Implementation
        protected ComponentName startService(final Intent intent) {
            final ComponentName cn = resolve(intent);
            if (cn != null) post(new Job() {
                public void call() throws Exception {
                    Svc v = svc(cn);
                    v.started = true;
                    v.s.onStartCommand(intent, 0, ++v.lastId);
                }
            });
            return cn;
        }

        @Implementation
        protected boolean stopService(Intent intent) {
            final ComponentName cn = resolve(intent);
            if (cn == null || !services.containsKey(cn.getClassName())) return false;
            post(new Job() {
                public void call() {
                    Svc v = services.get(cn.getClassName());
                    if (v == null) return;
                    v.started = false;
                    if (v.conns.isEmpty()) destroy(v);
                }
            });
            return true;
        }

        @Implementation
        protected boolean bindService(final Intent intent, final ServiceConnection conn, int flags) {
            final ComponentName cn = resolve(intent);
            bindings.put(conn, cn);
            if (cn != null) post(new Job() {
                public void call() throws Exception {
                    if (bindings.get(conn) != cn) return; // unbound before it was connected
                    Svc v = svc(cn);
                    v.conns.add(conn);
                    Intent.FilterComparison key = new Intent.FilterComparison(intent);
                    if (!v.binders.containsKey(key)) v.binders.put(key, v.s.onBind(intent));
                    conn.onServiceConnected(cn, v.binders.get(key));
                }
            });
            return cn != null;
        }

        @Implementation
        protected void unbindService(final ServiceConnection conn) {
            if (!bindings.containsKey(conn)) throw new IllegalArgumentException("Service not registered: " + conn);
            ComponentName cn = bindings.remove(conn);
            final Svc v = cn == null ? null : services.get(cn.getClassName());
            if (v != null && v.conns.remove(conn) && v.conns.isEmpty()) post(new Job() {
                public void call() {
                    if (!v.conns.isEmpty() || services.get(v.cn.getClassName()) != v) return;
                    v.s.onUnbind(new Intent().setComponent(v.cn));
                    if (!v.started) destroy(v);
                }
            });
        }
    }
}
