/*
 * Adds a back arrow to BaseActivity. When the layout has an iv_back view, clicking it calls the
 * back() hook and then finishes with any exit transition. The system back key instead finishes
 * first and calls back() afterwards.
 */
package com.obroro.baolun.common;

import android.annotation.SuppressLint;
import android.support.annotation.LayoutRes;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.ImageView;

import com.obroro.baolun.R;

@SuppressLint("Registered")
public class BaseBackActivity extends BaseActivity implements View.OnClickListener {
    ImageView iv_back;
    protected boolean backVisible = true;
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        iv_back = findViewById_(R.id.iv_back);
        if (iv_back != null) {
            // backVisible has to be set before this call to hide the arrow; the View overload
            // below ignores it.
            if (!backVisible) {
                iv_back.setVisibility(View.GONE);
            }
            if (iv_back != null) {
                iv_back.setOnClickListener(this);
            }
        }
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        iv_back = findViewById_(R.id.iv_back);
        if (iv_back != null) {
            iv_back.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                back();
                ActivityCompat.finishAfterTransition(this);
                break;
            default:
                break;
        }
    }

    /**
     * Empty hook for subclasses. It runs on both back paths: before finishing on click, and after
     * super.onBackPressed on the key.
     */
    protected void back() {
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        back();

    }
}
