/*
 * Static string helpers: joining ints or strings with a separator, and a null-or-empty test.
 */
package com.peltabex.mediation.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * For example, {3, 7} joined with "," gives "3,7"; an empty array gives "".
     */
    @NonNull
    public static String join(@NonNull int[] values, @NonNull String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    @NonNull
    public static String join(@NonNull Collection<String> values, @NonNull String separator) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            // The separator depends on the builder's length, not on position, so leading empty
            // strings get none: with ",", {"", "a"} gives "a" and {"a", "", "b"} gives "a,,b".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(value);
        }
        return sb.toString();
    }

    public static boolean isNullOrEmpty(@Nullable String value) {
        // Whitespace-only strings count as non-empty: " " gives false.
        return value == null || value.isEmpty();
    }
}
