/*
 * Puts media into S3 storage. Each public method builds a put request keyed folder/name, either
 * from a file on disk or from an in-memory JPEG of a bitmap, and all of them go through upload,
 * which creates a new client for each call. A system property can point that client at another
 * endpoint. Exceptions are caught in the public methods and logged, so callers get one of the two
 * result strings instead of an exception.
 */
package com.mingle.global.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Uploads media to the S3 bucket under folder/name. Each call blocks, so it runs off the main
 * thread, and answers "successful" or, when the file or the upload fails, "error".
 */
public class UploadUtils {

    /**
     * The S3 endpoint, such as http://127.0.0.1:9000 for a local server, reached with path-style
     * access. Unset, the real service is used.
     */
    public static final String ENDPOINT_PROPERTY = "mingle.s3.endpoint";

    private static final String TAG = "UploadUtils";

    /**
     * The bitmap is compressed to JPEG at quality 90 in memory. The content length is taken from
     * that buffer, so the request states the stream's size before sending.
     */
    public static String uploadBitmap(String bucket, Bitmap bitmap, String fileName, String folder, AWSCredentials credentials) {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            final ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(out.size());
            metadata.setContentType("image/jpeg");
            // The key joins folder and fileName with a slash; for example, folder "photos" and
            // name "a.jpg" give "photos/a.jpg".
            return upload(new PutObjectRequest(bucket, folder + "/" + fileName,
                    new ByteArrayInputStream(out.toByteArray()), metadata), credentials);
        } catch (Exception e) {
            Log.e(TAG, "bitmap upload failed", e);
            return "error";
        }
    }

    /**
     * The context is not needed by the upload itself.
     */
    public static String uploadVideo(Context context, String bucket, String path, String fileName, String folder, AWSCredentials credentials) {
        return uploadFile(bucket, path, fileName, folder, credentials);
    }

    public static String uploadPhoto(String bucket, String path, String name, String folder, AWSCredentials credentials) {
        return uploadFile(bucket, path, name, folder, credentials);
    }

    public static String uploadAudio(String bucket, String path, String fileName, String folder, AWSCredentials credentials) {
        return uploadFile(bucket, path, fileName, folder, credentials);
    }

    /**
     * Photo, video and audio all end up here and differ only in their public names. The request is
     * built from the file itself, and a file that cannot be read makes putObject throw, which the
     * catch below handles.
     */
    private static String uploadFile(String bucket, String path, String name, String folder, AWSCredentials credentials) {
        try {
            return upload(new PutObjectRequest(bucket, folder + "/" + name, new File(path)), credentials);
        } catch (Exception e) {
            Log.e(TAG, "upload of " + path + " failed", e);
            return "error";
        }
    }

    private static String upload(PutObjectRequest request, AWSCredentials credentials) {
        // Each call builds a new client with the region fixed to US_EAST_1. That fixed region is
        // used unless the endpoint property redirects the requests.
        final AmazonS3Client client = new AmazonS3Client(credentials, Region.getRegion(Regions.US_EAST_1));
        final String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        if (endpoint != null) {
            // This is set after the region, so the configured endpoint replaces the regional one.
            client.setEndpoint(endpoint);
            // Path-style access puts the bucket in the URL path instead of the host name. A local
            // server reached by IP address cannot serve bucket subdomains, so it needs this.
            client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        // This call blocks until the put completes. Any failure throws out to the caller's catch,
        // so "successful" is returned only after a normal return.
        client.putObject(request);
        return "successful";
    }
}
