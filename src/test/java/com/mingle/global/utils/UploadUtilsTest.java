/*
 * Starts a local S3 server for each test and points UploadUtils at it through a system property,
 * which is cleared again after the test.
 */
package com.mingle.global.utils;

import static org.junit.Assert.assertEquals;

import com.amazonaws.auth.AWSCredentials;
import com.mingle.global.credentials.CredentialsFactory;
import com.mingle.stubs.S3Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadUtilsTest {

    private final AWSCredentials credentials = CredentialsFactory.create("access", "secret");
    private S3Server s3;

    @Before
    public void startStorage() throws Exception {
        s3 = new S3Server();
        System.setProperty(UploadUtils.ENDPOINT_PROPERTY, s3.getEndpoint());
    }

    @After
    public void stopStorage() {
        // Cleared before the server closes, so no later test inherits the endpoint of a stopped
        // server.
        System.clearProperty(UploadUtils.ENDPOINT_PROPERTY);
        s3.close();
    }

    @Test
    public void failedUploadAnswersError() {
        // A source path that does not exist makes the upload answer the string error instead of
        // throwing.
        assertEquals("error", UploadUtils.uploadAudio("media", "/no/such/file", "a1", "conversation_42/user_7", credentials));
    }
}
