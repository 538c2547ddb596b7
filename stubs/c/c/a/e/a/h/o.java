// Stand-in for the app store's task, here one that already has its result.
package c.c.a.e.a.h;

import java.util.concurrent.Executor;

public class o<T> {
    final T result;

    public o(T result) {
        this.result = result;
    }

    /** Hands the result to the success listener on the executor. */
    public o<T> b(Executor executor, b_2 listener) {
        executor.execute(() -> listener.c(result));
        return this;
    }
}
