/*
 * Stores header names and values as an ordered list of pairs whose names compare without regard to
 * case. put replaces the value of a name already present, so the list holds at most one entry per
 * name. Lookup, removal and containment checks scan the list. The copy constructor builds new
 * pairs, so edits to a copy leave the source alone.
 */
package jp.co.dalvalix.androidwebrequest;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.ArraySet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class HTTPHeader implements Cloneable
{
    // utility
    public static final HTTPHeader EmptyHeader;

    static {
        // One shared instance, handed out directly wherever no response headers exist yet.
        EmptyHeader = new HTTPHeader();
    }

    private final List<Pair> values;

    public HTTPHeader()
    {
        this.values = new ArrayList<>();
    }

    public HTTPHeader(final HTTPHeader src)
    {
        this.values = new ArrayList<>(src.values.size());
        for (Pair pair : src.values) {
            this.values.add(new Pair(pair.key, pair.value));
        }
    }

    /**
     * The stored name also takes the new spelling: putting "ETag" after "etag" leaves one entry,
     * named ETag, in its old position.
     */
    public void put(@NonNull final String key, @NonNull final String value)
    {
        for (int i = 0; i < this.values.size(); ++i) {
            final Pair pair = this.values.get(i);
            if (pair.key.equalsIgnoreCase(key))
            {
                pair.key = key;
                pair.value = value;
                return;
            }
        }
        this.values.add(new Pair(key, value));
    }

    @Nullable
    public String get(@NonNull final String key)
    {
        for (final Pair pair : this.values) {
            if (pair.key.equalsIgnoreCase(key)) return pair.value;
        }
        return null;
    }

    /**
     * Removes the single matching entry; a name that is not present is ignored.
     */
    public void remove(@NonNull final String key)
    {
        for (int i = 0; i < this.values.size(); ++i) {
            if (this.values.get(i).key.equalsIgnoreCase(key)) {
                this.values.remove(i);
                return;
            }
        }
    }

    public boolean containsKey(@NonNull final String key)
    {
        for (final Pair pair : this.values) {
            if (pair.key.equalsIgnoreCase(key)) return true;
        }
        return false;
    }

    /**
     * Returns the names in their stored spelling; passing any of them to get succeeds, since
     * lookup ignores case.
     */
    @NonNull
    public Set<String> keySet()
    {
        final Set<String> keySet = new ArraySet<>();
        for (final Pair pair : this.values) {
            keySet.add(pair.key);
        }
        return keySet;
    }

    //region utility class

    private static final class Pair
    {
        String key;
        String value;

        Pair(String key, String value)
        {
            this.key = key;
            this.value = value;
        }
    }

    /**
     * Index i of keys and of values describes the same header, in list order; an empty header
     * gives two empty arrays.
     */
    public static final class Array
    {
        public String[] keys;
        public String[] values;

        public Array(final HTTPHeader header)
        {
            this.keys = new String[header.values.size()];
            this.values = new String[header.values.size()];
            for (int i = 0; i < header.values.size(); ++i) {
                final Pair pair = header.values.get(i);
                this.keys[i] = pair.key;
                this.values[i] = pair.value;
            }
        }
    }

    //endregion
}
