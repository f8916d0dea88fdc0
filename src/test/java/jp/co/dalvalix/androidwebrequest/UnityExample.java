/*
 * Sends one request set up from system properties, as a C# script would through JNI. A
 * DownloadHandler collects the body in memory, and an upload handler with text/plain is set only
 * when -Dbody is given. The test waits for isDone in 16 ms frames, then prints the code, both
 * error flags, the error text, the final URL, each response header and the body decoded as UTF-8.
 */
package jp.co.dalvalix.androidwebrequest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.dalvalix.androidwebrequest.handler.DownloadHandler;
import jp.co.dalvalix.androidwebrequest.handler.UploadHandler;
import jp.co.dalvalix.androidwebrequest.primitive.ByteArray;

/**
 * The start: plays Unity's part for one request, as a C# script does through JNI.
 * mvn -q test -Dtest=UnityExample -Durl=URL [-Dmethod=GET] [-Dbody=TEXT] [-DredirectLimit=32] [-Dtimeout=0]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
    @Test
    public void run() throws InterruptedException
    {
        final AndroidWebRequest request = new AndroidWebRequest();
        request.setMethod(System.getProperty("method", "GET"));
        request.setUrl(System.getProperty("url", ""));
        // redirectLimit defaults to 32 and timeout to 0. A value that is not a number makes
        // parseInt throw before anything is sent.
        request.setRedirectLimit(Integer.parseInt(System.getProperty("redirectLimit", "32")));
        request.setTimeout(Integer.parseInt(System.getProperty("timeout", "0")));

        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        request.setDownloadHandler(new DownloadHandler() {
            @Override public void receiveContentLength(long contentLength) { }
            @Override public boolean receiveData(ByteArray byteArray, int length) {
                body.write(byteArray.bytes, 0, length);
                return true;
            }
            @Override public void completeContent() { }
        });
        final String upload = System.getProperty("body");
        if (upload != null) {
            request.setUploadHandler(new UploadHandler() {
                @Override public String getContentType() { return "text/plain"; }
                @Override public byte[] getData() { return upload.getBytes(StandardCharsets.UTF_8); }
            });
        }

        request.sendWebRequest();
        // Unlike the tests' poll, this loop has no frame limit and waits as long as the request
        // runs.
        while (!request.isDone()) {
            Thread.sleep(16); // one frame
        }

        System.out.println("responseCode: " + request.getResponseCode());
        System.out.println("isHttpError: " + request.isHttpError());
        System.out.println("isNetworkError: " + request.isNetworkError());
        System.out.println("error: " + request.getError());
        System.out.println("url: " + request.getUrl());
        final HTTPHeader.Array headers = request.getResponseHeadersArray();
        for (int i = 0; i < headers.keys.length; ++i) {
            System.out.println("header: " + headers.keys[i] + ": " + headers.values[i]);
        }
        System.out.println("body:");
        System.out.println(new String(body.toByteArray(), StandardCharsets.UTF_8));
    }
}
