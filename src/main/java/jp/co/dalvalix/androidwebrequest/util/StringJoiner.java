/*
 * Joins strings in call order, inserting the delimiter only between consecutive parts.
 */
package jp.co.dalvalix.androidwebrequest.util;

import android.support.annotation.NonNull;

/**
 * 区切り文字を挟んで文字列を連結します
 */
public final class StringJoiner {

    private final String delimiter;
    private final StringBuilder stringBuilder;
    /**
     * Stays true until the first append, so no leading delimiter is written.
     */
    private boolean isFirst;

    public StringJoiner(String delimiter) {
        this.delimiter = delimiter;
        this.stringBuilder = new StringBuilder();
        this.isFirst = true;
    }

    /**
     * With delimiter ",", appending "a" then "b" gives "a,b".
     */
    public void append(String string) {
        if (!isFirst) {
            stringBuilder.append(delimiter);
        }
        stringBuilder.append(string);
        isFirst = false;
    }

    @Override
    @NonNull
    public String toString() {
        return stringBuilder.toString();
    }
}
