/*
 * Test double for callback interfaces. It is a dynamic proxy: as() wraps this handler in a proxy
 * of the given interface, every interface call is appended under the lock, and the test thread
 * reads a snapshot with calls(), has() and args() while responses arrive on other threads.
 */
package com.obtavan.cirrentsdk.core;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Plays any of the SDK's callback interfaces and records each call, from whichever thread. */
final class Recorder implements InvocationHandler {
    private final List<String> calls = new ArrayList<>();
    private final List<Object[]> arguments = new ArrayList<>();

    <T> T as(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        // Object methods such as toString, equals and hashCode go to the recorder itself, so they
        // are never recorded as callbacks.
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        calls.add(method.getName());
        // Methods with no parameters pass null. Storing an empty array keeps arguments index for
        // index with calls, which args() relies on.
        arguments.add(args == null ? new Object[0] : args);
        return null;
    }

    synchronized List<String> calls() {
        // Returns a copy, so a test can compare or iterate it while callbacks keep appending.
        return new ArrayList<>(calls);
    }

    synchronized boolean has(String call) {
        return calls.contains(call);
    }

    /** The arguments of the last call of that name. */
    synchronized Object[] args(String call) {
        // lastIndexOf picks the latest call of that name. If the name was never called, the index
        // is -1 and get throws.
        return arguments.get(calls.lastIndexOf(call));
    }
}
