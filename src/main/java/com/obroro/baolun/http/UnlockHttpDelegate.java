/*
 * Handles dialogs like the default delegate but never shows a failure toast. The parent always
 * gets a null response, and a failed result is only logged with the lock id.
 */
package com.obroro.baolun.http;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.util.Refer;

/**
 * 网络开锁请求的界面提示：进度框同DefaultHttpUIDelegate；请求失败时不提示，
 * 开锁界面会继续用它的handler查询车锁b_id的状态
 */
public class UnlockHttpDelegate extends DefaultHttpUIDelegate {
    private final Handler handler;
    private final String b_id;

    public UnlockHttpDelegate(Context context, Refer<Toast> toast, Handler handler, String b_id) {
        super(context, toast);
        this.handler = handler;
        this.b_id = b_id;
    }

    @Override
    public void hideDialog(HttpResponse response, String title) {
        // Passing null makes the parent close the dialog and skip its toast.
        super.hideDialog(null, title);
        if (response != null && !response.isSuccessful())
            Log.w("UnlockHttpDelegate", "unlock " + b_id + " failed: " + response);
    }
}
