package com.meltera.idp4;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.IdentityServer;

/** Base of the job tests: each test runs under Robolectric against a fresh stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    @Before
    public void server() {
        Phone.startServer();
    }

    @After
    public void stop() {
        IdentityServer.stop();
    }
}
