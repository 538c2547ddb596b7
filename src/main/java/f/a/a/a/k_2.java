/*
 * Holds an l_2 in p and returns HIGH from d(). k makes a u named p.f() + "." + methodName under
 * "KitInitialization", and unless its c is set, sets d to elapsedRealtime and e to 0.
 */
package f.a.a.a;

import android.os.SystemClock;

import f.a.a.a.p.b.u;

public class k_2<Result> extends f.a.a.a.p.c.f_2<Void, Void, Result> {

    public final l_2<Result> p;

    public k_2(l_2<Result> p) {
        this.p = p;
    }

    @Override
    public f.a.a.a.p.c.e_2 d() {
        return f.a.a.a.p.c.e_2.HIGH;
    }

    public final u k(String methodName) {
        u trace = new u(p.f() + "." + methodName, "KitInitialization");
        synchronized (trace) {
            if (!trace.c) {
                trace.d = SystemClock.elapsedRealtime();
                trace.e = 0L;
            }
        }
        return trace;
    }
}
