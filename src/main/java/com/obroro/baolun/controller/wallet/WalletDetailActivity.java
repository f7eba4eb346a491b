/*
 * Hosts two tabs of wallet detail, trip charges and top-up records, each shown by its own
 * WalletDetailFragment. The radio group decides which tab is visible: the first button shows the
 * expense fragment and any other button shows the pay fragment. Each fragment is created on its
 * first visit and afterwards only hidden and shown, so its state survives switching. Children 0
 * and 1 of layout_manage are hidden and shown along with the expense and pay fragments.
 */
package com.obroro.baolun.controller.wallet;

import android.support.annotation.IdRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseFragmentActivity;
import com.obroro.baolun.controller.Fragment.WalletDetailFragment;
import com.obroro.baolun.model.WalletDetailModel;
import com.obroro.baolun.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

/**
 * desc: 明细
 */

@EActivity(R.layout.activity_wallet_detail)
public class WalletDetailActivity extends BaseFragmentActivity {
    private LinearLayout layoutFragment = null;
    private WalletDetailFragment expenseFragment = null;
    private WalletDetailFragment payFragment = null;
    private FragmentManager manager;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);

        layoutFragment = (LinearLayout) findViewById(R.id.layout_manage);

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.rb);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                // Any button other than the first, whatever its id, selects the top-up tab.
                if (group.getChildAt(0).getId() != checkedId) {
                    showPayFragment();
                } else {
                    showExpenseFragment();
                }
            }
        });
        // If check() changes the selection it fires the listener, so the explicit call below then
        // finds the fragment already added and only shows it.
        radioGroup.check(radioGroup.getChildAt(0).getId());
        showExpenseFragment();
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 显示行程收费fragment
     */
    void showExpenseFragment() {
        // Both show methods fetch the manager lazily and share it, along with the two fragment
        // fields.
        if (manager == null) {
            manager = getSupportFragmentManager();
        }
        FragmentTransaction t = manager.beginTransaction();
        if (payFragment != null) {
            layoutFragment.getChildAt(1).setVisibility(View.GONE);
            t.hide(payFragment);
        }
        if (expenseFragment == null) {
            expenseFragment = new WalletDetailFragment();
            // Added to real_content with tag "0", while the pay fragment goes to pay_layout with
            // tag "1", so each fragment has its own container.
            t.add(R.id.real_content, expenseFragment, "0");
        } else {
            layoutFragment.getChildAt(0).setVisibility(View.VISIBLE);
            t.show(expenseFragment);
        }
        // commitAllowingStateLoss does not throw if the state was already saved, but such a
        // transaction can be lost when the activity is restored.
        t.commitAllowingStateLoss();
    }

    /**
     * 显示充值明细fragment
     */
    void showPayFragment() {
        if (manager == null) {
            manager = getSupportFragmentManager();
        }
        FragmentTransaction t = manager.beginTransaction();
        if (expenseFragment != null) {
            layoutFragment.getChildAt(0).setVisibility(View.GONE);
            t.hide(expenseFragment);
        }
        if (payFragment == null) {
            payFragment = new WalletDetailFragment();
            // Type 1 is what sets this instance apart from the expense fragment, which keeps the
            // default type.
            payFragment.setType(1);
            t.add(R.id.pay_layout, payFragment, "1");      // 1 充值记录
        } else {
            layoutFragment.getChildAt(1).setVisibility(View.VISIBLE);
            t.show(payFragment);
        }
        t.commitAllowingStateLoss();
    }

    private List<WalletDetailModel.Data.R1_DetailList> setNewData(List<WalletDetailModel.Data.R1_DetailList> detailList) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (WalletDetailModel.Data.R1_DetailList detail :
                detailList) {
            // Rewrites payTime in place from epoch seconds to a "yyyy-MM-dd HH:mm" string, so a
            // second pass over the same list would fail to parse; a null list throws.
            String str = sdf.format(new Date(Long.valueOf(detail.getPayTime()) * 1000));
            detail.setPayTime(str);
        }
        return detailList;
    }

}
