/*
 * Checked exception signalling that a download was stopped before finishing.
 */
package jp.co.dalvalix.androidwebrequest.exception;

/**
 * ダウンロードが中止された場合の例外です。
 */
public final class UserAbortException extends Exception {
    public UserAbortException(String s) {
        super(s);
    }
}
