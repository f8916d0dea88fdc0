/*
 * Mutable holder that passes downloaded bytes around.
 */
package jp.co.dalvalix.androidwebrequest.primitive;

/**
 * ダウンロードしたデータを受け渡すためのバイト配列の入れ物です
 */
public final class ByteArray {
    /**
     * Reassignable; null until assigned.
     */
    public byte[] bytes;
}
