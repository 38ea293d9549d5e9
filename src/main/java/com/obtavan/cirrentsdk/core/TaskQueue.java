package com.obtavan.cirrentsdk.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every task that a service starts, so that the service's cancelAllTasks stops them all.
 * Requests add themselves from the threads their responses arrive on.
 */
class TaskQueue implements CancelQueue {
    private final List<Cancelable> tasks = new CopyOnWriteArrayList<>();

    @Override
    public void add(Cancelable task) {
        tasks.add(task);
    }

    void cancelAll() {
        for (Cancelable task : tasks) {
            task.cancel();
        }
        tasks.clear();
    }
}
