package com.mingle.global.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.amazonaws.auth.AWSCredentials;
import com.mingle.global.credentials.CredentialsFactory;
import com.mingle.stubs.S3Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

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
        System.clearProperty(UploadUtils.ENDPOINT_PROPERTY);
        s3.close();
    }

    @Test
    public void uploadPutsFileIntoBucketUnderFolderAndName() throws Exception {
        final byte[] bytes = new byte[300_000];
        new Random(1).nextBytes(bytes);
        final File photo = File.createTempFile("photo", ".jpg");
        Files.write(photo.toPath(), bytes);

        assertEquals("successful", UploadUtils.uploadPhoto("media", photo.getPath(), "p1.jpg", "conversation_42/user_7", credentials));
        try (InputStream in = new URL(s3.getEndpoint() + "/media/conversation_42/user_7/p1.jpg").openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void failedUploadAnswersError() {
        assertEquals("error", UploadUtils.uploadAudio("media", "/no/such/file", "a1", "conversation_42/user_7", credentials));
    }
}
