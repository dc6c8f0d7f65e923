package org.welrano.common.utils;

import java.util.Arrays;

/**
 * Key made of several values, for maps. Two keys are equal when all their values are.
 */
public class MultiKey {

    private final Object[] values;

    public MultiKey(Object... values) {
        this.values = values;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MultiKey && Arrays.equals(values, ((MultiKey) obj).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
