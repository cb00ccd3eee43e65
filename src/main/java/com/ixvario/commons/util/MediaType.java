/*
 * Header media types; toString gives the bare value, such as application/json.
 */
package com.ixvario.commons.util;

public enum MediaType {
    APPLICATION_JSON("application/json");

    private final String type;

    MediaType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
