/*
 * Shows a phone-number login page, either full screen or as a bottom-anchored floating window,
 * styled from a JSON string in the "uni_verify_style" intent extra. onCreate picks theme and
 * layout from the "fullScreen" extra, then initView binds the views, initData parses the style and
 * applies colors, sizes, images, the privacy text and the third-party icon row, and startLogin
 * hands those same views to GYManager.eAccountLogin. Results and user actions leave only as local
 * broadcasts: "login_result", "user_cancelled", "other_login_click", "3rd_party_login_click" and
 * "login_page_closed". onNewIntent reruns initData and startLogin on the views already bound.
 */
package io.dcloud.feature.igetui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dcloud.android.widget.toast.ToastCompat;
import com.g.gysdk.EloginActivityParam;
import com.g.gysdk.GYManager;
import com.g.gysdk.GYResponse;
import com.g.gysdk.GyCallBack;
import com.g.gysdk.GyPreloginResult;

import io.dcloud.WebviewActivity;
import io.dcloud.application.DCLoudApplicationImpl;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DensityUtils;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.RuningAcitvityUtil;
import io.dcloud.feature.oauth.univerify.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UniVerifyActivity extends AppCompatActivity {
    /**
     * Read once in onCreate. It picks the layout and decides which views initView looks up. While
     * false, mIvBackground, mFl3rdPartyLogin and mRv3rdPartyLogin stay null.
     */
    private boolean fullScreen = false;
    /**
     * True while the spinner runs. It makes startLoading and endLoading idempotent, so a second
     * click or the endLoading call in onDestroy has no further effect.
     */
    private boolean isLoading = false;
    /**
     * Set by initData from privacyTerms.isCenterHint. The login click listener reads it to decide
     * whether the unchecked-terms toast is centered.
     */
    private boolean isCenterHint = false;

    private RelativeLayout mRlPage;
    private AppCompatImageView mIvBackground;
    private AppCompatImageView mIvLogo;
    private AppCompatImageView mIvClose;
    private AppCompatTextView mTvPhoneNumber;
    private AppCompatTextView mTvSlogan;
    private AppCompatButton mBtnLogin;
    /**
     * Spinner image, made visible and rotated only between startLoading and endLoading.
     */
    private AppCompatImageView mIvLoading;
    private AppCompatButton mBtnOtherLogin;
    private AppCompatCheckBox mCbPrivacyProtocol;
    private AppCompatTextView mTvPrivacyProtocol;
    /**
     * This container and its list are only looked up in the full-screen layout.
     */
    private FrameLayout mFl3rdPartyLogin;
    private RecyclerView mRv3rdPartyLogin;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set after super.onCreate but before setContentView, so the views are
        // inflated with the chosen style.
        fullScreen = getIntent().getBooleanExtra("fullScreen", false);
        if (fullScreen) {
            setTheme(R.style.UniVerify_FullScreen_Style);
            if (BaseInfo.isImmersive) {
                setImmersive();
            }
            setContentView(R.layout.dcloud_oauth_univerify_activity_login_fullscreen);
        } else {
            setTheme(R.style.UniVerify_Float_Style);
            setContentView(R.layout.dcloud_oauth_univerify_activity_login_float);
            // The floating window spans the screen width, wraps its content height and sits at the
            // bottom of the screen.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            getWindow().setGravity(Gravity.BOTTOM);
        }
        // Portrait is forced on every API level except 26 (Build.VERSION_CODES.O), where the
        // requested orientation is left unchanged.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The order matters: initView fills the view fields, initData writes styles into them, and
        // startLogin then passes those styled views to the login call.
        initView();
        initData();
        startLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity with RuningAcitvityUtil while it is in the foreground. onPause
        // removes it by class name.
        RuningAcitvityUtil.putRuningActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        RuningAcitvityUtil.removeRuningActivity(this.getClass().getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sent on every destroy, whether the close or other-login button finished the page or the
        // system did. endLoading then clears the spinner state if a login was still pending.
        Intent intent = new Intent("login_page_closed");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        endLoading();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first, because initData reads the style through getIntent(). The
        // page is then restyled and a new login is started on the same views.
        setIntent(intent);
        initData();
        startLogin();
    }

    /**
     * Returns false until initView has bound the checkbox.
     */
    public boolean getPrivacyTermsCheckState() {
        if (mCbPrivacyProtocol == null) {
            return false;
        }
        return mCbPrivacyProtocol.isChecked();
    }

    private void initData() {
        // All parsing and view setup share one try block. Bad JSON or any exception thrown by a
        // later step stops the remaining steps, and the exception is only printed. Views not
        // reached yet keep their layout defaults.
        try {
            String styles = getIntent().getStringExtra("uni_verify_style");
            JSONObject root;
            // A missing or empty extra gives an empty object, so every opt call below falls back
            // to its default.
            if (TextUtils.isEmpty(styles)) {
                root = new JSONObject();
            } else {
                root = new JSONObject(styles);
            }
            // An unparsable value such as "#GG0000" falls back to the default "#FFFFFFFF". An
            // explicit empty string gives 0, which is transparent.
            int backgroundColor = parseColor(root.optString("backgroundColor", "#FFFFFFFF"), "#FFFFFFFF");
            String backgroundImage = root.optString("backgroundImage");
            JSONObject iconRoot = root.optJSONObject("icon");
            String iconPath = iconRoot == null ? "" : iconRoot.optString("path");
            // Without an "icon" object, both sides get DensityUtils.dp2px(this, 60). With the
            // object, each side passes through PdrUtil.parseFloat (defaults 1f and 60f) and then
            // dp2px.
            int iconWidth = iconRoot == null ? DensityUtils.dp2px(this, 60) : DensityUtils.dp2px(this, PdrUtil.parseFloat(iconRoot.optString("width", "60px"), 1f, 60f));
            int iconHeight = iconRoot == null ? DensityUtils.dp2px(this, 60) : DensityUtils.dp2px(this, PdrUtil.parseFloat(iconRoot.optString("height", "60px"), 1f, 60f));
            JSONObject closeIconRoot = root.optJSONObject("closeIcon");
            String closeIconPath = closeIconRoot == null ? "" : closeIconRoot.optString("path");
            JSONObject phoneRoot = root.optJSONObject("phoneNum");
            int phoneNumColor = phoneRoot == null ? parseColor("#FF202020") : parseColor(phoneRoot.optString("color", "#FF202020"), "#FF202020");
            // The parsed number goes unchanged to setTextSize, which reads it as scaled sp.
            int phoneNumFontSize = phoneRoot == null ? 18 : PdrUtil.parseInt(phoneRoot.optString("fontSize", "18px"), 1, 18);
            JSONObject sloganRoot = root.optJSONObject("slogan");
            int sloganColor = sloganRoot == null ? parseColor("#FFBBBBBB") : parseColor(sloganRoot.optString("color", "#FFBBBBBB"), "#FFBBBBBB");
            int sloganFontSize = sloganRoot == null ? 11 : PdrUtil.parseInt(sloganRoot.optString("fontSize", "11px"), 1, 11);
            JSONObject authButtonRoot = root.optJSONObject("authButton");
            int authButtonNormalColor = authButtonRoot == null ? parseColor("#FF1AAC4E") : parseColor(authButtonRoot.optString("normalColor", "#FF1AAC4E"), "#FF1AAC4E");
            int authButtonHighlightColor = authButtonRoot == null ? parseColor("#FF1AAC4E") : parseColor(authButtonRoot.optString("highlightColor", "#FF1AAC4E"), "#FF1AAC4E");
            int authButtonWidth = authButtonRoot == null ? DensityUtils.dp2px(this, 300) : DensityUtils.dp2px(this, PdrUtil.parseFloat(authButtonRoot.optString("width", "300px"), 1f, 300f));
            int authButtonHeight = authButtonRoot == null ? DensityUtils.dp2px(this, 47) : DensityUtils.dp2px(this, PdrUtil.parseFloat(authButtonRoot.optString("height", "47px"), 1f, 47f));
            int authButtonTextColor = authButtonRoot == null ? Color.WHITE : parseColor(authButtonRoot.optString("textColor", "#FFFFFFFF"), "#FFFFFFFF");
            String authButtonTitle = authButtonRoot == null ? DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_default_login_btn_text) : authButtonRoot.optString("title", DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_default_login_btn_text));
            int authButtonRadius = authButtonRoot == null ? DensityUtils.dp2px(this, 24) : DensityUtils.dp2px(this, PdrUtil.parseFloat(authButtonRoot.optString("borderRadius", "24px"), 1f, 24f));
            JSONObject otherLoginRoot = root.optJSONObject("otherLoginButton");
            // The button is visible unless "otherLoginButton" exists and sets "visible" to false.
            boolean otherLoginVisible = otherLoginRoot == null || otherLoginRoot.optBoolean("visible", true);
            // These colors default to an empty string, so a missing normalColor or highlightColor
            // gives 0 and a transparent background. An invalid value also ends at parseColor("")
            // and gives 0.
            int otherLoginNormalColor = otherLoginRoot == null ? 0 : parseColor(otherLoginRoot.optString("normalColor"), "");
            int otherLoginHighlightColor = otherLoginRoot == null ? 0 : parseColor(otherLoginRoot.optString("highlightColor"), "");
            int otherLoginWidth = otherLoginRoot == null ? DensityUtils.dp2px(this, 300) : DensityUtils.dp2px(this, PdrUtil.parseFloat(otherLoginRoot.optString("width", "300px"), 1f, 300f));
            int otherLoginHeight = otherLoginRoot == null ? DensityUtils.dp2px(this, 47) : DensityUtils.dp2px(this, PdrUtil.parseFloat(otherLoginRoot.optString("height", "47px"), 1f, 47f));
            int otherLoginTextColor = otherLoginRoot == null ? parseColor("#FF656565") : parseColor(otherLoginRoot.optString("textColor", "#FF656565"), "#FF656565");
            String otherLoginTitle = otherLoginRoot == null ? DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_default_switch_btn_text) : otherLoginRoot.optString("title", DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_default_switch_btn_text));
            int otherLoginRadius = otherLoginRoot == null ? DensityUtils.dp2px(this, 24) : DensityUtils.dp2px(this, PdrUtil.parseFloat(otherLoginRoot.optString("borderRadius", "24px"), 1f, 24f));
            JSONObject privacyTermsRoot = root.optJSONObject("privacyTerms");
            // True only when privacyTerms exists and sets isCenterHint to true.
            isCenterHint = privacyTermsRoot != null && privacyTermsRoot.optBoolean("isCenterHint", false);
            // The box starts checked unless privacyTerms explicitly sets defaultCheckBoxState to
            // false.
            boolean defaultCheckBoxState = privacyTermsRoot == null || privacyTermsRoot.optBoolean("defaultCheckBoxState", true);
            String checkBoxUncheckedImage = privacyTermsRoot == null ? "" : privacyTermsRoot.optString("uncheckedImage");
            String checkBoxCheckedImage = privacyTermsRoot == null ? "" : privacyTermsRoot.optString("checkedImage");
            int privacyProtocolTextColor = privacyTermsRoot == null ? parseColor("#FF8A8B90") : parseColor(privacyTermsRoot.optString("textColor", "#FF8A8B90"), "#FF8A8B90");
            int privacyProtocolTermsColor = privacyTermsRoot == null ? parseColor("#FF1D4788") : parseColor(privacyTermsRoot.optString("termsColor", "#FF1D4788"), "#FF1D4788");
            // Unlike the other sizes, the checkbox size is parsed as an int before dp2px.
            int checkBoxSize = privacyTermsRoot == null ? DensityUtils.dp2px(this, 12) : DensityUtils.dp2px(this, PdrUtil.parseInt(privacyTermsRoot.optString("checkBoxSize", "12px"), 1, 12));
            String privacyProtocolPrefix = privacyTermsRoot == null ? DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_default_scheme_hint_prefix) : privacyTermsRoot.optString("prefix", DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_default_scheme_hint_prefix));
            String privacyProtocolSuffix = privacyTermsRoot == null ? DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_default_scheme_hint_suffix) : privacyTermsRoot.optString("suffix", DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_default_scheme_hint_suffix));
            int privacyProtocolTextSize = privacyTermsRoot == null ? 11 : PdrUtil.parseInt(privacyTermsRoot.optString("fontSize", "11px"), 1, 11);
            // Only entries with both a non-empty title and a non-empty url are kept, in array
            // order. generatePrivacyTerms shows them only when exactly one or two remain.
            List<PrivacyItemInfo> privacyItems = new ArrayList<>();
            if (privacyTermsRoot != null) {
                JSONArray privacyItemRootArray = privacyTermsRoot.optJSONArray("privacyItems");
                if (privacyItemRootArray != null) {
                    for (int i = 0; i < privacyItemRootArray.length(); i++) {
                        JSONObject privacyItemRoot = privacyItemRootArray.optJSONObject(i);
                        if (privacyItemRoot != null) {
                            String title = privacyItemRoot.optString("title");
                            String url = privacyItemRoot.optString("url");
                            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
                                PrivacyItemInfo item = new PrivacyItemInfo();
                                item.setTitle(title);
                                item.setUrl(url);
                                privacyItems.add(item);
                            }
                        }
                    }
                }
            }
            JSONObject buttonsRoot = root.optJSONObject("buttons");
            // The adapter sizes every icon with this shared width. It defaults to dp2px(45) when
            // "buttons" is absent.
            int thirdPartyLoginIconWidth = buttonsRoot == null ? DensityUtils.dp2px(this, 45) : DensityUtils.dp2px(this, PdrUtil.parseFloat(buttonsRoot.optString("iconWidth", "45px"), 1f, 45f));
            List<ThirdPartyLoginInfo> thirdPartyLoginList = new ArrayList<>();
            if (buttonsRoot != null) {
                JSONArray thirdPartyLoginRootArray = buttonsRoot.optJSONArray("list");
                if (thirdPartyLoginRootArray != null) {
                    for (int i = 0; i < thirdPartyLoginRootArray.length(); i++) {
                        // Every object entry is kept, even one without an iconPath. Non-object
                        // entries are skipped.
                        JSONObject thirdPartyLoginRoot = thirdPartyLoginRootArray.optJSONObject(i);
                        if (thirdPartyLoginRoot != null) {
                            ThirdPartyLoginInfo item = new ThirdPartyLoginInfo();
                            item.setIconWidth(DensityUtils.dp2px(this, PdrUtil.parseFloat(thirdPartyLoginRoot.optString("iconWidth", "45px"), 1f, 45f)));
                            item.setIconPath(thirdPartyLoginRoot.optString("iconPath"));
                            item.setOnclick(thirdPartyLoginRoot.optString("onclick"));
                            // The "id" of this object is what a tap on the icon broadcasts.
                            item.set__cb__Obj(thirdPartyLoginRoot.optJSONObject("__cb__"));
                            thirdPartyLoginList.add(item);
                        }
                    }
                }
            }

            // In full screen, a background image takes precedence over the color. With an image,
            // neither the page nor the status bar gets the color.
            if (fullScreen) {
                if (TextUtils.isEmpty(backgroundImage)) {
                    if (BaseInfo.isImmersive) {
                        setStatusBarBackground(backgroundColor);
                    }
                    mRlPage.setBackgroundColor(backgroundColor);
                } else {
                    mIvBackground.setVisibility(View.VISIBLE);
                    mIvBackground.setImageDrawable(generateResourceDrawable(backgroundImage));
                }
            } else {
                GradientDrawable pageBg = new GradientDrawable();
                // The radii come as four x/y pairs in the order top-left, top-right, bottom-right,
                // bottom-left. Only the top two corners are rounded to 10dp. backgroundImage is
                // not used in floating mode.
                pageBg.setCornerRadii(new float[]{DensityUtils.dp2px(this, 10), DensityUtils.dp2px(this, 10), DensityUtils.dp2px(this, 10), DensityUtils.dp2px(this, 10), 0, 0, 0, 0});
                pageBg.setColor(backgroundColor);
                mRlPage.setBackground(pageBg);
            }

            // When the path is empty or cannot be read, the app's own launcher icon from
            // PackageManager is used.
            Drawable logo = generateResourceDrawable(iconPath);
            if (logo == null) {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo appInfo = packageManager.getApplicationInfo(getPackageName(), 0);
                mIvLogo.setImageDrawable(appInfo.loadIcon(packageManager));
            } else {
                mIvLogo.setImageDrawable(logo);
            }
            // The cast requires the logo's parent to be a RelativeLayout in both layouts. The
            // button casts below rely on the same.
            RelativeLayout.LayoutParams logoLayoutParams = (RelativeLayout.LayoutParams) mIvLogo.getLayoutParams();
            logoLayoutParams.width = iconWidth;
            logoLayoutParams.height = iconHeight;
            mIvLogo.setLayoutParams(logoLayoutParams);

            // Falls back to the bundled close icon when no closeIcon path is given or it cannot be
            // loaded.
            Drawable closeIcon = generateResourceDrawable(closeIconPath);
            if (closeIcon == null) {
                mIvClose.setImageResource(R.drawable.dcloud_oauth_univerify_icon_close);
            } else {
                mIvClose.setImageDrawable(closeIcon);
            }

            mTvPhoneNumber.setTextColor(phoneNumColor);
            mTvPhoneNumber.setTextSize(phoneNumFontSize);
            mTvSlogan.setTextColor(sloganColor);
            mTvSlogan.setTextSize(sloganFontSize);

            GradientDrawable authButtonNormalBg = new GradientDrawable();
            authButtonNormalBg.setColor(authButtonNormalColor);
            authButtonNormalBg.setCornerRadius(authButtonRadius);
            GradientDrawable authButtonHighlightBg = new GradientDrawable();
            authButtonHighlightBg.setColor(authButtonHighlightColor);
            authButtonHighlightBg.setCornerRadius(authButtonRadius);
            // A StateListDrawable shows the first state that matches. The pressed state must be
            // added before the empty catch-all, or the normal background would always win.
            StateListDrawable authButtonBg = new StateListDrawable();
            authButtonBg.addState(new int[]{
                    android.R.attr.state_pressed
            }, authButtonHighlightBg);
            authButtonBg.addState(new int[]{}, authButtonNormalBg);
            mBtnLogin.setBackgroundDrawable(authButtonBg);

            mBtnLogin.setText(authButtonTitle);
            mBtnLogin.setTextColor(authButtonTextColor);
            RelativeLayout.LayoutParams authButtonLayoutParams = (RelativeLayout.LayoutParams) mBtnLogin.getLayoutParams();
            authButtonLayoutParams.width = authButtonWidth;
            authButtonLayoutParams.height = authButtonHeight;
            mBtnLogin.setLayoutParams(authButtonLayoutParams);

            GradientDrawable otherLoginNormalBg = new GradientDrawable();
            otherLoginNormalBg.setColor(otherLoginNormalColor);
            otherLoginNormalBg.setCornerRadius(otherLoginRadius);
            GradientDrawable otherLoginHighlightBg = new GradientDrawable();
            otherLoginHighlightBg.setColor(otherLoginHighlightColor);
            otherLoginHighlightBg.setCornerRadius(otherLoginRadius);
            StateListDrawable otherLoginBg = new StateListDrawable();
            otherLoginBg.addState(new int[]{
                    android.R.attr.state_pressed
            }, otherLoginHighlightBg);
            otherLoginBg.addState(new int[]{}, otherLoginNormalBg);
            // GONE frees the space. The third-party row is then anchored below the login button
            // instead.
            mBtnOtherLogin.setVisibility(otherLoginVisible ? View.VISIBLE : View.GONE);
            mBtnOtherLogin.setBackground(otherLoginBg);
            mBtnOtherLogin.setText(otherLoginTitle);
            mBtnOtherLogin.setTextColor(otherLoginTextColor);
            RelativeLayout.LayoutParams otherLoginLayoutParams = (RelativeLayout.LayoutParams) mBtnOtherLogin.getLayoutParams();
            otherLoginLayoutParams.width = otherLoginWidth;
            otherLoginLayoutParams.height = otherLoginHeight;
            mBtnOtherLogin.setLayoutParams(otherLoginLayoutParams);

            Drawable uncheckedImage = generateResourceDrawable(checkBoxUncheckedImage);
            Drawable checkedImage = generateResourceDrawable(checkBoxCheckedImage);
            // Each image falls back to its bundled bitmap on its own, so one custom image can be
            // paired with one default.
            if (uncheckedImage == null) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dcloud_oauth_univerify_icon_privacy_unchecked);
                uncheckedImage = new BitmapDrawable(getResources(), bitmap);
            }
            if (checkedImage == null) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dcloud_oauth_univerify_icon_privacy_checked);
                checkedImage = new BitmapDrawable(getResources(), bitmap);
            }
            // The same ordering rule applies: state_checked is added before the empty catch-all
            // state.
            StateListDrawable checkboxDrawable = new StateListDrawable();
            checkboxDrawable.addState(new int[]{
                    android.R.attr.state_checked
            }, checkedImage);
            checkboxDrawable.addState(new int[]{}, uncheckedImage);
            mCbPrivacyProtocol.setBackground(checkboxDrawable);
            // Because initData runs again on every onNewIntent, any tick the user made is reset to
            // the configured default.
            mCbPrivacyProtocol.setChecked(defaultCheckBoxState);
            // The checkbox sits in a FrameLayout and is sized as a square of checkBoxSize on each
            // side.
            FrameLayout.LayoutParams cbLayoutParams = (FrameLayout.LayoutParams) mCbPrivacyProtocol.getLayoutParams();
            cbLayoutParams.width = cbLayoutParams.height = checkBoxSize;
            mCbPrivacyProtocol.setLayoutParams(cbLayoutParams);

            // The spans become tappable because initView set LinkMovementMethod on this TextView.
            mTvPrivacyProtocol.setText(generatePrivacyTerms(privacyProtocolPrefix, privacyProtocolSuffix, privacyProtocolTextColor, privacyProtocolTermsColor, privacyItems));
            mTvPrivacyProtocol.setTextSize(privacyProtocolTextSize);

            RelativeLayout.LayoutParams rl3rdPartyLoginLayoutParams = (RelativeLayout.LayoutParams) mFl3rdPartyLogin.getLayoutParams();
            // addRule replaces any earlier BELOW anchor, so running this again re-anchors the row.
            if (otherLoginVisible) {
                rl3rdPartyLoginLayoutParams.addRule(RelativeLayout.BELOW, mBtnOtherLogin.getId());
            } else {
                rl3rdPartyLoginLayoutParams.addRule(RelativeLayout.BELOW, mBtnLogin.getId());
            }
            mFl3rdPartyLogin.setLayoutParams(rl3rdPartyLoginLayoutParams);

            // Spreads the icons evenly across n+1 gaps, using integer division. For example, with
            // a 1080px screen, 90px icons and 3 items, the margin is (1080-270)/4 = 202. With an
            // empty list the margin is the full width, but there are no items to offset.
            int itemMargin = (getResources().getDisplayMetrics().widthPixels - thirdPartyLoginIconWidth * thirdPartyLoginList.size()) / (thirdPartyLoginList.size() + 1);
            // initData runs again on onNewIntent, so the decoration of the call before is replaced.
            if (mRv3rdPartyLogin.getItemDecorationCount() > 0) {
                mRv3rdPartyLogin.removeItemDecorationAt(0);
            }
            mRv3rdPartyLogin.addItemDecoration(new ThirdPartyLoginItemDecoration(itemMargin));
            // Each run builds a fresh adapter from the list parsed in this call.
            mRv3rdPartyLogin.setAdapter(new ThirdPartyLoginAdapter(thirdPartyLoginList, thirdPartyLoginIconWidth, this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the full-screen layout has the background image and the third-party row, so those views
     * are looked up only there.
     */
    private void initView() {
        mRlPage = findViewById(R.id.rl_page);
        if (fullScreen) {
            mIvBackground = findViewById(R.id.iv_background);
        }
        mIvClose = findViewById(R.id.iv_close);
        mIvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Broadcasts the cancel before finish(). onDestroy then sends "login_page_closed"
                // as well.
                Intent intent = new Intent("user_cancelled");
                LocalBroadcastManager.getInstance(UniVerifyActivity.this).sendBroadcast(intent);
                finish();
            }
        });
        mIvLogo = findViewById(R.id.iv_logo);
        mTvPhoneNumber = findViewById(R.id.tv_phone_number);
        mTvSlogan = findViewById(R.id.tv_slogan);
        mTvPrivacyProtocol = findViewById(R.id.tv_privacy_protocol);
        // LinkMovementMethod is what delivers taps to the ClickableSpans. A transparent highlight
        // avoids tinting the link when it is pressed.
        mTvPrivacyProtocol.setMovementMethod(LinkMovementMethod.getInstance());
        mTvPrivacyProtocol.setHighlightColor(Color.TRANSPARENT);
        mBtnLogin = findViewById(R.id.btn_login);
        mIvLoading = findViewById(R.id.iv_loading);
        mBtnOtherLogin = findViewById(R.id.tv_other_login);
        mBtnOtherLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the close button, this broadcasts and then finishes, which leads to
                // "login_page_closed" in onDestroy.
                Intent intent = new Intent("other_login_click");
                LocalBroadcastManager.getInstance(UniVerifyActivity.this).sendBroadcast(intent);
                finish();
            }
        });
        mCbPrivacyProtocol = findViewById(R.id.cb_privacy_protocol);
        if (fullScreen) {
            mFl3rdPartyLogin = findViewById(R.id.fl_3rd_party_login);
            mRv3rdPartyLogin = findViewById(R.id.rv_3rd_party_login);
            // A horizontal list. ThirdPartyLoginItemDecoration supplies the spacing between icons.
            mRv3rdPartyLogin.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        }
    }

    private SpannableStringBuilder generatePrivacyTerms(String prefix, String suffix, int protocolColor, int protocolTermsColor, List<PrivacyItemInfo> privacyItems) {
        GyPreloginResult preLoginResult = GYManager.getInstance().getPreLoginResult();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        appendNormalTerms(builder, prefix, protocolColor);
        appendHrefTerms(builder, preLoginResult.getPrivacyName(), preLoginResult.getPrivacyUrl(), protocolTermsColor);
        // With zero items, or more than two, no custom terms are shown.
        if (privacyItems.size() == 1) {
            appendNormalTerms(builder, DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_default_scheme_hint_solt_and), protocolColor);
            appendHrefTerms(builder, privacyItems.get(0).getTitle(), privacyItems.get(0).getUrl(), protocolTermsColor);
        } else if (privacyItems.size() == 2) {
            appendNormalTerms(builder, "\u3001", protocolColor);
            appendHrefTerms(builder, privacyItems.get(0).getTitle(), privacyItems.get(0).getUrl(), protocolTermsColor);
            appendNormalTerms(builder, DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_default_scheme_hint_solt_and), protocolColor);
            appendHrefTerms(builder, privacyItems.get(1).getTitle(), privacyItems.get(1).getUrl(), protocolTermsColor);
        }
        appendNormalTerms(builder, suffix, protocolColor);
        return builder;
    }

    private void appendHrefTerms(SpannableStringBuilder builder, String title, String privacyUrl, int protocolTermsColor) {
        // Capturing the length before the append makes every span cover exactly the new title.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps later appends from widening it.
        int start = builder.length();
        builder.append(title);
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Opens the term's URL in WebviewActivity, passing it both as the "url" extra and
                // as the intent data with ACTION_VIEW.
                Intent intent = new Intent(UniVerifyActivity.this, WebviewActivity.class);
                intent.putExtra("url", privacyUrl);
                intent.setData(Uri.parse(privacyUrl));
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Overriding without calling super drops both the underline and the default link
                // color. The ForegroundColorSpan below supplies the color instead.
                ds.setUnderlineText(false);
            }
        }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(protocolTermsColor), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void appendNormalTerms(SpannableStringBuilder builder, String title, int protocolColor) {
        int start = builder.length();
        builder.append(title);
        builder.setSpan(new ForegroundColorSpan(protocolColor), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Empty input gives 0. Any other input goes straight to Color.parseColor, which throws
     * IllegalArgumentException if the color cannot be parsed. Callers here pass fixed defaults.
     */
    private int parseColor(String colorStr) {
        if (TextUtils.isEmpty(colorStr)) {
            return 0;
        }
        return Color.parseColor(colorStr);
    }

    /**
     * An unparsable color falls back to the default, and an empty default gives 0.
     */
    private int parseColor(String color, String defaultColor) {
        // An empty color gives 0 at once and never reaches the default. Because callers use
        // optString with a fallback, this happens only when the key is present with an empty
        // value, or when the key has no fallback.
        if (TextUtils.isEmpty(color)) {
            return 0;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return parseColor(defaultColor);
        }
    }

    /**
     * Clearing the translucent flag and drawing system bar backgrounds lets setStatusBarColor take
     * effect. The layout flags extend the content under the status bar. On API 23 and above, the
     * light-status-bar flag switches to dark status icons.
     */
    private void setImmersive() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        int vis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            vis = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else {
            vis = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }
        window.getDecorView().setSystemUiVisibility(vis);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    private void setStatusBarBackground(int color) {
        // When PdrUtil.checkStatusbarColor rejects the color, the bar stays transparent as
        // setImmersive left it.
        if (!PdrUtil.checkStatusbarColor(color)) {
            return;
        }
        getWindow().setStatusBarColor(color);
    }

    private void startLogin() {
        // The SDK receives the same views that initData has just styled.
        EloginActivityParam param = new EloginActivityParam().setActivity(this)
                .setNumberTextview(mTvPhoneNumber)
                .setSloganTextview(mTvSlogan)
                .setLoginButton(mBtnLogin)
                .setPrivacyCheckbox(mCbPrivacyProtocol)
                .setPrivacyTextview(mTvPrivacyProtocol)
                .setUiErrorListener(new EloginActivityParam.UIErrorListener() {
                    @Override
                    public void onError(String message) {
                        Logger.e("oauth-univerify", "ui error -> " + message);
                    }
                })
                .setLoginOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When the terms are unchecked, a toast is shown and the method throws, so
                        // startLoading is never reached and the button stays enabled.
                        if (!mCbPrivacyProtocol.isChecked()) {
                            ToastCompat toastCompat = ToastCompat.makeText(UniVerifyActivity.this, DCLoudApplicationImpl.self().getContext().getString(R.string.dcloud_feature_oauth_univerify_un_checked_toast_text), Toast.LENGTH_SHORT);
                            if (isCenterHint) {
                                toastCompat.setGravity(Gravity.CENTER, 0, 0);
                            }
                            toastCompat.show();
                            throw new IllegalStateException("please confirm scheme");
                        }
                        startLoading();
                    }
                });
        // Both callbacks broadcast "login_result" with the response under "gy_response". Only
        // failure calls endLoading, so after success the spinner keeps running and the button
        // stays disabled. Nothing here finishes the activity on success.
        GYManager.getInstance().eAccountLogin(param, 5000, new GyCallBack() {
            @Override
            public void onSuccess(GYResponse response) {
                Logger.d("oauth-univerify", "login success -> " + response);
                Intent intent = new Intent("login_result");
                intent.putExtra("gy_response", response);
                LocalBroadcastManager.getInstance(UniVerifyActivity.this).sendBroadcast(intent);
            }

            @Override
            public void onFailed(GYResponse response) {
                Logger.e("oauth-univerify", "login failure -> " + response);
                Intent intent = new Intent("login_result");
                intent.putExtra("gy_response", response);
                LocalBroadcastManager.getInstance(UniVerifyActivity.this).sendBroadcast(intent);
                endLoading();
            }
        });
    }

    /**
     * Paths starting with /data or /storage are read from the file system, and a missing file
     * gives null. Any other path is an asset path with one leading separator removed, so
     * "/static/logo.png" opens "static/logo.png". An empty path or an open failure gives null,
     * which callers treat as "use the default".
     */
    private Drawable generateResourceDrawable(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (path.startsWith("/data") || path.startsWith("/storage")) {
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            return Drawable.createFromPath(path);
        } else {
            if (path.startsWith(File.separator)) {
                path = path.substring(File.separator.length());
            }
            try (InputStream inputStream = getAssets().open(path)) {
                return Drawable.createFromStream(inputStream, null);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private void startLoading() {
        if (isLoading) {
            return;
        }
        isLoading = true;
        mIvLoading.setVisibility(View.VISIBLE);
        // One full turn around the view's own center every 1000 ms, at constant speed, repeating
        // until endLoading clears it.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        mIvLoading.startAnimation(rotateAnimation);
        // Disabling the button blocks further login clicks until endLoading.
        mBtnLogin.setEnabled(false);
    }

    private void endLoading() {
        if (!isLoading) {
            return;
        }
        isLoading = false;
        mIvLoading.setVisibility(View.GONE);
        // clearAnimation stops the infinite rotation. Hiding the view alone would not stop it.
        mIvLoading.clearAnimation();
        mBtnLogin.setEnabled(true);
    }

    /**
     * Adds the left offset only. With every item, the first included, getting the margin, the gaps
     * before the icons plus the space left after the last one form the n+1 even gaps computed in
     * initData.
     */
    private static class ThirdPartyLoginItemDecoration extends RecyclerView.ItemDecoration {
        private final int mItemMargin;

        public ThirdPartyLoginItemDecoration(int itemMargin) {
            mItemMargin = itemMargin;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.set(mItemMargin, 0, 0, 0);
        }
    }

    /**
     * Holds the activity only through a WeakReference, so the adapter does not keep it from being
     * collected.
     */
    private static class ThirdPartyLoginAdapter extends RecyclerView.Adapter<ThirdPartyLoginViewHolder> {
        private final List<ThirdPartyLoginInfo> mData;
        private final int mIconWidth;
        private final WeakReference<UniVerifyActivity> mWeakRef;

        public ThirdPartyLoginAdapter(List<ThirdPartyLoginInfo> data, int iconWidth, UniVerifyActivity activity) {
            mData = data;
            mIconWidth = iconWidth;
            mWeakRef = new WeakReference<>(activity);
        }

        @NonNull
        @Override
        public ThirdPartyLoginViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dcloud_oauth_univerify_viewholder_3rd_party_login, parent, false);
            return new ThirdPartyLoginViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull ThirdPartyLoginViewHolder holder, int position) {
            final ThirdPartyLoginInfo info = mData.get(position);
            if (info == null) {
                return;
            }
            // Every icon uses the shared width. Its height follows from the image's aspect ratio.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.mIv3rdPartyLogin.getLayoutParams();
            layoutParams.width = mIconWidth;
            layoutParams.height = getIconHeight(info.iconPath);
            holder.mIv3rdPartyLogin.setLayoutParams(layoutParams);

            UniVerifyActivity activity = mWeakRef.get();
            // The image is set only while the activity is still reachable. Otherwise the cell
            // stays sized but empty.
            if (activity != null) {
                holder.mIv3rdPartyLogin.setImageDrawable(activity.generateResourceDrawable(info.iconPath));
            }

            holder.mIv3rdPartyLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entries without a __cb__ object do nothing on tap. Otherwise the id is
                    // broadcast, and the page stays open.
                    if (info.__cb__Obj != null) {
                        Intent intent = new Intent("3rd_party_login_click");
                        intent.putExtra("3rd_party_login_click", info.__cb__Obj.optString("id"));
                        LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mData == null ? 0 : mData.size();
        }

        /**
         * inJustDecodeBounds reads only the image size, with no pixel allocation. For a 200x100
         * image and a 90px width, the ratio is 2 and the height is 45. When decoding fails,
         * outWidth and outHeight are -1, the ratio is 1, and the height equals the width.
         */
        private int getIconHeight(String iconPath) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            if (iconPath.startsWith("/data") || iconPath.startsWith("/storage")) {
                BitmapFactory.decodeFile(iconPath, options);
            } else {
                if (iconPath.startsWith(File.separator)) {
                    iconPath = iconPath.substring(File.separator.length());
                }
                try (InputStream inputStream = mWeakRef.get().getAssets().open(iconPath)) {
                    BitmapFactory.decodeStream(inputStream, null, options);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            float ratio = (float) options.outWidth / options.outHeight;
            return (int) (mIconWidth / ratio);
        }
    }

    private static class ThirdPartyLoginViewHolder extends RecyclerView.ViewHolder {
        private final MaskableImageView mIv3rdPartyLogin;

        public ThirdPartyLoginViewHolder(@NonNull View itemView) {
            super(itemView);
            mIv3rdPartyLogin = itemView.findViewById(R.id.btn_3rd_party_login);
        }
    }

    /**
     * One entry of the style's buttons.list. Only iconPath and __cb__Obj are read when the row is
     * bound.
     */
    private static class ThirdPartyLoginInfo {
        private int iconWidth;
        private String iconPath;
        private String onclick;
        private JSONObject __cb__Obj;

        public int getIconWidth() {
            return iconWidth;
        }

        public void setIconWidth(int iconWidth) {
            this.iconWidth = iconWidth;
        }

        public String getIconPath() {
            return iconPath;
        }

        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }

        public String getOnclick() {
            return onclick;
        }

        public void setOnclick(String onclick) {
            this.onclick = onclick;
        }

        public JSONObject get__cb__Obj() {
            return __cb__Obj;
        }

        public void set__cb__Obj(JSONObject __cb__Obj) {
            this.__cb__Obj = __cb__Obj;
        }
    }

    /**
     * One custom privacy term. initData only creates it with a non-empty title and url.
     */
    private static class PrivacyItemInfo {
        private String url;
        private String title;


        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

}
