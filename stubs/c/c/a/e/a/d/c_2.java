// Stand-in for the app store's install state listener.
package c.c.a.e.a.d;

public interface c_2 {
    /** Called with the new install state (a d_2). */
    void d(Object state);
}
