package jp.co.dalvalix.androidwebrequest.handler;

/**
 * アップロードのためのハンドラ・インタフェース
 */
public interface UploadHandler {
    /**
     * リクエストボディのContent-Typeを指定してください
     * 例：ContentTypeを設定する場合
     * <pre>
     *     <code>@Override
     *     public String getContentType() {
     *         return "Content-Type";
     *         }
     *</code>
     * </pre>
     */
    String getContentType();

    /**
     * リクエストボディのデータを指定してください
     */
    byte[] getData();
}
