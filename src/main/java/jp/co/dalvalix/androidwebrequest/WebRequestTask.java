/*
 * Runs one HTTP exchange on an AsyncTask worker and publishes the outcome for the Unity thread to
 * poll. For each hop, run opens an HttpURLConnection, sends the upload body and reads status and
 * headers. It then either rewrites the URL for a redirect and loops, or streams the body to the
 * download handler. Results and the abort flag are shared under lockObject, and the handlers under
 * handlerLockObject. Every exception the worker catches, an abort included, and an exceeded
 * redirect limit end as a network error with a message; isDone is set last.
 */
package jp.co.dalvalix.androidwebrequest;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import jp.co.dalvalix.androidwebrequest.annotation.UnityMainThread;
import jp.co.dalvalix.androidwebrequest.exception.NotSupportRedirectException;
import jp.co.dalvalix.androidwebrequest.exception.UserAbortException;
import jp.co.dalvalix.androidwebrequest.handler.DownloadHandler;
import jp.co.dalvalix.androidwebrequest.handler.UploadHandler;
import jp.co.dalvalix.androidwebrequest.primitive.ByteArray;
import jp.co.dalvalix.androidwebrequest.util.StringJoiner;
import jp.co.dalvalix.androidwebrequest.util.URLConnectionUtil;

final class WebRequestTask extends AsyncTask<Void, Void, Void>
{
    // utility class
    static final class ErrorMessage
    {
        /**
         * Fixed texts for the two errors the task detects itself; every other error carries its
         * exception's own message.
         */
        static final String RedirectLimit = "Redirect limit exceeded";
        static final String Timeout = "Request timeout";
    }

    // communicate with unity main thread.
    private final Object lockObject = new Object();

    // communicate with unity main thread and worker thread.
    private final Object handlerLockObject = new Object();
    /**
     * The task's own copy of the caller's settings. Redirect handling rewrites its url and removes
     * its Cookie header.
     */
    private final RequestParameter requestParameter;
    /**
     * Both handlers keep the values given until abort sets them to null. The upload and download
     * phases read them under handlerLockObject and treat null as no handler.
     */
    private UploadHandler uploadHandler;
    private DownloadHandler downloadHandler;

    // unity <= task
    private String errorMessage;
    /**
     * Separate from isHttpError, which only reflects a status of 400 or above, so a 404 reply
     * leaves isNetworkError false.
     */
    private boolean isNetworkError;
    private boolean isHttpError;
    /**
     * Set in doInBackground's finally block, after run has stored its results.
     */
    private boolean isDone;
    /**
     * Starts at -1 and is overwritten on each hop, so after redirects it holds the status of the
     * last response.
     */
    private int responseCode;
    private HTTPHeader responseHeaders;
    /**
     * Only ever 0 or 1: 0 while a body is pending, 1 once it is written or when there is none.
     */
    private float uploadProgress;

    // unity => task
    private boolean isAbort;

    // worker thread only
    private long contentLength;
    /**
     * Worker-only: downloadResponseHeader fills these, and setupRedirectIfNeeded and
     * downloadResponseBody read them for the same hop.
     */
    private boolean isRedirect;
    private String redirectLocation;

    @UnityMainThread
    WebRequestTask(
            @NonNull final RequestParameter requestParameter,
            @Nullable final UploadHandler uploadHandler,
            @Nullable final DownloadHandler downloadHandler)
    {
        this.requestParameter = requestParameter;
        this.uploadHandler = uploadHandler;
        this.downloadHandler = downloadHandler;
        this.responseCode = -1;
    }

    // unity <= task

    @NonNull
    @UnityMainThread
    public String getErrorMessage()
    {
        synchronized (this.lockObject) {
            if (this.errorMessage != null) {
                return this.errorMessage;
            } else {
                return "";
            }
        }
    }

    @UnityMainThread
    public boolean isNetworkError()
    {
        synchronized (this.lockObject) {
            return this.isNetworkError;
        }
    }

    @UnityMainThread
    public boolean isHttpError()
    {
        synchronized (this.lockObject) {
            return this.isHttpError;
        }
    }

    @UnityMainThread
    public boolean isDone()
    {
        synchronized (this.lockObject) {
            return this.isDone;
        }
    }

    @UnityMainThread
    public int getResponseCode()
    {
        synchronized (this.lockObject) {
            return this.responseCode;
        }
    }

    @NonNull
    @UnityMainThread
    public HTTPHeader getResponseHeaders()
    {
        synchronized (this.lockObject) {
            if (this.responseHeaders != null) {
                return this.responseHeaders;
            } else {
                return HTTPHeader.EmptyHeader;
            }
        }
    }

    // unity <=> task

    @UnityMainThread
    public void abort()
    {
        // Sets the flag the worker polls and drops both handlers, so the worker's later handler
        // checks find null and raise the abort.
        synchronized (this.lockObject) {
            this.isAbort = true;
            synchronized (this.handlerLockObject) {
                this.uploadHandler = null;
                this.downloadHandler = null;
            }
        }
    }

    @WorkerThread
    private boolean isAbort()
    {
        synchronized (this.lockObject) {
            return this.isAbort;
        }
    }

    @NonNull
    @UnityMainThread
    public String getUrl()
    {
        synchronized (this.lockObject) {
            // Reports the current hop's url, which setupRedirectIfNeeded rewrites in place, so
            // after redirects it is the final target.
            if (this.requestParameter.url != null) {
                return this.requestParameter.url;
            } else {
                return "";
            }
        }
    }

    @UnityMainThread
    public float getUploadProgress()
    {
        synchronized (this.lockObject) {
            return this.uploadProgress;
        }
    }

    @WorkerThread
    @Override
    protected Void doInBackground(final Void... params)
    {
        // isDone is set in finally, after every result field, so a poller that sees true reads
        // final values, even if run throws.
        try {
            run();
        } finally {
            synchronized (this.lockObject) {
                isDone = true;
            }
        }
        return null;
    }

    @WorkerThread
    private void run()
    {
        // A negative limit loops until a non-redirect reply. Otherwise limit + 1 connections are
        // allowed: with a limit of 2, two redirects are followed and a third 3xx falls out to the
        // limit error below.
        for (int redirectCount = 0;
             this.requestParameter.redirectLimit < 0 || redirectCount <= this.requestParameter.redirectLimit;
             ++redirectCount)
        {
            final HttpURLConnection connection;
            // An abort, a malformed URL, a bad method or a connect failure ends the request here.
            // A SocketTimeoutException after the 5000 ms connect limit gets the fixed timeout
            // message.
            try {
                raiseAbortIfRequested();
                connection = createConnection();
                connection.connect();
            } catch (final SocketTimeoutException e) {
                handleSocketTimeoutException();
                return;
            } catch (final Exception e) {
                handleException(e);
                return;
            }
            try {
                uploadRequestBody(connection);
                downloadResponseHeader(connection);

                final String previousUrl = this.requestParameter.url;
                if (setupRedirectIfNeeded()) {
                    removeAuthorizationIfOriginChanged(previousUrl);
                    // continue still runs the finally block, so each hop's connection is
                    // disconnected before the next opens; previousUrl lets the origin check
                    // compare the old target with the new one.
                    continue;
                }

                downloadResponseBody(connection);
            } catch (final SocketTimeoutException e) {
                handleSocketTimeoutException();
            } catch (final Exception e) {
                handleException(e);
            } finally {
                connection.disconnect();
            }
            // A non-redirect hop ends the loop whether it succeeded or failed.
            return;
        }
        // too many redirect.
        synchronized (this.lockObject) {
            this.isNetworkError = true;
            this.errorMessage = ErrorMessage.RedirectLimit;
        }
    }

    @WorkerThread
    private void handleSocketTimeoutException()
    {
        synchronized (this.lockObject) {
            this.isNetworkError = true;
            this.errorMessage = ErrorMessage.Timeout;
        }
    }

    @WorkerThread
    private void handleException(@NonNull final Exception e)
    {
        synchronized (this.lockObject) {
            this.isNetworkError = true;
            this.errorMessage = e.getMessage();
        }
    }

    @WorkerThread
    @NonNull
    private HttpURLConnection createConnection()
            throws IOException
    {
        // A url that cannot be parsed throws MalformedURLException, which run reports through
        // handleException.
        final URL url = new URL(this.requestParameter.url);
        final HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        // An empty or unknown method, including the default "", makes setRequestMethod throw
        // ProtocolException, so the request ends as a network error.
        connection.setRequestMethod(this.requestParameter.method);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(this.requestParameter.timeoutMillis);
        // Input stays on: the JVM's connection reads no status line without it. With no
        // DownloadHandler, downloadResponseBody still reads no body.
        connection.setDoInput(true);
        connection.setDoOutput(this.uploadHandler != null);
        setupRequestHeader(connection);

        // run follows redirects itself, so the limit and the Cookie and Authorization rules apply
        // on every hop.
        connection.setInstanceFollowRedirects(false);

        return connection;
    }

    @WorkerThread
    private void setupRequestHeader(@NonNull final HttpURLConnection connection)
    {
        // Keys go out in their stored spelling, which is lowercase for headers set through
        // AndroidWebRequest.
        for (final String key : this.requestParameter.requestHeader.keySet()) {
            connection.setRequestProperty(key, this.requestParameter.requestHeader.get(key));
        }
        if (this.requestParameter.requestHeader.containsKey("Content-Type")) {
            // a user-specified content type takes priority.
            return;
        }
        final UploadHandler uploadHandler = this.uploadHandler;
        if (uploadHandler == null) {
            return;
        }
        final String contentType = uploadHandler.getContentType();
        // containsKey above ignores case, so a caller's "content-type" blocks this. A null or
        // empty handler type falls back to application/octet-stream.
        connection.setRequestProperty("content-type", contentType != null && !contentType.isEmpty() ? contentType: "application/octet-stream");
    }

    // phase 1 : upload

    @WorkerThread
    private void uploadRequestBody(@NonNull final HttpURLConnection connection)
            throws IOException, UserAbortException
    {
        synchronized (this.lockObject) {
            // Nothing to send counts as complete; a body starts at 0. abort writes the handler
            // under this lock too.
            this.uploadProgress = (this.uploadHandler != null) ? 0 : 1;
        }

        // getData runs under handlerLockObject, so abort cannot release the handler mid-call; the
        // write happens outside the lock.
        final byte[] body;
        synchronized (this.handlerLockObject) {
            if (this.uploadHandler == null) {
                return;
            }
            body = this.uploadHandler.getData();
        }

        raiseAbortIfRequested();
        // A null body still opens and closes the output stream, writing no bytes.
        try (OutputStream outputStream = new BufferedOutputStream(connection.getOutputStream())) {
            if (body != null) {
                outputStream.write(body);
            }
        }

        // completed.
        synchronized (this.lockObject) {
            this.uploadProgress = 1;
        }
    }

    // phase 2 : download

    @WorkerThread
    private void downloadResponseHeader(@NonNull final HttpURLConnection connection)
            throws IOException, UserAbortException
    {
        raiseAbortIfRequested();

        // getResponseCode gives -1 when no status can be read from the reply, and that is turned
        // into an IOException here.
        final int responseCode = connection.getResponseCode();
        if (responseCode < 0) {
            throw new IOException("unidentifiable response code");
        }

        // -1L is the fallback passed to URLConnectionUtil; only a positive length reaches the
        // handler later.
        final long contentLength = URLConnectionUtil.getHeaderFieldLong(connection, "Content-Length", -1L);
        final String redirectLocation = connection.getHeaderField("Location");
        final Map<String, List<String>> map = connection.getHeaderFields();
        final HTTPHeader headers = new HTTPHeader();
        if (map != null) {
            for (final String key : map.keySet()) {
                // HttpURLConnection.getHeaderFields() may contains some null keys
                // when some servers send response without HTTP header
                if (key == null || key.isEmpty()) {
                    continue;
                }
                final List<String> values = map.get(key);
                if (values == null || values.isEmpty()) {
                    continue;
                }
                // A header sent once is stored as it is. Repeats are merged into one entry with
                // commas, since HTTPHeader keeps one value per name.
                if (values.size() == 1) {
                    headers.put(key, values.get(0));
                    continue;
                }
                final StringJoiner joiner = new StringJoiner(",");
                for (final String value : values) {
                    joiner.append(value);
                }
                headers.put(key, joiner.toString());
            }
        }

        synchronized (this.lockObject) {
            this.responseCode = responseCode;
            this.contentLength = contentLength;
            // A 4xx or 5xx reply still completes normally: its body is read from the error stream,
            // and only isHttpError marks it.
            this.isHttpError = (responseCode >= 400);
            // 304 Not Modified answers a conditional request and is no redirect.
            this.isRedirect = (responseCode >= 300 && responseCode < 400 && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED);
            this.redirectLocation = redirectLocation;
            this.responseHeaders = headers;
        }
    }

    @WorkerThread
    private boolean setupRedirectIfNeeded()
            throws NotSupportRedirectException
    {
        if (!this.isRedirect) {
            return false;
        }

        // A 3xx reply without Location cannot be followed and ends the request as a network error.
        if (this.redirectLocation == null || redirectLocation.isEmpty()) {
            throw new NotSupportRedirectException("redirect location is not specified. HTTP response code : " + this.responseCode);
        }

        // Cookie is dropped on every redirect that is followed, whatever its target.
        this.requestParameter.requestHeader.remove("Cookie");

        if (this.redirectLocation.startsWith("http:") || this.redirectLocation.startsWith("https:")) {
            // absolute URI
            this.requestParameter.url = this.redirectLocation;
            return true;
        }

        final URI currentUri;
        try {
            // The current url is parsed only for relative Locations; a parse failure becomes
            // NotSupportRedirectException.
            currentUri = new URI(this.requestParameter.url);
        } catch (final URISyntaxException e) {
            throw new NotSupportRedirectException(e);
        }

        if (this.redirectLocation.startsWith("//")) {
            // same scheme
            this.requestParameter.url = currentUri.getScheme() + ":" + this.redirectLocation;
            return true;
        }

        // Keeps the scheme, user info, host and port, and replaces the current path, query and
        // fragment.
        if (this.redirectLocation.startsWith("/")) {
            // same host
            final StringBuilder urlBuilder = getUrlBeforePath(currentUri);
            urlBuilder.append(this.redirectLocation);
            this.requestParameter.url = urlBuilder.toString();
            return true;
        }

        // Locations starting with '.' resolve against the current directory. Any other relative
        // form, such as a bare file name, is rejected below.
        if (this.redirectLocation.startsWith(".")) {
            // same dir: the current path up to its last "/", without the file name
            final StringBuilder urlBuilder = getUrlBeforePath(currentUri);
            final String path = currentUri.getPath().substring(0, currentUri.getPath().lastIndexOf('/') + 1);
            urlBuilder.append(path);
            if (!path.endsWith("/")) {
                urlBuilder.append("/");
            }
            urlBuilder.append(this.redirectLocation);
            this.requestParameter.url = urlBuilder.toString();
            return true;
        }

        // error
        throw new NotSupportRedirectException("invalid url: " + redirectLocation);
    }

    @WorkerThread
    private void removeAuthorizationIfOriginChanged(@NonNull final String previousUrl)
    {
        // Authorization goes only to the scheme, host and port it was set for, so a redirect to
        // another host, or from https to http, drops it.
        try {
            // Same origin means the same protocol, the same host ignoring case, and the same
            // effective port.
            final URL previous = new URL(previousUrl);
            final URL next = new URL(this.requestParameter.url);
            if (previous.getProtocol().equals(next.getProtocol())
                    && previous.getHost().equalsIgnoreCase(next.getHost())
                    && getPortOrDefault(previous) == getPortOrDefault(next)) {
                return;
            }
        } catch (final MalformedURLException e) {
            // The next connection reports the bad url; the header is dropped all the same.
        }
        this.requestParameter.requestHeader.remove("Authorization");
    }

    /**
     * Fills in the scheme's default port, so http with no port and http with :80 compare equal.
     */
    private static int getPortOrDefault(@NonNull final URL url)
    {
        return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
    }

    @NonNull
    private static StringBuilder getUrlBeforePath(@NonNull final URI uri) {
        final StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(uri.getScheme());
        urlBuilder.append("://");
        if (uri.getUserInfo() != null) {
            urlBuilder.append(uri.getUserInfo());
            urlBuilder.append("@");
        }
        urlBuilder.append(uri.getHost());
        if (uri.getPort() != -1) {
            urlBuilder.append(":");
            urlBuilder.append(uri.getPort());
        }
        return urlBuilder;
    }

    @WorkerThread
    private void downloadResponseBody(@NonNull final HttpURLConnection connection)
            throws IOException, UserAbortException
    {
        // Without a handler the body is never read. The abort check still turns an abort that
        // released the handler into an error, while a request that never had a handler ends
        // normally.
        synchronized (this.handlerLockObject) {
            if (this.downloadHandler == null) {
                // no download requested, or the handler was released by abort.
                raiseAbortIfRequested();
                return;
            }
        }

        raiseAbortIfRequested();

        // Only a positive length is reported; 0 and the -1 fallback are not.
        if (this.contentLength > 0) {
            synchronized (this.handlerLockObject) {
                if (this.downloadHandler != null) {
                    this.downloadHandler.receiveContentLength(this.contentLength);
                } else {
                    raiseAbortIfRequested();
                }
            }
        }

        try (InputStream inputStream = getResponseBodyStream(connection)) {
            if (inputStream != null) {
                // One 2048-byte buffer is reused for every read. The handler therefore gets the
                // same ByteArray each time, with the count of valid bytes, and must take the data
                // before the next read overwrites it.
                final ByteArray buffer = new ByteArray();
                buffer.bytes = new byte[2048];
                // read() blocks the thread,
                // so abort is not effective in the meantime.
                for (;;) {
                    raiseAbortIfRequested();
                    final int read = inputStream.read(buffer.bytes);
                    if (read < 0) {
                        break;
                    }

                    synchronized (this.handlerLockObject) {
                        if (this.downloadHandler != null) {
                            this.downloadHandler.receiveData(buffer, read);
                        } else {
                            // handler was released by abort.
                            raiseAbortIfRequested();
                        }
                    }
                }
            }
        }

        // ok. completed.
        synchronized (this.handlerLockObject) {
            // Also reached when the body stream was null, so the handler then sees an empty,
            // completed body.
            if (this.downloadHandler != null) {
                this.downloadHandler.completeContent();
            } else {
                raiseAbortIfRequested();
            }
        }
    }

    @Nullable
    @WorkerThread
    private InputStream getResponseBodyStream(@NonNull final HttpURLConnection connection)
            throws IOException
    {
        final InputStream inputStream;
        // 2xx bodies come from getInputStream and all other statuses from getErrorStream, which
        // may return null when there is no body.
        if (this.responseCode >= 200 && this.responseCode < 300) {
            inputStream = connection.getInputStream();
        } else {
            inputStream = connection.getErrorStream();
        }
        if (inputStream != null) {
            return new BufferedInputStream(inputStream);
        }
        return null;
    }

    // utility

    @WorkerThread
    private void raiseAbortIfRequested()
            throws UserAbortException
    {
        // The flag is only polled and nothing is interrupted, so an abort takes effect at the next
        // call.
        if (isAbort()) {
            throw new UserAbortException("Abort() called");
        }
    }
}
