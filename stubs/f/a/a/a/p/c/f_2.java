package f.a.a.a.p.c;

/**
 * Stand-in for the crash-reporting kit's prioritized task (not served here): a task runs at
 * NORMAL priority unless it overrides d().
 */
public class f_2<Params, Progress, Result> {

    /** The task's priority. */
    public e_2 d() {
        return e_2.NORMAL;
    }
}
