/*
 * Declares a queue that accepts Cancelable tasks through add.
 */
package com.obtavan.cirrentsdk.core;

interface CancelQueue {

    void add(Cancelable task);
}
