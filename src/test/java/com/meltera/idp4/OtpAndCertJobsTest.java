package com.meltera.idp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.activity.otp.ManualInputNetAppActivity;
import com.meltera.idp4.fragments.IDPAppAuthenticationFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.IdentityServer;
import unnamed.IdpAppManager;

/** Issues 8 and 9: OTP apps (identity and network), SMS-code login, certificate login, VPN. */
@RunWith(RobolectricTestRunner.class)
public class OtpAndCertJobsTest {
    @Before
    public void server() {
        Phone.startServer();
    }

    @After
    public void stop() {
        IdentityServer.stop();
    }

    // J18: the OTP page syncs alice's identity apps and shows the codes the server computes; a long
    // press deletes one on the server; its QR scanned from the menu adds it; pull-to-refresh syncs.
    @Test
    public void identityApps() {
        String crmQr = new com.google.gson.JsonParser().parse(admin("/stub/admin/idpAppQr?account=alice&applicationId=crm"))
                .getAsJsonObject().get("content").getAsString();
        IDPMainActivity home = Phone.signIn("alice", "Alice123");
        Phone.click(home, R.id.rb_otp);
        RecyclerView list = rows(home, 2);
        assertTrue(IdentityServer.otpMatches("GEZDGNBVGY3TQOJQ", code(list, "OA")));
        assertTrue(IdentityServer.otpMatches("MZXW6YTBOI======", code(list, "CRM")));
        assertTrue(((android.widget.ProgressBar) list.getChildAt(0).findViewById(R.id.pb_otp_app)).getProgress() > 0);
        row(list, "CRM").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_scan_certificate_dialog).performClick();
        Phone.waitFor("deleted", () -> str(R.string.delete_idp_app_success).equals(Phone.toast()));
        rows(home, 1);

        shadowOf(home).clickMenuItem(R.id.action_add_app);
        Phone.scanInto(home, crmQr, () -> str(R.string.add_success).equals(Phone.toast()));
        assertEquals(2, IdpAppManager.getInstance(home).getIdpApps().size());
        IDPAppAuthenticationFragment.instance.onRefresh();
        rows(home, 1);
    }

    // J19: network apps: the stored one with its code, one added by an otpauth QR, the manual
    // form's checks and duplicate, one added by hand, and a delete by long press.
    @Test
    public void networkApps() {
        IDPMainActivity home = Phone.signIn("alice", "Alice123");
        Phone.click(home, R.id.rb_otp);
        Phone.click(home, R.id.btn_otp_network_apps);
        RecyclerView list = rows(home, 1);
        assertTrue(IdentityServer.otpMatches("NBSWY3DPO5XXE3DE", code(list, "Mail")));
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
        Phone.type(form, R.id.et_secret_net_app, "GEZDGNBVGY3TQOJ8");
        Phone.click(form, R.id.btn_post_net_app);
        assertEquals(str(R.string.secret_is_not_legal), Phone.toast());
        Phone.type(form, R.id.et_secret_net_app, "GEZDGNBV");
        Phone.click(form, R.id.btn_post_net_app);
        assertEquals(str(R.string.secret_too_short), Phone.toast());
        Phone.type(form, R.id.et_secret_net_app, "NBSWY3DPO5XXE3DE");
        Phone.click(form, R.id.btn_post_net_app);
        Phone.waitFor("duplicate", () -> str(R.string.network_secret_existed).equals(Phone.toast()));
        Phone.type(form, R.id.et_secret_net_app, "KRSXG5CTMVRXEZLU");
        Phone.click(form, R.id.btn_post_net_app);
        Phone.waitFor("added", form::isFinishing);
        list = rows(home, 3);
        assertTrue(IdentityServer.otpMatches("KRSXG5CTMVRXEZLU", code(list, "Git")));

        row(list, "Mail").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_scan_certificate_dialog).performClick();
        Phone.waitFor("deleted", () -> str(R.string.del_success).equals(Phone.toast()));
        assertFalse(text(rows(home, 2)).contains("Mail"));
    }

    private static String str(int id) {
        return Phone.app().getString(id);
    }

    // The shown OTP list once it has n rows, laid out as the screen draws it.
    private static RecyclerView rows(IDPMainActivity home, int n) {
        RecyclerView[] list = new RecyclerView[1];
        try {
            waitRows(home, n, list);
        } catch (AssertionError e) {
            RecyclerView l = list[0];
            throw new AssertionError(n + " rows: " + (l == null ? "no list" : "adapter " + l.getAdapter()
                    + " children " + l.getChildCount() + " shown " + l.isShown() + " attached " + l.isAttachedToWindow()
                    + " vis " + l.getVisibility() + " stored " + IdpAppManager.getInstance(home).getIdpApps().size()));
        }
        return list[0];
    }

    private static void waitRows(IDPMainActivity home, int n, RecyclerView[] list) {
        Phone.waitFor(n + " rows", () -> {
            View page = home.findViewById(R.id.fl_otp_apps);
            list[0] = page.findViewById(R.id.rcl_idp_apps);
            list[0].measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list[0].layout(0, 0, 1080, 1920);
            return list[0].isShown() && list[0].getChildCount() == n;
        });
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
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
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_otp_app_name)).getText()).append(';');
        }
        return names.toString();
    }

    // A GET on the stand-in server's admin calls.
    private static String admin(String path) {
        try (java.util.Scanner in = new java.util.Scanner(new java.net.URL(IdentityServer.baseUrl() + path).openStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
