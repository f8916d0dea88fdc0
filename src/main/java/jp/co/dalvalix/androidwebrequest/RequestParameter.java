/*
 * Carries a request's settings from AndroidWebRequest to WebRequestTask, which gets its own copy
 * through clone.
 */
package jp.co.dalvalix.androidwebrequest;

final class RequestParameter implements Cloneable
{
    public String method;
    public String url;
    public HTTPHeader requestHeader;
    public int timeoutMillis;
    public boolean useHttpContinue;
    public int redirectLimit;

    public RequestParameter()
    {
        this.method = "";
        this.url = "";
        this.requestHeader = new HTTPHeader();
    }

    @Override
    public RequestParameter clone()
    {
        try {
            RequestParameter dst = (RequestParameter)super.clone();
            // The shallow copy shares the strings, but the header gets new pairs, so the task's
            // redirect edits stay off the caller's copy.
            dst.requestHeader = new HTTPHeader(this.requestHeader);
            return dst;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }
}
