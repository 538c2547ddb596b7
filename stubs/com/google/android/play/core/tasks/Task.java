// Stand-in for the app store's task, here one that already has its result.
package com.google.android.play.core.tasks;

import java.util.concurrent.Executor;

public class Task<ResultT> {
    final ResultT result;

    public Task(ResultT result) {
        this.result = result;
    }

    /** Hands the result to the success listener on the executor. */
    public Task<ResultT> addOnSuccessListener(Executor executor, OnSuccessListener<? super ResultT> listener) {
        // Always runs the listener, since this task always holds a result; a Play Core task can
        // fail, and then no success listener is called.
        executor.execute(() -> listener.onSuccess(result));
        return this;
    }
}
