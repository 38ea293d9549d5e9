/*
 * Gson reply holding a key string read from the SCDPublicKey JSON field.
 */
package com.obtavan.cirrentsdk.core;

class ScdPublicKey {
    private String SCDPublicKey;

    String getSCDPublicKey() {
        return SCDPublicKey;
    }
}
