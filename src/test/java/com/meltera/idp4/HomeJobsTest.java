/*
 * Drives the home screen one job per test, each after a full bind-and-password sign-in done by the
 * private signIn helper. Each next screen is opened by taking the next started intent of its class
 * from the previous screen and building it with Robolectric. Menu items are clicked through the
 * activity's shadow. Admin calls to the IdentityServer create web-login QR codes and report their
 * status as JSON. Scans go through the scan menu item and Phone.scanInto, which waits on a given
 * condition. The set-up here replaces JobTest's so animations are off before any screen exists,
 * while the inherited stop still ends each test.
 */
package com.meltera.idp4;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.*;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meltera.idp4.activity.BindDeviceActivity;
import com.meltera.idp4.activity.login.*;
import com.meltera.idp4.activity.main.*;
import com.meltera.idp4.activity.otp.AboutOtpActivity;
import com.meltera.idp4.activity.set.SecurityCenterActivity;
import com.meltera.idp4.activity.wifi.*;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.service.PushMessageHandleService;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import cn.jpush.android.api.JPushInterface;
import stubs.server.IdentityServer;
import unnamed.AccountUtil;

/** The home screen's jobs, each from sign-in. */
public class HomeJobsTest extends JobTest {
    @Override
    @Before
    public void server() {
        // Animations off, as the OTP list's 100 ms ticks would restart its row animations for ever.
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ReflectionHelpers.ClassParameter.from(float.class, 0f));
        // The animator scale is static and set first, so every screen built later in the test
        // already runs with animations off.
        Phone.startServer();
    }

    @Test
    public void homeTabsTitleMenuDrawerAndShare() {
        IDPMainActivity home = signIn();
        Menu menu = ((Toolbar) home.findViewById(R.id.base_toolbar)).getMenu();
        // The toolbar menu may be filled after setup returns, so items are read only once the scan
        // item exists.
        Phone.waitFor("the menu", () -> menu.findItem(R.id.action_scan) != null);
        assertEquals("Acme", text(home, R.id.tv_header_main));
        assertTrue(menu.findItem(R.id.action_scan).isVisible());
        Phone.click(home, R.id.rb_otp);
        // viewPager is a static field of IDPMainActivity, and the OTP radio button moves it to
        // page 1.
        assertEquals(1, IDPMainActivity.viewPager.getCurrentItem());
        assertTrue(((RadioButton) home.findViewById(R.id.rb_otp)).isChecked());
        assertEquals(home.getString(R.string.idp_main_activity_otp), text(home, R.id.tv_header_main));
        assertFalse(menu.findItem(R.id.action_search).isVisible());
        // Setting the page directly must also check the matching radio button and change the
        // header, so the link between tabs and pager holds both ways.
        IDPMainActivity.viewPager.setCurrentItem(2);
        assertTrue(((RadioButton) home.findViewById(R.id.rb_setting)).isChecked());
        assertEquals(home.getString(R.string.my_setting), text(home, R.id.tv_header_main));
        assertFalse(menu.findItem(R.id.action_about).isVisible());
        // the drawer header: user name, company logo (150 px) loaded over its placeholder
        assertEquals(IDPUser.getIDPUser(home).fullName, text(home, R.id.me_tv_phone));
        assertEquals(150, ((BitmapDrawable) ((ImageView) home.findViewById(R.id.setting_iv_profile)).getDrawable()).getBitmap().getWidth());
        Phone.click(home, R.id.me_btn_share);
        // Share starts a chooser, and the ACTION_SEND intent it offers travels inside
        // EXTRA_INTENT.
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void appListSwitchesGridAndListAndSearches() {
        IDPMainActivity home = signIn();
        Phone.waitFor("the app page", () -> home.findViewById(R.id.rcl_company_apps) != null);
        RecyclerView apps = home.findViewById(R.id.rcl_company_apps);
        // The adapter appears only once the app list arrives, so the wait covers both the adapter
        // and its two apps before the layout is checked.
        Phone.waitFor("company apps", () -> apps.getAdapter() != null && apps.getAdapter().getItemCount() == 2);
        assertTrue(apps.getLayoutManager() instanceof GridLayoutManager);
        // On this page the about item switches the grid layout to a list.
        shadowOf(home).clickMenuItem(R.id.action_about);
        assertFalse(apps.getLayoutManager() instanceof GridLayoutManager);
        shadowOf(home).clickMenuItem(R.id.action_search);
        SearchActivityNewActivity search = open(home, SearchActivityNewActivity.class);
        ListView found = search.findViewById(R.id.lv_search_apps);
        Phone.waitFor("apps to search", () -> found.getCount() == 2);
        // Each typed text refilters the same list: here 2 apps become 1, and a text matching none
        // shows the empty view instead.
        Phone.type(search, R.id.et_search_app, "WIK");
        assertEquals(1, found.getCount());
        Phone.type(search, R.id.et_search_app, "nothing like it");
        assertEquals(View.VISIBLE, search.findViewById(R.id.tv_search_empty).getVisibility());
    }

    @Test
    public void scanWebLoginConfirmsWithServer() {
        IDPMainActivity home = signIn();
        // The admin reply carries the text to scan in content and the login's id in state, which
        // webLogin uses to read the server's status.
        JsonObject qr = admin("webLoginQr?kind=scan&name=OA", null);
        scan(home, qr.get("content").getAsString(), () -> Phone.next(home, ScanLoginActivity.class) != null);
        // Scanning alone moves the login to SCANNED; only the confirm button makes it CONFIRMED.
        assertEquals("SCANNED", webLogin(qr));
        ScanLoginActivity confirm = open(home, ScanLoginActivity.class);
        Phone.click(confirm, R.id.btn_scan_login_confirm);
        Phone.waitFor("confirmed", confirm::isFinishing);
        assertEquals("CONFIRMED", webLogin(qr));
        // a QR of no known kind
        scan(home, "hello", () -> home.getString(R.string.qr_error).equals(Phone.toast()));
    }

    @Test
    public void scanCodesGoToQRCodeHandlerAndNeedLogin() {
        IDPMainActivity home = signIn();
        JsonObject twoFactor = admin("webLoginQr?kind=twoFactor", null);
        // For the two-factor kind the camera reads a link: the QR content is posted to the qrData
        // call, and the url from its reply is what gets scanned.
        String link = admin("qrData", twoFactor.get("content").getAsString()).get("url").getAsString();
        scan(home, link, () -> "CONFIRMED".equals(webLogin(twoFactor)));
        JsonObject oneTime = admin("webLoginQr?kind=oneTime", null);
        scan(home, oneTime.get("content").getAsString(), () -> "CONFIRMED".equals(webLogin(oneTime)));
        // The one-time login ends with the login_success toast once the server has confirmed it.
        Phone.waitFor("toast", () -> home.getString(R.string.login_success).equals(Phone.toast()));
        // signed out (settings page), the scan asks to log in first
        IDPMainActivity.viewPager.setCurrentItem(2);
        // The logout button is on the settings page, so the pager is moved to page 2 before
        // clicking it.
        Phone.click(home, R.id.tv_setting_logout);
        Phone.next(home, AccountActivity.class);
        shadowOf(home).clickMenuItem(R.id.action_scan);
        // Signed out, the scan item starts no activity and only shows the login_before_option
        // toast.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.login_before_option), Phone.toast());
    }

    @Test
    public void otpHelpShowsItsPanels() {
        IDPMainActivity home = signIn();
        Phone.click(home, R.id.rb_otp);
        Phone.click(home, R.id.tv_about_this_scl);
        AboutOtpActivity about = open(home, AboutOtpActivity.class);
        // Each help link selects its own panels: the OTP page's link shows the app panel, and the
        // empty network-apps list's link shows the network panel and hides the auth one.
        assertEquals(View.VISIBLE, about.findViewById(R.id.layout_idp_app).getVisibility());
        Phone.click(about, R.id.close_but);
        assertTrue(about.isFinishing());
        Phone.click(home, R.id.btn_otp_network_apps);
        Phone.click(home, R.id.tv_about_this_ll_null);
        about = open(home, AboutOtpActivity.class);
        assertEquals(View.VISIBLE, about.findViewById(R.id.layout_net_app).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.layout_idp_auth).getVisibility());
    }

    @Test
    public void noticeIconAndNoticeList() {
        IDPMainActivity home = signIn();
        ImageView icon = home.findViewById(R.id.img_notice_toolbar_left);
        // The push starts the handling service, but Robolectric only records started services, so
        // the test takes that intent and runs the service by hand with flags 0 and start id 1.
        assertTrue(JPushInterface.deliverMessage(home, "{\"type\":\"NOTICE\",\"message\":\"Maintenance\"}"));
        Intent push = shadowOf(Phone.app()).getNextStartedService();
        Robolectric.buildService(PushMessageHandleService.class, push).create().startCommand(0, 1);
        // After the notice the toolbar icon is the drawable with the unread mark, and opening the
        // notice list sets it back to the plain one.
        assertEquals(R.drawable.icon_menu_notice_have1, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Phone.click(home, R.id.img_notice_toolbar_left);
        NoticeListActivity notices = open(home, NoticeListActivity.class);
        assertEquals(R.drawable.icon_menu_notice1, shadowOf(icon.getDrawable()).getCreatedFromResId());
        ListView list = notices.findViewById(R.id.lv_notices);
        // The notice list fills after the screen opens, so its count of 2 is waited for rather
        // than asserted at once.
        Phone.waitFor("notices", () -> list.getCount() == 2);
    }

    @Test
    public void certificateDownloadedNoticeOpensSecurityCenter() {
        IDPMainActivity home = signIn();
        // The update offer may open beside it.
        String notice = home.getString(R.string.cert_down_success);
        // The dialog is found by its hint text rather than taken as the latest one, because a
        // newer dialog may be showing.
        Phone.waitFor("certificate dialog", () -> Phone.dialog(R.id.tv_hint_content, notice) != null);
        Phone.dialog(R.id.tv_hint_content, notice).findViewById(R.id.tv_scan_certificate_dialog).performClick();
        open(home, SecurityCenterActivity.class);
    }

    @Test
    public void wifiLoginLeftOpenContinuesAfterStart() {
        IDPMainActivity home = signIn();
        JsonObject qr = admin("webLoginQr?kind=wifi", null);
        // The wifi QR opens its own confirm screen; confirming marks the login CONFIRMED and moves
        // on to WiFiConnectActivity.
        scan(home, qr.get("content").getAsString(), () -> Phone.next(home, ScanWiFiLoginActivity.class) != null);
        ScanWiFiLoginActivity wifi = open(home, ScanWiFiLoginActivity.class);
        Phone.click(wifi, R.id.btn_wifi_login_confirm);
        Phone.waitFor("wifi login", () -> Phone.next(wifi, WiFiConnectActivity.class) != null);
        assertEquals("CONFIRMED", webLogin(qr));
        // A second home screen, built with no intent, must open WiFiConnectActivity again because
        // the wifi login was left open; the success text there stays hidden.
        IDPMainActivity again = Robolectric.buildActivity(IDPMainActivity.class).setup().get();
        WiFiConnectActivity connect = open(again, WiFiConnectActivity.class);
        assertEquals(View.GONE, connect.findViewById(R.id.tv_wifi_success).getVisibility());
    }

    // Phone.signIn, destroying the finished bind/login screens as Android does (a live
    // BindDeviceActivity takes the certificate's LoginStateEvent(0) and rebinds to its own company).
    private static IDPMainActivity signIn() {
        ActivityController<BindDeviceActivity> bind = Robolectric.buildActivity(BindDeviceActivity.class).setup();
        Phone.click(bind.get(), R.id.first_login_btn_scan);
        // The company QR is scanned into the bind screen, and the wait lasts until an account has
        // been stored.
        Phone.scanInto(bind.get(), IdentityServer.companyQr(null, false), () -> AccountUtil.hasAccount(Phone.app(), false));
        bind.pause().stop().destroy();
        // The login screen is built from the cold-start intent, as the launcher would open it once
        // the phone is bound.
        ActivityController<AccountActivity> login = Robolectric.buildActivity(AccountActivity.class, Phone.coldStart()).setup();
        Phone.type(login.get(), R.id.login_et_account, "alice");
        Phone.type(login.get(), R.id.login_et_password, "Alice123");
        Phone.click(login.get(), R.id.tv_account_psw_login);
        Phone.waitFor("home screen", () -> Phone.next(login.get(), IDPMainActivity.class) != null);
        // The home screen is built from the very intent the login screen started.
        Intent home = Phone.next(login.get(), IDPMainActivity.class);
        // The login screen is destroyed before home is built, just as the bind screen was above.
        login.pause().stop().destroy();
        return Robolectric.buildActivity(IDPMainActivity.class, home).setup().get();
    }

    private static void scan(IDPMainActivity home, String text, BooleanSupplier done) {
        shadowOf(home).clickMenuItem(R.id.action_scan);
        Phone.scanInto(home, text, done);
    }

    private static <T extends Activity> T open(Activity from, Class<T> type) {
        // Takes the previous screen's next started intent for this class and builds that activity
        // through create, start and resume.
        return Robolectric.buildActivity(type, Phone.next(from, type)).setup().get();
    }

    private static String text(Activity screen, int id) {
        // The view must be a TextView, or the cast throws.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String webLogin(JsonObject qr) {
        // state selects the web login on the server, and the reply's status is returned, for
        // example SCANNED or CONFIRMED.
        return admin("webLogin?state=" + qr.get("state").getAsString(), null).get("status").getAsString();
    }

    // A stand-in admin call: GET, or POST of the body.
    private static JsonObject admin(String call, String body) {
        // The reply must be a JSON object; any other JSON makes getAsJsonObject throw
        // IllegalStateException.
        return new JsonParser().parse(Phone.admin(call, body)).getAsJsonObject();
    }
}
