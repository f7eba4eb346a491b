// Stand-in for com.umeng.socialize.media.UMImage (Umeng share SDK, not served): an image from a resource id.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final int resId;

    public UMImage(Context context, int resId) {
        this.resId = resId;
    }

    @Override
    public String toString() {
        return "image 0x" + Integer.toHexString(resId);
    }
}
