/*
 * BaseRequester calls showProgress before sending a request and stopProgress when it ends.
 */
package com.obtavan.cirrentsdk;

public interface ObtavanProgressView {
    void showProgress();
    void stopProgress();
}
