/*
 * Stand-in for Google Play services' Tasks.await on a finished Task.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class Tasks {
    private Tasks() {}

    public static <T> T await(Task<T> task, long timeout, TimeUnit unit) throws ExecutionException {
        if (task.failure != null) throw new ExecutionException(task.failure);
        return task.result;
    }
}
