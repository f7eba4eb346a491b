/*
 * Splash screen: shows the welcome layout with a transparent status bar, then after 3000 ms opens
 * the guide screen when FIRST_FLAG has no stored value, or the main screen otherwise, and closes
 * itself. Leaving early cancels the pending switch in onDestroy, and the back key is swallowed
 * while waiting.
 */
package com.obroro.baolun.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.jaeger.library.StatusBarUtil;
import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseActivity;
import com.obroro.baolun.controller.main.MainActivity_;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.StatusUtil;

public class WelcomeActivity extends BaseActivity {

    private ACache mACache;
    private Handler mHandler = new Handler();
    private Runnable mActRunnable = new Runnable() {
        @Override
        public void run() {
            String value = mACache.getAsString(Config.FIRST_FLAG);
            if (TextUtils.isEmpty(value)) {
                startActivity(new Intent(WelcomeActivity.this, GuideActivity.class));
            } else {
                startActivity(new Intent(WelcomeActivity.this, MainActivity_.class));
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        StatusBarUtil.setTransparent(this);
        StatusUtil.setMiuiStatusBarDarkMode(this, true);
        mACache = ACache.get(this);
        initData();
        // Written on every launch, after the switch has been scheduled.
        mACache.put("showpic", "true");
    }

    private void initData() {
        mHandler.postDelayed(mActRunnable, 3000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this, the runnable would still start the next screen after this activity is
        // gone.
        mHandler.removeCallbacks(mActRunnable);
        mHandler = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consumes back, so the splash cannot be closed before the switch runs.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
