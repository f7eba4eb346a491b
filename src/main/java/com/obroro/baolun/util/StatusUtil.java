/*
 * Sets the status bar colour and whether its text is dark. The Android steps run only on API 21
 * and up, the light-bar flag is applied only from API 23, and on every API 21 and up call the MIUI
 * extra flag is then tried through reflection.
 */
package com.obroro.baolun.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 状态栏颜色和状态栏文字的深浅
 */
public class StatusUtil {

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on text
     * it cannot parse.
     */
    public static void setStatus(Activity activity, String color, boolean darkText) {
        setStatus(activity, Color.parseColor(color), darkText);
    }

    /**
     * @param color    状态栏颜色
     * @param darkText 状态栏文字用深色(浅色状态栏上)
     */
    public static void setStatus(Activity activity, int color, boolean darkText) {
        // Below API 21 there is no status bar colour call, so nothing at all is changed, including
        // the text shade.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        Window window = activity.getWindow();
        // The translucent flag must be cleared and the bar-background flag added, or
        // setStatusBarColor has no visible effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            // Only the light-status-bar bit is set or cleared; the OR and AND-NOT keep every other
            // visibility flag as it was.
            decor.setSystemUiVisibility(darkText ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // Tried on every API 21 and up device; on devices without the MIUI classes it returns
        // false, and the result is ignored here.
        setMiuiStatusBarDarkMode(activity, darkText);
    }

    /** MIUI系统上设置状态栏文字深浅；其他系统返回false */
    public static boolean setMiuiStatusBarDarkMode(Activity activity, boolean darkmode) {
        try {
            Class<?> params = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = params.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            // The field is static, so the object argument to getInt is ignored.
            int darkModeFlag = field.getInt(params);
            Method setExtraFlags = activity.getWindow().getClass().getMethod("setExtraFlags", int.class, int.class);
            // Called as setExtraFlags(value, mask) with the dark-mode bit as the mask: passing the
            // bit turns dark text on, passing 0 with the same mask turns it off.
            setExtraFlags.invoke(activity.getWindow(), darkmode ? darkModeFlag : 0, darkModeFlag);
            return true;
        } catch (Exception e) {
            // Any reflection failure, such as a missing class, field or method, is reported only
            // as false.
            return false;
        }
    }
}
