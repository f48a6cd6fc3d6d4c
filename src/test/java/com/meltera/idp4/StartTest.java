/*
 * Checks that Robolectric creates the manifest's MelteRaApplication, and that ErrorNumberConstants
 * turns server codes into that application's strings.
 */
package com.meltera.idp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meltera.idp4.application.MelteRaApplication;
import com.meltera.idp4.constants.ErrorNumberConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The manifest's Application is what Robolectric creates, and the code reads its strings through it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void applicationFromManifestServesServerCodeMessages() {
        assertTrue(Phone.app() instanceof MelteRaApplication);
        // Server code 501 maps to the username-or-password-error string.
        assertEquals(Phone.app().getString(R.string.username_password_error),
                ErrorNumberConstants.getValue("501").msg);
        // An unknown code such as "12345" falls back to the UnknownError constant itself.
        assertEquals(ErrorNumberConstants.UnknownError, ErrorNumberConstants.getValue("12345"));
    }
}
