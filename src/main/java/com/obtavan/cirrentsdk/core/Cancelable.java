/*
 * Declares a single cancel operation for tasks that can be stopped.
 */
package com.obtavan.cirrentsdk.core;

interface Cancelable {

    void cancel();
}
