/*
 * First-run guide. The enter button and the back key both run enterMain, which writes FIRST_FLAG
 * into the cache, opens the main screen and finishes this one, so back from the main screen does
 * not return here.
 */
package com.obroro.baolun.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseActivity;
import com.obroro.baolun.controller.main.MainActivity_;
import com.obroro.baolun.pref.ACache;

/**
 * 首次启动的引导页。离开时记下"first"，WelcomeActivity以后直接进入主界面
 */
public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterMain();
            }
        });
    }

    @Override
    public void onBackPressed() {
        enterMain();
    }

    private void enterMain() {
        // The flag is written before the main screen starts, so it is stored even if the user
        // leaves the main screen at once.
        ACache.get(this).put(Config.FIRST_FLAG, "1");
        startActivity(new Intent(this, MainActivity_.class));
        finish();
    }
}
