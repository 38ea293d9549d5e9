/*
 * Receives the ObtavanException when a request fails, as BaseRequester reports it.
 */
package com.obtavan.cirrentsdk;

public interface CommonErrorCallback {
    void onFailure(ObtavanException exception);
}
