package com.ixvario.commons.util;

public class ConvertUtils {

    /**
     * Same as an (int) cast, so ids converted here match ids cast elsewhere.
     */
    public static int longToInt(long value) {
        return (int) value;
    }
}
