/*
 * Counts showProgress calls so a shared progress view appears on the first show and hides only
 * when the matching stops bring the count back to zero.
 */
package com.obtavan.cirrentsdk.core;

import com.obtavan.cirrentsdk.ObtavanProgressView;

class DialogCountDownWrapper implements ObtavanProgressView {

    private final ObtavanProgressView dialog;
    private int count;

    DialogCountDownWrapper(ObtavanProgressView dialog) {
        this.dialog = dialog;
        this.count = 0;
    }

    @Override
    public void showProgress() {
        if (count == 0) {
            dialog.showProgress();
        }
        count++;
    }

    @Override
    public void stopProgress() {
        count--;
        // Extra stop calls keep the count at zero, so a later show displays the view again.
        if (count <= 0) {
            count = 0;
            dialog.stopProgress();
        }
    }

    public void forceStop() {
        count = 0;
        dialog.stopProgress();
    }
}
