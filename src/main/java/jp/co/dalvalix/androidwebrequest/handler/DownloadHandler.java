package jp.co.dalvalix.androidwebrequest.handler;

import jp.co.dalvalix.androidwebrequest.primitive.ByteArray;

/**
 * ダウンロード・リクエストのためのハンドラ・インタフェース
 */
public interface DownloadHandler {

    /**
     * 受信コンテンツの長さを受け取るメソッドです。
     * @param contentLength 受信コンテンツの長さ
     */
    void receiveContentLength(long contentLength);

    /**
     * データが受信されるたびに呼ばれるメソッドです。
     * @param byteArray 受け取ったデータです
     * @param length 受け取ったデータの長さです。byteArrayの長さを越えてはいけません。
     * @return ダウンロードを中止する場合false、継続する場合true
     */
    boolean receiveData(ByteArray byteArray, int length);

    /**
     * データの受信が全て終わったときに呼ばれます。
     */
    void completeContent();
}
