// Stand-in for the app store's install state.
package c.c.a.e.a.d;

public class d_2 {
    /** Install status; 11 = downloaded. */
    public final int a;

    public d_2(int status) {
        a = status;
    }
}
