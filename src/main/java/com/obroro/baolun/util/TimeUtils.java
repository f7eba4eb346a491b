/*
 * Formats a second count as zero-padded hours, minutes and seconds.
 */
package com.obroro.baolun.util;

import java.util.Locale;

/**
 * 时间格式
 */
public class TimeUtils {
    /** 秒数转为 时:分:秒，如 3725 得到 "01:02:05" */
    public static String parseTime(int seconds) {
        // Hours are not capped: 360000 gives "100:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }
}
