/*
 * Checked exception raised when a web request meets a redirect it cannot handle.
 */
package jp.co.dalvalix.androidwebrequest.exception;

/**
 * Webリクエスト通信において、リダイレクトに対応できない場合の例外です。
 */
public final class NotSupportRedirectException extends Exception {

    public NotSupportRedirectException(String s) {
        super(s);
    }

    public NotSupportRedirectException(Throwable e) {
        super(e);
    }
}
