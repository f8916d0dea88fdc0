/*
 * Reads a connection header as a long, falling back to a given default.
 */
package jp.co.dalvalix.androidwebrequest.util;

import android.support.annotation.NonNull;

import java.net.URLConnection;

public final class URLConnectionUtil {

    /**
     * 指定したフィールドの整数値を返します。
     * フィールドの値を数値に変換できないときは指定したデフォルト値を戻します。
     */
    public static long getHeaderFieldLong(@NonNull URLConnection connection, @NonNull String name, long defaultValue) {
        final String headerField = connection.getHeaderField(name);
        // A missing header or non-numeric text makes parseLong throw, so the default is returned
        // instead.
        try{
            return Long.parseLong(headerField);
        }catch(Exception e){
            return defaultValue;
        }
    }
}
