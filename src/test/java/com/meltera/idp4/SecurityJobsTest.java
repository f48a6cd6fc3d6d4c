package com.meltera.idp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meltera.idp4.activity.face.FaceVerifyActivity;
import com.meltera.idp4.activity.finger.UnlockByFingerPrintActivity;
import com.meltera.idp4.activity.gesture.GestureActivity;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.activity.set.SecurityCenterActivity;
import com.meltera.idp4.db.UserLoginAndLockManager;
import com.meltera.idp4.domain.IDPUser;
import com.meltera.idp4.domain.UserState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.IdentityServer;

/** Issue 11: password-free login, the unlock methods and the app lock (J26, J27, J32-J35). */
@RunWith(RobolectricTestRunner.class)
public class SecurityJobsTest {
    private IDPMainActivity home;

    @Before
    public void server() {
        Phone.startServer();
    }

    @After
    public void stop() {
        IdentityServer.stop();
    }

    @Test
    public void passwordFreeLoginDownloadsCertificate() {
        SecurityCenterActivity center = openSecurityCenter();
        CheckBox box = center.findViewById(R.id.chk_needless_psw_login);
        assertFalse(box.isChecked());
        box.performClick();
        submitPassword("Wrong123");
        Phone.waitFor("refusal", () -> center.getString(R.string.psw_or_name_incorrect).equals(Phone.toast()));
        assertEquals(0, state().getLoginType());
        box.performClick();
        submitPassword("Alice123");
        Phone.waitFor("certificate", () -> box.isChecked() && state().getLoginType() == 1);
        assertTrue(new UserLoginAndLockManager(Phone.app()).hasAccountAndP12(userId()));
        box.performClick();
        assertEquals(0, state().getLoginType());
        assertFalse(box.isChecked());
    }

    @Test
    public void chooseUnlockMethodStoresLockType() {
        SecurityCenterActivity center = openSecurityCenter();
        RecyclerView list = center.findViewById(R.id.recycler_login_type);
        Phone.waitFor("face row", () -> list.getAdapter().getItemCount() == 3 && layout(list).getChildCount() == 3);
        list.getChildAt(1).performClick();
        assertEquals(2, state().getLockType());
        assertTrue(((CheckBox) layout(list).getChildAt(1).findViewById(R.id.cb_login_type_selected)).isChecked());
        list.getChildAt(0).performClick();
        assertEquals(1, state().getLockType());
        assertFalse(((CheckBox) layout(list).getChildAt(1).findViewById(R.id.cb_login_type_selected)).isChecked());
        layout(list).getChildAt(2).performClick();
        assertTrue(Phone.next(center, FaceVerifyActivity.class) != null);
        assertEquals(1, state().getLockType());
    }

    private SecurityCenterActivity openSecurityCenter() {
        home = Phone.signIn("alice", "Alice123");
        Phone.click(home, R.id.rb_setting);
        Phone.click(home, R.id.tv_setting_security_center);
        return Robolectric.buildActivity(SecurityCenterActivity.class, Phone.next(home, SecurityCenterActivity.class)).setup().get();
    }

    private static RecyclerView layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static void submitPassword(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.authenticate_et_password)).setText(password);
        dialog.findViewById(R.id.tv_sure_authenticate_dialog).performClick();
    }

    private static String userId() {
        return IDPUser.getIDPUser(Phone.app()).userId;
    }

    private static UserState state() {
        return new UserLoginAndLockManager(Phone.app()).getUserState(userId());
    }
}
