/*
 * Keeps one progress dialog per request title while the request runs, and shows a shared toast
 * when a titled request fails. Dialogs sit in a map keyed by title, so showDialog and hideDialog
 * must get the same title. Requests with an empty title show nothing.
 */
package com.obroro.baolun.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.obroro.baolun.R;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.util.Refer;

import java.util.HashMap;

/**
 * 有标题的请求显示一个以标题为文字的进度框(只在界面上)，结束时关闭；请求失败时提示。
 * 标题为空的请求在后台进行，不显示也不提示。
 */
public class DefaultHttpUIDelegate implements HttpUIDelegate {
    protected final Context context;
    protected final Refer<Toast> toast;
    /**
     * Two requests running with the same title share one dialog, and the first of them to finish
     * closes it.
     */
    private final HashMap<String, ProgressDialog> dialogs = new HashMap<>();

    public DefaultHttpUIDelegate(Context context, Refer<Toast> toast) {
        this.context = context;
        this.toast = toast;
    }

    @Override
    public void showDialog(String title) {
        // A dialog needs a live Activity window, so application contexts and finishing screens get
        // no dialog.
        if (TextUtils.isEmpty(title) || dialogs.containsKey(title) || !(context instanceof Activity)
                || ((Activity) context).isFinishing())
            return;
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(title);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialogs.put(title, dialog);
    }

    @Override
    public void hideDialog(HttpResponse response, String title) {
        // A null title maps to "", which finds nothing because empty titles are never stored.
        ProgressDialog dialog = dialogs.remove(title == null ? "" : title);
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException ignored) { // 界面已不在窗口上
            }
        }
        // A null response, which Http passes for canceled requests, closes the dialog without a
        // toast.
        if (response != null && !response.isSuccessful() && !TextUtils.isEmpty(title))
            showToast(context.getString(R.string.request_fail));
    }

    protected void showToast(String text) {
        // The Refer holder lets everyone holding it reuse one Toast, so a new message replaces the
        // text instead of stacking toasts.
        if (toast.obj == null) {
            toast.obj = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        } else {
            toast.obj.setText(text);
        }
        toast.obj.show();
    }
}
