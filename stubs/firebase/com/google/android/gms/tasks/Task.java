/*
 * Stand-in for Google Play services' Task: an already finished result or failure.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    final T result;
    final Exception failure;

    private Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public static <T> Task<T> failed(Exception failure) {
        return new Task<>(null, failure);
    }
}
