package com.meltera.idp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltera.idp4.activity.main.IDPMainActivity;
import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.domain.IDPUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.IdentityServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void server() {
        Phone.startServer();
    }

    @After
    public void stop() {
        IdentityServer.stop();
    }

    @Test
    public void signInWithPasswordOpensHome() {
        assertTrue(Phone.app() instanceof MelteRaApplication);
        IDPMainActivity home = Phone.signIn("alice", "Alice123");
        assertTrue(IDPUser.isLogin(Phone.app()));
        assertEquals(false, home.isFinishing());
    }
}
