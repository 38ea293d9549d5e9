/*
 * Gson model of an error response that maps the JSON code field to codeName and keeps a
 * no-argument constructor for deserialization.
 */
package com.obtavan.cirrentsdk.core;

import com.google.gson.annotations.SerializedName;

class ObtavanError {
    @SerializedName("code")
    private String codeName;
    private String message;

    public ObtavanError() {
    }

    ObtavanError(String codeName, String message) {
        this.codeName = codeName;
        this.message = message;
    }

    String getCodeName() {
        return codeName;
    }

    String getMessage() {
        return message;
    }
}
