/*
 * Holds a numeric code and a message read from a JSON response.
 */
package com.obtavan.cirrentsdk.net.model;

public class UserActionStatus {

    private int code;
    private String message;

    public int getCode() { return code; }

    public String getMessage() { return message; }

}
