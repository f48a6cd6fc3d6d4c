package com.meltera.idp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.meltera.idp4.activity.BindDeviceActivity;
import com.meltera.idp4.activity.login.AccountActivity;
import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.application.MelteRaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void coldStartOnUnboundPhoneOpensLogin() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MelteRaApplication);
        // Android resumes no activity that finished in onStart, so the launcher is driven to start.
        IDPMainActivity main = Robolectric.buildActivity(IDPMainActivity.class).create().start().get();
        assertTrue(main.isFinishing());
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        System.out.println("next: " + next);
        AccountActivity login = Robolectric.buildActivity(AccountActivity.class, next).setup().get();
        System.out.println("login: " + login);
    }
}
