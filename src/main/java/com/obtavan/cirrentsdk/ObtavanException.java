/*
 * Error type carrying a numeric code (BaseRequester passes the HTTP status), an error code name
 * and its own message, which getMessage returns instead of the superclass's. The one-argument
 * constructor leaves the code at 0 and the code name empty.
 */
package com.obtavan.cirrentsdk;

public class ObtavanException extends Exception {

    private int code;
    private String errorCodeName;
    private String message;

    public ObtavanException(int code, String codeName, String message) {
        super();
        this.code = code;
        this.errorCodeName = codeName;
        this.message = message;
    }

    public ObtavanException(String message) {
        super();
        this.errorCodeName = "";
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorCodeName() {
        return errorCodeName;
    }
}
