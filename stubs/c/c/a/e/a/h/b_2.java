// Stand-in for the app store's task success listener.
package c.c.a.e.a.h;

public interface b_2 {
    /** Called with the task's result. */
    void c(Object result);
}
