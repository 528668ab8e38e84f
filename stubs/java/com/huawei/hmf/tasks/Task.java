// Stand-in for Huawei HMS In-App Purchases (not the real SDK): only the members the SDK calls; no purchase succeeds.
// A finished task: each listener added is called once, posted to the main looper.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> success(T result) { return new Task<>(result, null); }

    public static <T> Task<T> failure(Exception e) { return new Task<>(null, e); }

    public Task<T> addOnSuccessListener(final OnSuccessListener<T> l) {
        if (exception == null) new Handler(Looper.getMainLooper()).post(() -> l.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(final OnFailureListener l) {
        if (exception != null) new Handler(Looper.getMainLooper()).post(() -> l.onFailure(exception));
        return this;
    }
}
