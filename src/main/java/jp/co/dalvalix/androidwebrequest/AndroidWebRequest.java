/*
 * Holds one HTTP request's settings as Unity sets them, runs the request on a WebRequestTask, and
 * lets Unity poll its state and results. The setters write into a RequestParameter and the two
 * handler fields. sendWebRequest clones the parameters, hands them and the current handlers to a
 * new task, and executes it. Before a task exists, each getter returns a fixed default: an empty
 * string, false, -1 or an empty header. An abort issued before sending is remembered and applied
 * to the task when it is sent.
 */
package jp.co.dalvalix.androidwebrequest;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Locale;

import jp.co.dalvalix.androidwebrequest.annotation.UnityMainThread;
import jp.co.dalvalix.androidwebrequest.handler.DownloadHandler;
import jp.co.dalvalix.androidwebrequest.handler.UploadHandler;

@SuppressWarnings("unused")
public final class AndroidWebRequest
{
    private final RequestParameter parameter = new RequestParameter();
    /**
     * Set by abort while no task exists, so that the next sendWebRequest aborts its task before
     * executing it.
     */
    private boolean isAbortBeforeExecute;
    private DownloadHandler downloadHandler;
    private UploadHandler uploadHandler;
    private WebRequestTask requestTask;

    //region unity native api

    @UnityMainThread
    public AndroidWebRequest()
    {
    }

    /**
     * Both handlers are read only in sendWebRequest, so a change made after sending does not reach
     * the running task.
     */
    @UnityMainThread
    public void setDownloadHandler(@Nullable final DownloadHandler handler)
    {
        this.downloadHandler = handler;
    }

    @UnityMainThread
    public void setDownloadHandlerNull()
    {
        this.downloadHandler = null;
    }

    @NonNull
    @UnityMainThread
    public String getError()
    {
        if (this.requestTask != null) {
            return this.requestTask.getErrorMessage();
        } else {
            return "";
        }
    }

    @UnityMainThread
    public boolean isDone()
    {
        if (this.requestTask != null) {
            return this.requestTask.isDone();
        } else {
            return false;
        }
    }

    @UnityMainThread
    public boolean isHttpError()
    {
        if (this.requestTask != null) {
            return this.requestTask.isHttpError();
        } else {
            return false;
        }
    }

    @UnityMainThread
    public boolean isNetworkError()
    {
        if (this.requestTask != null) {
            return this.requestTask.isNetworkError();
        } else {
            return false;
        }
    }

    @UnityMainThread
    public void setMethod(@NonNull final String method)
    {
        this.parameter.method = method;
    }

    /**
     * With the default of 0 the first response is final, so even a single 3xx reply ends in the
     * redirect-limit error.
     */
    @UnityMainThread
    public void setRedirectLimit(int count)
    {
        // A negative count reaches the task as it is, and the task then follows redirects
        // without limit.
        this.parameter.redirectLimit = count;
    }

    @UnityMainThread
    public int getResponseCode()
    {
        if (this.requestTask != null) {
            return this.requestTask.getResponseCode();
        } else {
            return -1;
        }
    }

    /**
     * Converts seconds to the read timeout in milliseconds, so 30 gives 30000. Connecting has its
     * own fixed 5000 ms limit in the task. The default of 0 makes HttpURLConnection wait without
     * limit.
     */
    @UnityMainThread
    public void setTimeout(int timeoutSecond)
    {
        this.parameter.timeoutMillis = timeoutSecond * 1000;
    }

    @UnityMainThread
    public void setUploadHandler(@Nullable final UploadHandler handler)
    {
        this.uploadHandler = handler;
    }

    @UnityMainThread
    public void setUploadHandlerNull()
    {
        this.uploadHandler = null;
    }

    @UnityMainThread
    public void setUrl(@NonNull final String url)
    {
        this.parameter.url = url;
    }

    @NonNull
    public String getUrl()
    {
        if (this.requestTask != null) {
            return this.requestTask.getUrl();
        } else {
            return this.parameter.url;
        }
    }

    @UnityMainThread
    public void setUseHttpContinue(boolean isUse)
    {
        this.parameter.useHttpContinue = isUse;
    }

    /**
     * After sending, this flags the task and releases its handlers; before sending, the abort is
     * only remembered. A worker that notices the flag ends with isNetworkError set.
     */
    @UnityMainThread
    public void abort()
    {
        if (this.requestTask != null) {
            this.requestTask.abort();
        } else {
            this.isAbortBeforeExecute = true;
        }
    }

    /**
     * Lowercases the name to match the keys stored by setRequestHeader, and returns "" when the
     * header was never set. Reads the caller's settings rather than the task's copy, so headers
     * dropped on a redirect still show here.
     */
    @NonNull
    @UnityMainThread
    public String getRequestHeader(String name)
    {
        name = name.toLowerCase(Locale.ROOT);
        if (this.parameter.requestHeader.containsKey(name)) {
            final String value = this.parameter.requestHeader.get(name);
            if (value != null) {
                return value;
            }
        }
        return "";
    }

    /**
     * Matches the key without regard to case. Returns "" when the header is absent or nothing has
     * been sent yet.
     */
    @NonNull
    @UnityMainThread
    public String getResponseHeader(@NonNull final String key)
    {
        final String value = getResponseHeaders().get(key);
        if (value != null) {
            return value;
        } else {
            return "";
        }
    }

    @NonNull
    @UnityMainThread
    public HTTPHeader getResponseHeaders()
    {
        if (this.requestTask != null) {
            return this.requestTask.getResponseHeaders();
        } else {
            return HTTPHeader.EmptyHeader;
        }
    }

    @NonNull
    public HTTPHeader.Array getResponseHeadersArray()
    {
        return new HTTPHeader.Array(getResponseHeaders());
    }

    @UnityMainThread
    public void sendWebRequest()
    {
        // The task gets a copy: redirects rewrite its url and drop its Cookie header, so getUrl
        // reports the final URL while the caller's own settings stay as they were set.
        final WebRequestTask task = new WebRequestTask(this.parameter.clone(), this.uploadHandler, this.downloadHandler);
        // The worker's first abort check then throws, so the request ends as a network error
        // without connecting.
        if (this.isAbortBeforeExecute) {
            task.abort();
        }
        task.execute();
        this.requestTask = task;
    }

    /**
     * Stores the key lowercased, so a later call with any spelling replaces the earlier value, and
     * the lowercased name is what the connection sends.
     */
    @UnityMainThread
    public void setRequestHeader(@NonNull final String key, @NonNull final String value)
    {
        this.parameter.requestHeader.put(key.toLowerCase(Locale.ROOT), value);
    }

    @UnityMainThread
    public float getUploadProgress()
    {
        if (this.requestTask == null) {
            return 0f;
        }
        return this.requestTask.getUploadProgress();
    }

    //endregion
}
