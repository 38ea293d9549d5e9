/*
 * Gson request body whose only JSON field is the action string.
 */
package com.obtavan.cirrentsdk.core;

class ProductAction {
    private String action;

    public ProductAction(String action) {
        this.action = action;
    }
}
