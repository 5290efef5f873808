/*
 * Calls ThetaApiConnector against the service ServiceStandIn runs, reset before each test. A
 * "fb-<name>" token logs in a user registered under that name, and the returned key pair signs
 * later calls. Failures arrive as ThetaApiException with the HTTP status, and a code where the
 * service sends one. Status 0 appears when no HTTP answer was received, as in the certificate
 * test.
 */
package com.jalnevo.api;

import com.jalnevo.api.entity.AccessToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import standin.ServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ThetaApiConnectorTest {

    @Before
    public void setUp() {
        ServiceStandIn.start();
        ServiceStandIn.reset();
    }

    @Test
    public void aWrongSignatureIsRefusedAndTheRightOneAccepted() throws Exception {
        ServiceStandIn.registerUser("facebook", "Carol", "Carol");
        AccessToken token = ThetaApiConnector.postAccessToken("fb-Carol");
        assertEquals("Carol", token.getUserName());
        try {
            // The access key is right but the secret is not, so the signature check fails with 401
            // "invalid_signature"; the same key with the real secret then succeeds.
            ThetaApiConnector.initiateSphericalphotoUpload(token.getAccessKeyId(), "not-the-secret");
            fail();
        } catch (ThetaApiException e) {
            assertEquals(401, e.getStatus());
            assertEquals("invalid_signature", e.getCode());
        }
        assertNotNull(ThetaApiConnector.initiateSphericalphotoUpload(token.getAccessKeyId(),
                token.getSecretAccessKey()).getEdit());
    }

    @Test
    public void anUnknownUserIsNotRegisteredAndABadTokenFails() throws Exception {
        // A well-formed token for an unregistered user gives null, not an exception.
        assertNull(ThetaApiConnector.postAccessToken("fb-Nobody"));
        try {
            // A token without the "fb-" form is refused with 401.
            ThetaApiConnector.postAccessToken("not-a-facebook-token");
            fail();
        } catch (ThetaApiException e) {
            assertEquals(401, e.getStatus());
        }
    }

    @Test
    public void aSharedMoviePageGivesItsSource() throws Exception {
        String source = ServiceStandIn.storeMovie("abc", new byte[] {1, 2, 3});
        // storeMovie's returned source is what the "/m/<id>" page resolves to; an unknown id gives
        // 404.
        assertEquals(source, ThetaApiConnector.getSharedMovieSource("/m/abc"));
        try {
            ThetaApiConnector.getSharedMovieSource("/m/missing");
            fail();
        } catch (ThetaApiException e) {
            assertEquals(404, e.getStatus());
        }
    }

    @Test
    public void aServiceCertificateThePhoneDoesNotTrustIsRefused() throws Exception {
        ServiceStandIn.registerUser("facebook", "Carol", "Carol");
        SSLSocketFactory trusting = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The phone's own trust store has never seen the stand-in's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
        try {
            ThetaApiConnector.postAccessToken("fb-Carol");
            fail();
        } catch (ThetaApiException e) {
            assertEquals(0, e.getStatus());
        } finally {
            // The finally restores the trusting factory, so later tests in the same JVM can still
            // reach the service.
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting);
        }
    }
}
