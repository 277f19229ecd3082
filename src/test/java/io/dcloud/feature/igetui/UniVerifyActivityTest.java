/*
 * Drives UniVerifyActivity under Robolectric and checks what the page shows, where its links lead
 * and which local broadcasts it sends. Each test opens the page through open with a fullScreen
 * flag and a style JSON, then finds views by id and clicks them; a receiver registered before each
 * test records every intent with one of the five page actions, and actions() runs the main looper
 * before reading them. GYManager's pre-login result supplies the number and carrier terms and
 * decides whether a login succeeds; restore puts it and BaseInfo.isImmersive back, since both are
 * static and outlive a test.
 */
package io.dcloud.feature.igetui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.g.gysdk.GYManager;
import com.g.gysdk.GyPreloginResult;

import io.dcloud.WebviewActivity;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DensityUtils;
import io.dcloud.common.util.RuningAcitvityUtil;
import io.dcloud.feature.oauth.univerify.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UniVerifyActivityTest {
    /**
     * Two complete custom terms, A and B; with the carrier's own terms they are expected to give
     * three links and the text "、A和B".
     */
    private static final String TWO_TERMS = "{\"privacyTerms\":{\"privacyItems\":["
            + "{\"title\":\"A\",\"url\":\"https://example.com/a\"},{\"title\":\"B\",\"url\":\"https://example.com/b\"}]}}";
    /**
     * Two third-party buttons 40px wide; only the first has a __cb__ id, "wx", so only a tap on it
     * is expected to broadcast.
     */
    private static final String THIRD_PARTY = "{\"buttons\":{\"iconWidth\":\"40px\",\"list\":["
            + "{\"iconPath\":\"wide.png\",\"__cb__\":{\"id\":\"wx\"}},{\"iconPath\":\"/square.png\"}]}}";

    /**
     * A new list for each test, since JUnit makes a new instance per test method; the receiver
     * appends in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Read when the test object is built, before any test changes it, so restore can give
     * GYManager's shared singleton back the result it held.
     */
    private final GyPreloginResult preLoginResult = GYManager.getInstance().getPreLoginResult();
    private ActivityController<UniVerifyActivity> controller;
    private UniVerifyActivity activity;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"login_result", "user_cancelled", "other_login_click", "3rd_party_login_click", "login_page_closed"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void restore() {
        BaseInfo.isImmersive = false;
        GYManager.getInstance().setPreLoginResult(preLoginResult);
    }

    /**
     * setup().visible() runs create, start, resume and a layout pass before any view is read; a
     * later call in the same test replaces controller and activity, so view() then reads the
     * newest page.
     */
    private void open(boolean fullScreen, String style) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UniVerifyActivity.class)
                .putExtra("fullScreen", fullScreen).putExtra("uni_verify_style", style);
        controller = Robolectric.buildActivity(UniVerifyActivity.class, intent).setup().visible();
        activity = controller.get();
    }

    /**
     * Generic so a caller assigns straight to the view type it expects; a view of another type
     * throws ClassCastException at that assignment.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private List<String> actions() {
        // Local broadcasts are posted to the main looper rather than delivered inside
        // sendBroadcast, so without this idle the list would still be empty; the result keeps
        // arrival order, so List.of comparisons also check order.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Same rounding as the page uses; style sizes written in px are expected at this value, so
     * "80px" is compared with px(80), e.g. 240 at density 3.
     */
    private int px(float dp) {
        return DensityUtils.dp2px(activity, dp);
    }

    private String terms() {
        return ((TextView) view(R.id.tv_privacy_protocol)).getText().toString();
    }

    @Test
    public void fullScreenPageAppliesTheStyle() {
        open(true, "{\"backgroundColor\":\"#FF112233\",\"icon\":{\"path\":\"square.png\",\"width\":\"80px\"},"
                + "\"phoneNum\":{\"color\":\"#FF00FF00\",\"fontSize\":\"20px\"},"
                + "\"authButton\":{\"title\":\"Go\",\"textColor\":\"#FF000000\",\"width\":\"200px\"},"
                + "\"otherLoginButton\":{\"visible\":false},"
                + "\"privacyTerms\":{\"defaultCheckBoxState\":false,\"checkBoxSize\":\"20px\",\"prefix\":\"P\",\"suffix\":\"S\"}}");
        assertNull(activity.getSupportActionBar());
        assertEquals(0xFF112233, ((ColorDrawable) view(R.id.rl_page).getBackground()).getColor());
        assertEquals(px(80), view(R.id.iv_logo).getLayoutParams().width);
        assertNotNull(((ImageView) view(R.id.iv_close)).getDrawable());
        TextView number = view(R.id.tv_phone_number);
        // The masked number is expected to equal the one in GYManager's pre-login result.
        assertEquals("138****0000", number.getText().toString());
        assertEquals(0xFF00FF00, number.getCurrentTextColor());
        // getTextSize is a float, so a half-pixel tolerance covers rounding.
        assertEquals(px(20), number.getTextSize(), 0.5f);
        Button login = view(R.id.btn_login);
        assertEquals("Go", login.getText().toString());
        assertEquals(Color.BLACK, login.getCurrentTextColor());
        assertEquals(px(200), login.getLayoutParams().width);
        assertEquals(View.GONE, view(R.id.tv_other_login).getVisibility());
        assertFalse(((CheckBox) view(R.id.cb_privacy_protocol)).isChecked());
        assertEquals(px(20), view(R.id.cb_privacy_protocol).getLayoutParams().width);
        // With prefix P, suffix S and no custom items, the text is prefix, the carrier's terms
        // name and suffix, nothing between.
        assertEquals("P《运营商认证服务条款》S", terms());
    }

    /**
     * Without fullScreen the window is expected to float at the bottom, full width and only as
     * tall as its content.
     */
    @Test
    public void floatingPageIsABottomSheetWithTopCornersRounded() {
        open(false, TWO_TERMS);
        assertTrue(activity.getWindow().isFloating());
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        assertEquals(Gravity.BOTTOM, window.gravity);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.width);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, window.height);
        float r = px(10);
        float[] radii = ((GradientDrawable) view(R.id.rl_page).getBackground()).getCornerRadii();
        // getCornerRadii lists x and y for top-left, top-right, bottom-right, bottom-left, so four
        // r values then four zeros means only the top corners are rounded; Arrays.toString
        // compares values, which assertEquals on two float arrays would not.
        assertEquals(Arrays.toString(new float[]{r, r, r, r, 0, 0, 0, 0}), Arrays.toString(radii));
        assertTrue(terms().contains("、A和B"));
    }

    /**
     * The default style leaves the terms box ticked, so one tap logs in; after success the spinner
     * stays animated and the button stays disabled.
     */
    @Test
    public void loginWithTermsCheckedSendsTheResult() {
        open(true, null);
        Button login = view(R.id.btn_login);
        login.performClick();
        View spinner = view(R.id.iv_loading);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertNotNull(spinner.getAnimation());
        assertFalse(login.isEnabled());
        assertEquals(List.of("login_result"), actions());
        // The GYResponse travels as a Serializable extra under "gy_response"; its toString shows
        // the success flag.
        assertTrue(broadcasts.get(0).getSerializableExtra("gy_response").toString().contains("success=true"));
    }

    /**
     * With the box unticked and isCenterHint set, the tap must stop at a centred toast: no
     * spinner, no broadcast, only an error log.
     */
    @Test
    public void loginWithTermsUncheckedOnlyShowsACentredToast() {
        open(true, "{\"privacyTerms\":{\"defaultCheckBoxState\":false,\"isCenterHint\":true}}");
        view(R.id.btn_login).performClick();
        assertEquals("请先阅读并同意服务条款", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        assertEquals(View.GONE, view(R.id.iv_loading).getVisibility());
        assertTrue(actions().isEmpty());
        // GYManager.eAccountLogin hands a RuntimeException from the page's login click listener to
        // the UI error listener, and the page is expected to log what it gets under
        // "oauth-univerify".
        assertEquals("ui error -> please confirm scheme", ShadowLog.getLogsForTag("oauth-univerify").get(0).msg);
    }

    @Test
    public void failedLoginHidesTheSpinnerAgain() {
        open(true, null);
        // Cleared after open, so the number is already shown but the tap ends in onFailed; restore
        // puts the result back.
        GYManager.getInstance().setPreLoginResult(null);
        view(R.id.btn_login).performClick();
        assertEquals(List.of("login_result"), actions());
        assertTrue(broadcasts.get(0).getSerializableExtra("gy_response").toString().contains("success=false"));
        // After a failure the spinner is hidden and the button enabled again, so the user can
        // retry.
        assertEquals(View.GONE, view(R.id.iv_loading).getVisibility());
        assertTrue(view(R.id.btn_login).isEnabled());
    }

    /**
     * performClick does not check enabled, so the second tap reaches the listener even on the
     * disabled button; the running animation must stay the same object.
     */
    @Test
    public void secondTapKeepsTheOneSpinner() {
        open(true, null);
        view(R.id.btn_login).performClick();
        Object spin = view(R.id.iv_loading).getAnimation();
        view(R.id.btn_login).performClick();
        assertSame(spin, view(R.id.iv_loading).getAnimation());
    }

    /**
     * Closing finishes the page; the lifecycle is then driven to destroy, after which the cancel
     * and closed notices are expected in that order.
     */
    @Test
    public void closeCancelsAndClosesThePage() {
        open(true, null);
        view(R.id.iv_close).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(List.of("user_cancelled", "login_page_closed"), actions());
    }

    @Test
    public void otherLoginReportsAndClosesThePage() {
        open(false, null);
        view(R.id.tv_other_login).performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        assertEquals(List.of("other_login_click", "login_page_closed"), actions());
    }

    @Test
    public void termsLinksOpenTheirPages() {
        open(true, TWO_TERMS);
        Spanned text = (Spanned) ((TextView) view(R.id.tv_privacy_protocol)).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // One link for the carrier's terms plus one per custom item, in text order, so links[2] is
        // B.
        assertEquals(3, links.length);
        links[2].onClick(view(R.id.tv_privacy_protocol));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, started).setup().get();
        // WebviewActivity makes its WebView the content view, so it is the first child of
        // android.R.id.content.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/b", shadowOf(webView).getLastLoadedUrl());
        links[0].onClick(view(R.id.tv_privacy_protocol));
        // The carrier's link puts GYManager's terms URL in the intent data, which WebviewActivity
        // falls back to when there is no "url" extra.
        assertEquals("https://example.com/terms.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void thirdPartyButtonsShowAndReportTheirId() {
        open(true, THIRD_PARTY);
        RecyclerView row = view(R.id.rv_3rd_party_login);
        assertEquals(2, row.getChildCount());
        View wide = row.getChildAt(0).findViewById(R.id.btn_3rd_party_login);
        // Both icons take iconWidth; the first is expected half as tall as wide, the second
        // square.
        assertEquals(px(40), wide.getLayoutParams().width);
        assertEquals(px(40) / 2, wide.getLayoutParams().height);
        assertEquals(px(40), row.getChildAt(1).findViewById(R.id.btn_3rd_party_login).getLayoutParams().height);
        wide.performClick();
        row.getChildAt(1).findViewById(R.id.btn_3rd_party_login).performClick();
        assertEquals(List.of("3rd_party_login_click"), actions());
        // The id from __cb__ is sent under an extra named like the action itself.
        assertEquals("wx", broadcasts.get(0).getStringExtra("3rd_party_login_click"));
    }

    @Test
    public void thirdPartyButtonsAreSpacedEvenlyAlsoAfterANewIntent() {
        open(true, THIRD_PARTY);
        // Two icons leave three equal gaps: a 1080-pixel screen with 120-pixel icons gives (1080 −
        // 240) / 3 = 280 as each icon's left inset.
        int gap = (activity.getResources().getDisplayMetrics().widthPixels - 2 * px(40)) / 3;
        RecyclerView row = view(R.id.rv_3rd_party_login);
        // The page's own intent restyles it with the same two buttons; idle runs the posted layout
        // pass before the insets are read.
        controller.newIntent(activity.getIntent());
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Each left inset must still be one gap after the new intent, not the sum of two.
            assertEquals(gap, row.getLayoutManager().getLeftDecorationWidth(row.getChildAt(i)));
        }
        assertEquals(2, row.getChildCount());
    }

    /**
     * The getter is expected to follow the checkbox at once: ticked by default, false after
     * unticking.
     */
    @Test
    public void privacyTermsCheckStateFollowsTheCheckbox() {
        open(true, null);
        assertTrue(activity.getPrivacyTermsCheckState());
        ((CheckBox) view(R.id.cb_privacy_protocol)).setChecked(false);
        assertFalse(activity.getPrivacyTermsCheckState());
    }

    /**
     * The page is expected to restyle itself from a new intent's extras and keep its login button
     * working.
     */
    @Test
    public void newIntentRestylesAndLogsInAgain() {
        open(true, null);
        controller.newIntent(new Intent().putExtra("fullScreen", true).putExtra("uni_verify_style", "{\"authButton\":{\"title\":\"Again\"}}"));
        Button login = view(R.id.btn_login);
        assertEquals("Again", login.getText().toString());
        login.performClick();
        assertEquals(List.of("login_result"), actions());
    }

    /**
     * The page is expected to be in RuningAcitvityUtil under its class name while resumed and gone
     * after pause.
     */
    @Test
    public void pageIsRegisteredWhileResumed() {
        open(true, null);
        assertSame(activity, RuningAcitvityUtil.getRuningActivity(UniVerifyActivity.class.getName()));
        controller.pause();
        assertNull(RuningAcitvityUtil.getRuningActivity(UniVerifyActivity.class.getName()));
    }

    /**
     * With BaseInfo.isImmersive the status bar is expected to take the background colour and the
     * layout to extend under it.
     */
    @Test
    public void immersivePageTintsTheStatusBar() {
        BaseInfo.isImmersive = true;
        open(true, "{\"backgroundColor\":\"#FF112233\"}");
        assertEquals(0xFF112233, activity.getWindow().getStatusBarColor());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
    }

    /**
     * Alpha 00 is the case PdrUtil.checkStatusbarColor rejects; the status bar is then expected to
     * stay transparent.
     */
    @Test
    public void transparentBackgroundLeavesTheStatusBarAlone() {
        BaseInfo.isImmersive = true;
        open(true, "{\"backgroundColor\":\"#00112233\"}");
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
    }

    /**
     * Checks the texts, colours and sizes used when the style gives none, and how bad colour
     * strings fall back; open is called four times, view() reading the newest page.
     */
    @Test
    public void styleDefaultsAndColourFallbacks() {
        open(true, null);
        assertEquals("本机号码一键登录", ((Button) view(R.id.btn_login)).getText().toString());
        assertEquals("其他登录方式", ((Button) view(R.id.tv_other_login)).getText().toString());
        assertEquals(0xFF202020, ((TextView) view(R.id.tv_phone_number)).getCurrentTextColor());
        assertEquals(px(60), view(R.id.iv_logo).getLayoutParams().height);
        assertNotNull(((ImageView) view(R.id.iv_logo)).getDrawable());
        assertEquals("我已阅读并同意《运营商认证服务条款》并使用本机号码登录", terms());
        open(true, "{\"phoneNum\":{\"color\":\"\"},\"slogan\":{\"color\":\"bogus\"}}");
        // An empty colour string is expected to give 0, unlike an unparsable one, which keeps the
        // slogan's default 0xFFBBBBBB.
        assertEquals(0, ((TextView) view(R.id.tv_phone_number)).getCurrentTextColor());
        assertEquals(0xFFBBBBBB, ((TextView) view(R.id.tv_slogan)).getCurrentTextColor());
        // A bad colour for the other-login button is expected to leave the terms text as it is by
        // default.
        open(true, "{\"otherLoginButton\":{\"normalColor\":\"bogus\"}}");
        assertEquals("我已阅读并同意《运营商认证服务条款》并使用本机号码登录", terms());
        open(true, "{\"backgroundImage\":\"square.png\"}");
        assertNotNull(((ImageView) view(R.id.iv_background)).getDrawable());
        assertEquals(View.VISIBLE, view(R.id.iv_background).getVisibility());
    }

    /**
     * Items lacking a title or url are dropped, one item is joined with "和", two with "、" and "和",
     * and a list of three is expected to show none of them.
     */
    @Test
    public void termsTextJoinsZeroToTwoCustomItemsAndDropsIncompleteOnes() {
        String a = "{\"title\":\"A\",\"url\":\"u\"}";
        String b = "{\"title\":\"B\",\"url\":\"u\"}";
        String[] lists = {"", a, a + "," + b, a + "," + b + "," + a, a + ",{\"title\":\"B\"},{\"url\":\"u\"}"};
        String[] expected = {"P《运营商认证服务条款》S", "P《运营商认证服务条款》和AS", "P《运营商认证服务条款》、A和BS",
                "P《运营商认证服务条款》S", "P《运营商认证服务条款》和AS"};
        for (int i = 0; i < lists.length; i++) {
            open(true, "{\"privacyTerms\":{\"prefix\":\"P\",\"suffix\":\"S\",\"privacyItems\":[" + lists[i] + "]}}");
            assertEquals(expected[i], terms());
        }
    }
}
