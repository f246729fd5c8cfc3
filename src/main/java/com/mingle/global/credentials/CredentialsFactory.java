/*
 * Wraps an access key and a secret key, in that order, into the SDK's basic credentials object,
 * without checking either value.
 */
package com.mingle.global.credentials;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;

public class CredentialsFactory {

    /**
     * The storage credentials that UploadUtils signs its uploads with.
     */
    public static AWSCredentials create(String accessKey, String secretKey) {
        return new BasicAWSCredentials(accessKey, secretKey);
    }
}
