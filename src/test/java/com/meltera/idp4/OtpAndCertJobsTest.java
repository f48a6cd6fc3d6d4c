package com.meltera.idp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meltera.idp4.activity.login.AccountActivity;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.activity.otp.ManualInputNetAppActivity;
import com.meltera.idp4.fragments.IDPAppAuthenticationFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.IdentityServer;
import unnamed.IdpAppManager;

/** The OTP page's lists: identity apps and network apps. */
public class OtpAndCertJobsTest extends JobTest {
    // Identity apps: the sync started at login stores alice's identity apps; the OTP page shows the codes the
    // server computes under a running progress bar; a long press deletes one on the server; a new
    // app's QR scanned from the menu adds it, and it stays once the page's sync has answered.
    @Test
    public void identityApps() {
        Phone.bind(null);
        AccountActivity login = Phone.openLogin();
        Phone.type(login, R.id.login_et_account, "alice");
        Phone.type(login, R.id.login_et_password, "Alice123");
        Phone.click(login, R.id.tv_account_psw_login);
        // The home screen is not built yet, so no OTP page: only the login-time sync can store them.
        Phone.waitFor("apps stored at login", () -> IdpAppManager.getInstance(login).getIdpApps().size() == 2);
        ActivityController<IDPMainActivity> main = Phone.home(Phone.next(login, IDPMainActivity.class));
        IDPMainActivity home = main.get();
        Phone.click(home, R.id.rb_otp);
        RecyclerView list = rows(home, 2);
        assertTrue(IdentityServer.otpMatches("GEZDGNBVGY3TQOJQ", code(list, "OA")));
        assertTrue(IdentityServer.otpMatches("MZXW6YTBOI======", code(list, "CRM")));
        Phone.waitFor("progress", () -> ((ProgressBar) row(shown(home), "OA").findViewById(R.id.pb_otp_app)).getProgress() > 0);
        row(shown(home), "CRM").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_scan_certificate_dialog).performClick();
        Phone.waitFor("deleted", () -> str(R.string.delete_idp_app_success).equals(Phone.toast()));
        assertEquals("OA;", text(rows(home, 1)));

        JsonObject hr = new JsonParser().parse(Phone.admin("idpAppQr?account=alice&applicationId=hr&applicationName=HR")).getAsJsonObject();
        shadowOf(home).clickMenuItem(R.id.action_add_app);
        // The scanner covers the home screen; back on it, the page resumes and syncs.
        main.pause().stop();
        main.restart();
        Phone.scanInto(home, hr.get("content").getAsString(), () -> str(R.string.add_success).equals(Phone.toast()));
        main.resume();
        Phone.waitFor("sync answered", () -> ((ViewGroup) IDPAppAuthenticationFragment.instance.getView()).getChildAt(1).getVisibility() == View.GONE);
        list = rows(home, 2);
        assertEquals("OA;HR;", text(list));
        assertTrue(IdentityServer.otpMatches(hr.get("secret").getAsString(), code(list, "HR")));
    }

    // Network apps: the stored one with its code, one added by an otpauth QR, the manual
    // form's empty-name check, one added by hand, and a delete by long press.
    @Test
    public void networkApps() {
        IDPMainActivity home = networkPage();
        assertTrue(IdentityServer.otpMatches("NBSWY3DPO5XXE3DE", code(rows(home, 1), "Mail")));
        shadowOf(home).clickMenuItem(R.id.action_add_app);
        Phone.scanInto(home, "otpauth://totp/Acme:alice@acme.example?secret=JBSWY3DPEHPK3PXP&issuer=Acme",
                () -> IdpAppManager.getInstance(home).getApps().size() == 2);
        assertTrue(IdentityServer.otpMatches("JBSWY3DPEHPK3PXP", code(rows(home, 2), "Acme")));

        Phone.click(home, R.id.btn_otp_manual_add);
        ManualInputNetAppActivity form = Robolectric.buildActivity(ManualInputNetAppActivity.class,
                Phone.next(home, ManualInputNetAppActivity.class)).setup().get();
        Phone.click(form, R.id.btn_post_net_app);
        assertEquals(str(R.string.web_name_is_empty), Phone.toast());
        Phone.type(form, R.id.et_web_name_net_app, "Git");
        Phone.type(form, R.id.et_username_net_app, "alice");
        Phone.type(form, R.id.et_secret_net_app, "KRSXG5CTMVRXEZLU");
        Phone.click(form, R.id.btn_post_net_app);
        Phone.waitFor("added", form::isFinishing);
        assertTrue(IdentityServer.otpMatches("KRSXG5CTMVRXEZLU", code(rows(home, 3), "Git")));

        row(shown(home), "Mail").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_scan_certificate_dialog).performClick();
        Phone.waitFor("deleted", () -> str(R.string.del_success).equals(Phone.toast()));
        assertFalse(text(rows(home, 2)).contains("Mail"));
    }

    // Identity apps while alice's tokens expire: each delete and each pull-to-refresh sync refreshes the token
    // and goes through, the second time as the first.
    @Test
    public void identityAppsWhileTokensExpire() {
        IDPMainActivity home = Phone.signIn("alice", "Alice123");
        Phone.click(home, R.id.rb_otp);
        rows(home, 2);
        IdpAppManager store = IdpAppManager.getInstance(home);
        for (String app : new String[] {"CRM", "OA"}) {
            int before = store.getIdpApps().size();
            Phone.admin("expireTokens?account=alice");
            row(shown(home), app).performLongClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_scan_certificate_dialog).performClick();
            Phone.waitFor(app + " deleted", () -> store.getIdpApps().size() == before - 1);
        }
        for (String app : new String[] {"HR", "ERP"}) {
            int before = store.getIdpApps().size();
            Phone.admin("idpAppQr?account=alice&applicationId=" + app.toLowerCase() + "&applicationName=" + app);
            Phone.admin("expireTokens?account=alice");
            pull(home);
            Phone.waitFor(app + " synced", () -> store.getIdpApps().size() == before + 1);
        }
    }

    // Network apps while alice's tokens expire: each pull-to-refresh and each delete refreshes the token and
    // goes through, the second time as the first.
    @Test
    public void networkAppsWhileTokensExpire() {
        IDPMainActivity home = networkPage();
        rows(home, 1);
        shadowOf(home).clickMenuItem(R.id.action_add_app);
        Phone.scanInto(home, "otpauth://totp/Acme:alice@acme.example?secret=JBSWY3DPEHPK3PXP&issuer=Acme",
                () -> IdpAppManager.getInstance(home).getApps().size() == 2);
        View loading = ((ViewGroup) ((ViewGroup) home.findViewById(R.id.fl_otp_apps)).getChildAt(0)).getChildAt(1);
        for (int i = 0; i < 2; i++) {
            Phone.admin("expireTokens?account=alice");
            pull(home);
            Phone.waitFor("fetched", () -> loading.getVisibility() == View.GONE);
            assertEquals("Mail;Acme;", text(rows(home, 2)));
        }
        for (String app : new String[] {"Mail", "Acme"}) {
            int before = IdpAppManager.getInstance(home).getApps().size();
            Phone.admin("expireTokens?account=alice");
            row(shown(home), app).performLongClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_scan_certificate_dialog).performClick();
            Phone.waitFor(app + " deleted", () -> IdpAppManager.getInstance(home).getApps().size() == before - 1);
        }
    }

    // A pull on the shown page: its swipe-refresh layout tells the listener the page gave it.
    private static void pull(IDPMainActivity home) {
        SwipeRefreshLayout swipe = home.findViewById(R.id.fl_otp_apps).findViewById(R.id.idp_app_no_apps_swr);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    // While alice's tokens expire: network apps added by QR, then by hand; every 401 refreshes
    // the token and sends the app again, the second time as the first.
    @Test
    public void networkAppsAddedAfterTokenExpiry() {
        IDPMainActivity home = networkPage();
        rows(home, 1);
        String[] secrets = {"JBSWY3DPEHPK3PXP", "KRSXG5CTMVRXEZLU", "GEZDGNBVGY3TQOJQ", "ONSWG4TFORQWY3DP"};
        for (int i = 0; i < 4; i++) {
            String secret = secrets[i];
            java.util.function.BooleanSupplier stored = () -> IdpAppManager.getInstance(home).getApps().stream().anyMatch(app -> secret.equals(app.getSecret()));
            Phone.admin("expireTokens?account=alice");
            if (i < 2) {
                shadowOf(home).clickMenuItem(R.id.action_add_app);
                Phone.scanInto(home, "otpauth://totp/Acme:user" + i + "?secret=" + secret + "&issuer=Acme", stored);
                continue;
            }
            Phone.click(home, R.id.btn_otp_manual_add);
            ManualInputNetAppActivity form = Robolectric.buildActivity(ManualInputNetAppActivity.class,
                    Phone.next(home, ManualInputNetAppActivity.class)).setup().get();
            Phone.type(form, R.id.et_web_name_net_app, "Web" + i);
            Phone.type(form, R.id.et_username_net_app, "alice");
            Phone.type(form, R.id.et_secret_net_app, secret);
            Phone.click(form, R.id.btn_post_net_app);
            Phone.waitFor("added by hand", () -> form.isFinishing() && stored.getAsBoolean());
        }
    }

    // Alice signed in, on the OTP tab's network-apps page.
    private static IDPMainActivity networkPage() {
        IDPMainActivity home = Phone.signIn("alice", "Alice123");
        Phone.click(home, R.id.rb_otp);
        Phone.waitFor("OTP page", () -> home.findViewById(R.id.btn_otp_network_apps) != null);
        Phone.click(home, R.id.btn_otp_network_apps);
        return home;
    }

    private static String str(int id) {
        return Phone.app().getString(id);
    }

    // The shown OTP list, laid out as the screen draws it.
    private static RecyclerView shown(IDPMainActivity home) {
        View page = home.findViewById(R.id.fl_otp_apps);
        RecyclerView list = page == null ? null : page.findViewById(R.id.rcl_idp_apps);
        if (list != null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
        }
        return list;
    }

    // The shown list once it has n rows (rows fading out of a change or delete not counted).
    private static RecyclerView rows(IDPMainActivity home, int n) {
        Phone.waitFor(n + " rows", () -> shown(home) != null && shown(home).isShown() && shown(home).getLayoutManager() != null
                && shown(home).getLayoutManager().getChildCount() == n);
        return shown(home);
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getLayoutManager().getChildCount(); i++) {
            View row = list.getLayoutManager().getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_otp_app_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + text(list));
    }

    private static String code(RecyclerView list, String name) {
        return ((TextView) row(list, name).findViewById(R.id.tv_otp_app_code)).getText().toString().replace(" ", "");
    }

    private static String text(RecyclerView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getLayoutManager().getChildCount(); i++) {
            names.append(((TextView) list.getLayoutManager().getChildAt(i).findViewById(R.id.tv_otp_app_name)).getText()).append(';');
        }
        return names.toString();
    }
}
