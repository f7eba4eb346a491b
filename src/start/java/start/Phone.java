/*
 * The phone the app runs on: a host over Robolectric (served from Maven Central), which only gives primitives.
 * It starts the stub server (stubs/server) on 127.0.0.1, opens the manifest's launcher activity and then takes
 * commands (see run()). It plays the phone and no more: it starts each activity the app starts and hands results
 * back when one finishes, creates, starts and binds the app's services when the app asks, shows the app's dialogs
 * and toasts, passes the app's time, and stands for GPS and Bluetooth (the lock stand-in in stubs/device).
 * Tests extend this class and drive it with the same commands: start(); run("tap btn_login"); ...
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import lockdevice.LockDevice;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = {Phone.Services.class, LockDevice.ShadowLockGatt.class, LockDevice.ShadowLockScanner.class})
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    /** One screen of the task: an activity of the app, or an activity outside it (controller null). */
    static final class Screen {
        ActivityController<? extends Activity> c; Activity a; Intent intent; int requestCode; Screen requester;
        boolean stopped;
        String name() {
            if (a != null) return a.getClass().getSimpleName();
            if (PERMISSIONS.equals(intent.getAction())) return "system: permission request " + Arrays.toString(intent.getStringArrayExtra(NAMES));
            if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) return "system: turn Bluetooth on?";
            return "outside the app: " + intent;
        }
        boolean asks() { return a == null && name().startsWith("system"); }
    }

    static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    public StubServer server;
    protected Application app;
    protected final List<Screen> stack = new ArrayList<>();
    private StringBuilder out = new StringBuilder();
    private final List<String> locks = new ArrayList<>();
    private Location fix;
    private long nextFix;

    /** Starts the stub server and opens the manifest's launcher activity. */
    public Phone start() throws Exception {
        server = StubServer.start(0, System.getProperty("baolun.seed", "stubs/server/seed.txt"));
        System.setProperty("baolun.base_url", "http://127.0.0.1:" + server.port() + "/index.php?s=");
        app = RuntimeEnvironment.getApplication();
        services.clear();
        bindings.clear();
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        addLocks();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ActivityInfo ai = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo;
            launch = main.setClassName(ai.packageName, ai.name);
        }
        app.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle();
        return this;
    }

    @After
    public void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** Runs one command line and returns what it printed (also what changed: screen, dialog, toast). */
    public String run(String line) {
        out = new StringBuilder();
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) return "";
        String[] w = line.split("\\s+");
        Screen top = top(); Dialog dialog = dialog(); int toasts = ShadowToast.shownToastCount();
        try {
            command(w, line);
            settle();
        } catch (Throwable t) {
            Throwable c = t; while (c.getCause() != null && c.getCause() != c) c = c.getCause();
            print("error: " + c);
            for (StackTraceElement e : c.getStackTrace())
                if (e.getClassName().startsWith("com.obroro")) { print("  at " + e); break; }
            t.printStackTrace();
        }
        if (!"screen".equals(w[0])) {
            if (top() != top) print("screen: " + topName());
            Dialog d = dialog();
            if (d != null && d != dialog) print("dialog: " + d.getClass().getName() + " " + texts(d.getWindow().getDecorView()));
            if (ShadowToast.shownToastCount() != toasts) print("toast: " + ShadowToast.getTextOfLatestToast());
        }
        return out.toString();
    }

    protected void command(String[] w, String line) throws Exception {
        switch (w[0]) {
            case "screen": print(screen()); break;
            case "open": open(w); break;
            case "tap": tap(w[1]); break;
            case "type": {
                TextView v = (TextView) view(w[1]);
                v.requestFocus();
                v.setText(line.split("\\s+", 3).length > 2 ? line.split("\\s+", 3)[2] : "");
                if (v instanceof EditText) ((EditText) v).setSelection(v.length());
                break;
            }
            case "back": back(); break;
            case "wait": passTime((long) (Double.parseDouble(w[1]) * 1000)); break;
            case "shot": shot(w[1]); break;
            case "location": location(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
            case "bluetooth": bluetooth("on".equals(w[1])); break;
            case "lock": lock(w); break;
            case "js": js(w); break;
            case "log": for (String l : server.takeLog()) print(l); break;
            default: print("unknown command: " + w[0]);
        }
    }

    // ---- the activity stack ----

    public Activity activity() { return stack.isEmpty() ? null : stack.get(stack.size() - 1).a; }

    /** The app's dialog shown on top, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).getContext();
            while (!(c instanceof Activity) && c instanceof ContextWrapper && ((ContextWrapper) c).getBaseContext() != c)
                c = ((ContextWrapper) c).getBaseContext();
            // a dialog shows in the window of its activity: only the foreground activity's dialogs are on the screen
            if (shown.get(i).isShowing() && (!(c instanceof Activity) || c == activity())) return shown.get(i);
        }
        return null;
    }

    private Screen top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1); }

    private String topName() { return stack.isEmpty() ? "(none)" : stack.get(stack.size() - 1).name(); }

    /** Lets the main looper run what is due and the phone answer the app, until nothing more happens now. */
    public void settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 5000;
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (events()) continue;
            if ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
                Thread.sleep(5);
                continue;
            }
            if (shadowOf(Looper.getMainLooper()).isIdle()) break;
        }
    }

    /** The app's time passes: the main looper's clock and real time (background threads) go on together. */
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
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            launch(next.intent, next.requestCode);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            if (s.a != null && s.a.isFinishing()) {
                ShadowActivity sa = shadowOf(s.a);
                close(s, sa.getResultCode(), sa.getResultIntent());
                changed = true;
            }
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

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) throws Exception {
        PackageManager pm = app.getPackageManager();
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = pm.resolveActivity(intent, 0);
            if (ri != null) cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        Screen top = top();
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
            while (!stack.isEmpty()) close(stack.get(0), Activity.RESULT_CANCELED, null);
        if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
            ActivityInfo info = pm.getActivityInfo(cn, 0);
            boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
            boolean singleTop = singleTask || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            boolean clearTop = singleTask || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            int at = -1;
            for (int i = 0; i < stack.size(); i++)
                if (stack.get(i).a != null && stack.get(i).a.getClass().getName().equals(cn.getClassName())) at = i;
            if (at >= 0 && (clearTop || (singleTop && at == stack.size() - 1))) {
                while (stack.size() - 1 > at) close(stack.get(stack.size() - 1), Activity.RESULT_CANCELED, null);
                Screen s = stack.get(at);
                if (singleTop) {
                    s.c.newIntent(intent);
                    return;
                }
                close(s, Activity.RESULT_CANCELED, null);
                top = top();
            }
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName(), true, getClass().getClassLoader());
            if (top != null && top.c != null && !top.stopped) top.c.pause();
            Screen s = new Screen();
            s.intent = intent; s.requestCode = requestCode; s.requester = top;
            stack.add(s);
            s.c = Robolectric.buildActivity(cls, intent);
            s.a = s.c.get();
            shadowOf(s.a).setIsTaskRoot(stack.size() == 1);
            s.c.setup();
            if (top != null && top.c != null && !top.stopped) { top.c.stop(); top.stopped = true; }
        } else {
            // an activity of another app or of the system (Bluetooth request, dialer, share ...): shown as a screen
            // that "back" leaves (cancelled); "bluetooth on" answers the system's Bluetooth request
            if (top != null && top.c != null && !top.stopped) { top.c.pause(); top.c.stop(); top.stopped = true; }
            Screen s = new Screen();
            s.intent = intent; s.requestCode = requestCode; s.requester = top;
            stack.add(s);
        }
    }

    /** Takes a finished screen off the stack, hands its result to the screen that asked for it, resumes the new top. */
    private void close(Screen s, int resultCode, Intent result) {
        int i = stack.indexOf(s);
        if (i < 0) return;
        boolean wasTop = i == stack.size() - 1;
        stack.remove(i);
        if (s.c != null && !s.stopped) s.c.pause();
        Screen t = wasTop ? top() : null;
        if (t != null && t.c != null && t.stopped) t.c.restart();
        if (s.requestCode >= 0 && s.requester != null && stack.contains(s.requester) && s.requester.a != null) {
            if (s.a == null && PERMISSIONS.equals(s.intent.getAction()))
                shadowOf(s.requester.a).internalCallDispatchActivityResult("@android:requestPermissions:", s.requestCode, resultCode, result);
            else shadowOf(s.requester.a).callOnActivityResult(s.requestCode, resultCode, result);
        }
        if (t != null && t.c != null) {
            t.c.resume().topActivityResumed(true);
            t.stopped = false;
        }
        if (!stack.isEmpty() && stack.get(0).a != null) shadowOf(stack.get(0).a).setIsTaskRoot(true);
        if (s.c != null) {
            if (!s.stopped) s.c.stop();
            s.c.destroy();
        }
        if (stack.isEmpty()) print("(the app has no screen left)");
    }

    /** Starts an activity of the manifest by name, as a shortcut or link would: open <name> [key=value | key:int=value ...]. */
    protected void open(String[] w) throws Exception {
        String name = w[1], pkg = app.getPackageName(), cls = null;
        for (ActivityInfo ai : app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES).activities)
            if (ai.name.equals(name) || ai.name.equals(pkg + "." + name) || ai.name.endsWith("." + name)) cls = ai.name;
        if (cls == null) { print("no activity " + name + " in the manifest"); return; }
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
            else intent.putExtra(key, value);
        }
        app.startActivity(intent);
    }

    protected void back() {
        Dialog d = dialog();
        Screen top = top();
        if (d == null && top != null && top.a == null) { close(top, Activity.RESULT_CANCELED, null); return; }
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent e = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            if (d != null) d.dispatchKeyEvent(e);
            else if (top != null) top.a.dispatchKeyEvent(e);
        }
    }

    // ---- views ----

    private View root() {
        Dialog d = dialog();
        if (d != null) return d.getWindow().getDecorView();
        Activity a = activity();
        return a == null ? null : a.getWindow().getDecorView();
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() == 0) return null;
        try {
            String pkg = v.getResources().getResourcePackageName(v.getId());
            if (!pkg.equals(app.getPackageName()) && !(v instanceof TextView || v.isClickable())) return null;
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** The views with an id that are shown, in drawing order; a repeated id is named id#2, id#3 ... */
    private Map<String, View> views(View root) {
        Map<String, View> found = new LinkedHashMap<>();
        Map<String, Integer> count = new HashMap<>();
        List<View> todo = new ArrayList<>();
        if (root != null) todo.add(root);
        while (!todo.isEmpty()) {
            View v = todo.remove(0);
            if (v.getVisibility() != View.VISIBLE) continue;
            String name = idName(v);
            if (name != null) {
                int n = count.containsKey(name) ? count.get(name) + 1 : 1;
                count.put(name, n);
                found.put(n == 1 ? name : name + "#" + n, v);
            }
            if (v instanceof ViewGroup)
                for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) todo.add(0, ((ViewGroup) v).getChildAt(i));
        }
        return found;
    }

    /** The shown view named id (id#n for the n-th of a repeated id, id/n for the n-th item of a list). */
    public View view(String id) {
        String name = id.contains("/") ? id.substring(0, id.indexOf('/')) : id;
        View v = views(root()).get(name);
        if (v == null) throw new IllegalArgumentException("no view " + name + " on the screen");
        if (id.contains("/")) v = ((ViewGroup) v).getChildAt(Integer.parseInt(id.substring(id.indexOf('/') + 1)) - 1);
        return v;
    }

    protected void tap(String id) {
        if (top() != null && top().asks() && (id.equals("allow") || id.equals("deny"))) { answer(top(), id.equals("allow")); return; }
        View v = view(id);
        if (!v.isEnabled()) { print(id + " is not enabled"); return; }
        if (id.contains("/") && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int pos = list.getPositionForView(v);
            list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
    }

    private static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        List<View> todo = new ArrayList<>();
        todo.add(root);
        while (!todo.isEmpty()) {
            View v = todo.remove(0);
            if (v.getVisibility() != View.VISIBLE) continue;
            if (v instanceof TextView && ((TextView) v).length() > 0) sb.append(" \"").append(((TextView) v).getText()).append('"');
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
        }
        return sb.toString().trim();
    }

    /** The foreground activity or shown dialog, each shown view with an id, and the last toast. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Dialog d = dialog();
        sb.append(d != null ? "dialog " + d.getClass().getName() + " over " : "").append(topName());
        if (top() != null && top().asks()) sb.append("\n  allow Button\n  deny Button");
        for (Map.Entry<String, View> e : views(root()).entrySet()) {
            View v = e.getValue();
            sb.append("\n  ").append(e.getKey()).append(' ').append(v.getClass().getSimpleName());
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                sb.append(" \"").append(t.getText()).append('"');
                if (t.length() == 0 && t.getHint() != null) sb.append(" hint \"").append(t.getHint()).append('"');
            }
            if (v instanceof Checkable) sb.append(((Checkable) v).isChecked() ? " checked" : " unchecked");
            if (v instanceof ViewGroup && (v instanceof AdapterView || v.getClass().getSimpleName().equals("RecyclerView")))
                sb.append(" items ").append(((ViewGroup) v).getChildCount());
            if (!v.isEnabled()) sb.append(" disabled");
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) sb.append("\n  last toast: ").append(toast);
        return sb.toString();
    }

    /** A picture of the screen (Robolectric's native graphics): the activity, and the dialog over it. */
    protected void shot(String file) throws Exception {
        View decor = activity().getWindow().getDecorView();
        int w = decor.getWidth() > 0 ? decor.getWidth() : app.getResources().getDisplayMetrics().widthPixels;
        int h = decor.getHeight() > 0 ? decor.getHeight() : app.getResources().getDisplayMetrics().heightPixels;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        decor.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        OutputStream os = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
        print("saved " + file + " (" + w + "x" + h + ")");
    }

    // ---- GPS, Bluetooth, the lock, the web page ----

    /** The device's GPS fix; while time passes the receiver reports it again each second. */
    public void location(double lat, double lng) {
        fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat); fix.setLongitude(lng); fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        nextFix = SystemClock.elapsedRealtime() + 1000;
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Adds the bikes of the server's seed as locks in range of the phone. */
    private void addLocks() throws Exception {
        LockDevice.reset();
        locks.clear();
        BufferedReader r = new BufferedReader(new FileReader(System.getProperty("baolun.seed", "stubs/server/seed.txt")));
        for (String l; (l = r.readLine()) != null; ) {
            String[] f = l.trim().split("\\s+");
            if (f[0].equals("bike") && f.length >= 5) {
                byte[] key = new byte[f[3].length() / 2];
                for (int i = 0; i < key.length; i++) key[i] = (byte) Integer.parseInt(f[3].substring(2 * i, 2 * i + 2), 16);
                LockDevice.add(f[2], key, f[4].getBytes("US-ASCII"), 100); // the lock's firmware holds the password digits as ASCII
                locks.add(f[2]);
            }
        }
        r.close();
    }

    protected void bluetooth(boolean on) {
        LockDevice.setAdapterEnabled(on);
    }

    /** The user's answer on a system screen (permission request, Bluetooth request): tap allow / tap deny. */
    private void answer(Screen s, boolean allow) {
        String[] names = s.intent.getStringArrayExtra(NAMES);
        Intent data = null;
        if (names != null) {
            int[] results = new int[names.length];
            Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (allow) shadowOf(app).grantPermissions(names);
            String[] back = new String[names.length]; // the system's own copies, as they come back across processes
            for (int i = 0; i < names.length; i++) back[i] = new String(names[i]);
            data = new Intent().putExtra(NAMES, back).putExtra(RESULTS, results);
        } else if (allow) {
            LockDevice.setAdapterEnabled(true);
        }
        close(s, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** lock: each lock and its state; lock close [mac] [battery]: the rider closes the lock by hand. */
    protected void lock(String[] w) {
        if (w.length > 1 && w[1].equals("close")) {
            String mac = w.length > 2 && w[2].contains(":") ? w[2] : null;
            int battery = Integer.parseInt(w.length > 2 && !w[w.length - 1].contains(":") ? w[w.length - 1] : "100");
            print(LockDevice.closeByHand(mac, battery) ? "closed" : "no open lock " + (mac == null ? "" : mac));
        } else {
            for (String mac : locks) print(mac + (LockDevice.isOpen(mac) ? " open" : " locked"));
        }
    }

    /** Calls a method of the current WebView's JS bridge, from a thread of its own as the page would. */
    protected void js(String[] w) throws Exception {
        WebView web = null;
        for (View v : allViews(activity().getWindow().getDecorView())) if (v instanceof WebView) web = (WebView) v;
        if (web == null) { print("no WebView on the screen"); return; }
        Map<String, Object> bridges = ReflectionHelpers.getField(Shadow.extract(web), "javascriptInterfaces");
        for (final Object bridge : bridges.values())
            for (final Method m : bridge.getClass().getMethods())
                if (m.getName().equals(w[1]) && m.isAnnotationPresent(JavascriptInterface.class) && m.getParameterTypes().length == w.length - 2) {
                    final Object[] args = new Object[w.length - 2];
                    System.arraycopy(w, 2, args, 0, args.length);
                    final Throwable[] err = new Throwable[1];
                    Thread t = new Thread(new Runnable() {
                        public void run() {
                            try { m.setAccessible(true); m.invoke(bridge, args); } catch (Throwable e) { err[0] = e; }
                        }
                    }, "JavaBridge");
                    t.start(); t.join();
                    if (err[0] != null) throw new RuntimeException(err[0]);
                    return;
                }
        print("no bridge method " + w[1]);
    }

    private static List<View> allViews(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++)
            if (all.get(i) instanceof ViewGroup)
                for (int j = 0; j < ((ViewGroup) all.get(i)).getChildCount(); j++) all.add(((ViewGroup) all.get(i)).getChildAt(j));
        return all;
    }

    protected void print(String s) {
        out.append(s).append('\n');
    }

    // ---- services: the phone creates, starts and binds the app's services when the app asks ----

    static final class Svc {
        ServiceController<? extends Service> c; Service s; ComponentName cn; boolean started; int lastId;
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        final List<ServiceConnection> conns = new ArrayList<>();
    }

    static final Map<String, Svc> services = new LinkedHashMap<>();
    static final Map<ServiceConnection, ComponentName> bindings = new HashMap<>();

    public static Service service(Class<? extends Service> cls) {
        Svc v = services.get(cls.getName());
        return v == null ? null : v.s;
    }

    @SuppressWarnings("unchecked")
    static Svc svc(ComponentName cn) throws Exception {
        Svc v = services.get(cn.getClassName());
        if (v == null) {
            v = new Svc();
            v.cn = cn;
            v.c = Robolectric.buildService((Class<? extends Service>) Class.forName(cn.getClassName(), true, Phone.class.getClassLoader()),
                    new Intent().setComponent(cn));
            v.s = v.c.get();
            services.put(cn.getClassName(), v);
            v.c.create();
        }
        return v;
    }

    static void destroy(Svc v) {
        services.remove(v.cn.getClassName());
        v.c.destroy();
    }

    static ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) return intent.getComponent();
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return ri == null ? null : new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
    }

    static void post(final Job run) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try { run.call(); } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new RuntimeException(e); }
            }
        });
    }

    interface Job { void call() throws Exception; }

    /** The system's side of startService/bindService: the calls reach the app's real services, on the main thread. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Services extends ShadowContextImpl {
        @Implementation
        protected ComponentName startService(final Intent intent) {
            final ComponentName cn = resolve(intent);
            if (cn == null) return null;
            post(new Job() {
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
            if (cn == null) return false;
            bindings.put(conn, cn);
            post(new Job() {
                public void call() throws Exception {
                    if (bindings.get(conn) != cn) return; // unbound before it was connected
                    Svc v = svc(cn);
                    v.conns.add(conn);
                    Intent.FilterComparison key = new Intent.FilterComparison(intent);
                    if (!v.binders.containsKey(key)) v.binders.put(key, v.s.onBind(intent));
                    conn.onServiceConnected(cn, v.binders.get(key));
                }
            });
            return true;
        }

        @Implementation
        protected void unbindService(final ServiceConnection conn) {
            ComponentName cn = bindings.remove(conn);
            if (cn == null) throw new IllegalArgumentException("Service not registered: " + conn);
            final Svc v = services.get(cn.getClassName());
            if (v == null || !v.conns.remove(conn)) return;
            if (v.conns.isEmpty()) post(new Job() {
                public void call() {
                    if (!v.conns.isEmpty() || services.get(v.cn.getClassName()) != v) return;
                    v.s.onUnbind(new Intent().setComponent(v.cn));
                    if (!v.started) destroy(v);
                }
            });
        }
    }
}
