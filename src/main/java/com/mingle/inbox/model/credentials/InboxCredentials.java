/*
 * Holds four values fixed at construction. The constructor accepts its other parameters and drops
 * them, so callers must still pass the full argument list.
 */
package com.mingle.inbox.model.credentials;

/**
 * What the inbox library needs to reach its servers: the storage bucket and keys, and the inbox
 * server's URL. The other values of the constructor are not read by the library.
 */
public class InboxCredentials {
    private final String secretKey;
    private final String accessKey;
    private final String bucket;
    private final String mainUrl;

    /**
     * secretKey comes before accessKey here, the reverse of CredentialsFactory.create, so passing
     * them by position is easy to mix up.
     */
    public InboxCredentials(boolean isTest, String secretKey, String accessKey, String bucketName, String mainUrl, String defaultImage, String webGateWay, String ffmpegUrl, String functionUrl, String webUrl) {
        this.secretKey = secretKey;
        this.accessKey = accessKey;
        this.bucket = bucketName;
        this.mainUrl = mainUrl;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getBucket() {
        return bucket;
    }

    public String getMainUrl() {
        return mainUrl;
    }
}
