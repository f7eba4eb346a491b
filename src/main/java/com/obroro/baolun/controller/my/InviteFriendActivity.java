/*
 * Shows the user's invitation code and shares an invite link through WeChat, WeChat Moments, QQ or
 * QQ Zone with the Umeng share SDK. initUI fetches the code when an access token is cached.
 * getInvitation stores it in invitation, which each share button checks and which getWeb turns
 * into a cached UMWeb link. The share panel layoutShare starts hidden and is opened by the invite
 * button. It is closed by back, by an empty code and by the result, error and cancel callbacks in
 * umShareListener.
 */
package com.obroro.baolun.controller.my;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseActivity;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.MyInvitationModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.StatusUtil;

import java.net.URLEncoder;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.actvityt_invite)
public class InviteFriendActivity extends BaseActivity {
    @ViewById(R.id.tv_invite_text)
    TextView mTvInviteText;
    @ViewById(R.id.tv_invitation)
    TextView mTvInvitation;
    /**
     * Share target panel; onBackPressed, the empty-code cases and the share callbacks hide it.
     */
    View layoutShare;
    /**
     * Built once by getWeb and reused for every later share.
     */
    private UMWeb web;
    /**
     * Null until the server returns a code; every share button refuses to share while it is empty.
     */
    private String invitation = null;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), true);
        ACache aCache = ACache.get(this);
        // Without an access token no request is made and invitation stays null.
        if (!TextUtils.isEmpty(aCache.getAsString(Config.ACCESS_TOKEN))) {
            String userId = aCache.getAsString(Config.USER_ID);
            getInvitation(userId);
        }
        layoutShare = findViewById(R.id.layout_share);
        // Hidden at start; the invite button below only shows it, and closing is left to back and
        // the share callbacks.
        layoutShare.setVisibility(View.GONE);
        findViewById(R.id.button_invite).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (layoutShare.getVisibility() != View.VISIBLE) {
                    layoutShare.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * 获取邀请码
     */
    private void getInvitation(final String userId) {
        // A null user id skips the request.
        if (userId != null) {
            apiHelper
                    .myInvitation(userId, getHttpUIDelegate(), "加载中", new ApiCallback<MyInvitationModel>() {

                        @Override
                        protected void onApiCallback(HttpResponse httpResponse, MyInvitationModel data) {
                            super.onApiCallback(httpResponse, data);
                            // Failed or non-OK responses leave invitation null and the text
                            // unchanged.
                            if (httpResponse.isSuccessful() && data != null) {
                                if (data.code.equals(Config.API_CODE_OK)) {
                                    invitation = data.getData().getR1_Invitation();
                                    mTvInvitation.setText(data.getData().getR1_Invitation());
                                    //TODO邀请好友数
                                    data.getData().getSendnum();
                                }
                            }
                        }
                    });
        }
    }

    @Click({R.id.iv_back,
            R.id.iv_weixin,
            R.id.iv_pengyou,
            R.id.iv_qq,
            R.id.iv_qq_zone})
    void onClick(View view) {

        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // Each share case follows the same pattern: with no code it shows a toast and hides
            // the panel, otherwise it shares getWeb's link to one platform.
            case R.id.iv_weixin:
                if (TextUtils.isEmpty(invitation)) {
                    toast(R.string.no_invitation_code);
                    layoutShare.setVisibility(View.GONE);
                    break;
                } else {
                    UMWeb web = getWeb();
                    if (web != null){
                        // Only the WeChat share adds the code as text alongside the link.
                        new ShareAction(this)
                                .setPlatform(SHARE_MEDIA.WEIXIN)
                                .withMedia(web)
                                .withText(invitation)
                                .setCallback(umShareListener)
                                .share();
                    }
                }
                break;
            case R.id.iv_pengyou:
                if (TextUtils.isEmpty(invitation)) {
                    toast(R.string.no_invitation_code);
                    layoutShare.setVisibility(View.GONE);
                    break;
                } else {
                    UMWeb web = getWeb();
                    if (web != null){
                        new ShareAction(this)
                                .setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                .withMedia(web)
                                .setCallback(umShareListener)
                                .share();
                    }
                }
                break;
            case R.id.iv_qq:
                if (TextUtils.isEmpty(invitation)) {
                    toast(R.string.no_invitation_code);
                    layoutShare.setVisibility(View.GONE);
                    break;
                } else {
                    UMWeb web = getWeb();
                    if (web != null){
                        new ShareAction(this)
                                .setPlatform(SHARE_MEDIA.QQ)
                                .withMedia(web)
                                .setCallback(umShareListener)
                                .share();
                    }

                }
                break;
            case R.id.iv_qq_zone:
                if (TextUtils.isEmpty(invitation)) {
                    toast(R.string.no_invitation_code);
                    layoutShare.setVisibility(View.GONE);
                    break;
                } else {
                    UMWeb web = getWeb();
                    if (web != null){
                        new ShareAction(this)
                                .setPlatform(SHARE_MEDIA.QZONE)
                                .withMedia(web)
                                .setCallback(umShareListener)
                                .share();
                    }

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open share panel first and leaves the screen only when the panel is
        // already hidden.
        if(layoutShare.getVisibility()==View.VISIBLE) {
            layoutShare.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The result, error and cancel callbacks each show a toast and hide the share panel; onStart
     * does nothing.
     */
    private UMShareListener umShareListener = new UMShareListener(){

        @Override
        public void onStart(SHARE_MEDIA share_media) {


        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {

            toast("分享成功啦");
            if(layoutShare.getVisibility()==View.VISIBLE) {
                layoutShare.setVisibility(View.GONE);
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {

            toast("分享失败了");
            // The throwable's message is logged with the class name.
            Log.e("mTag", getClass().getSimpleName() + "  share failed   " + throwable.getMessage());
            if(layoutShare.getVisibility()==View.VISIBLE) {
                layoutShare.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {

            toast("分享取消了");

            if(layoutShare.getVisibility()==View.VISIBLE) {
                layoutShare.setVisibility(View.GONE);
            }
        }
    };

    public UMWeb getWeb() {
        // Built once, so later calls return the same object and a change to invitation after the
        // first share is not reflected. While invitation is empty it returns null and nothing is
        // shared.
        if (web == null){
            if (!TextUtils.isEmpty(invitation)){
                // The code is URL-encoded before it goes into the query, e.g. "A B" becomes "A+B".
                String code = URLEncoder.encode(invitation);
                web = new UMWeb("http://app.example/index.php?s=/home/Notice/index.html&file=share_download&code=" + code);
                web.setTitle("好友邀请");//标题
                web.setThumb(new UMImage(this, R.mipmap.ic_launcher_app));  //缩略图
                web.setDescription("结伴骑行，相约旧识的路。");//描述
            }

        }
        return web;
    }
}
