// Stand-in for the app store's in-app update options.
package c.c.a.e.a.a;

public class c_2 {
    final int type;

    c_2(int type) {
        this.type = type;
    }

    /** Options for the update type (0 flexible, 1 immediate). */
    public static c_2 a(int type) {
        return new c_2(type);
    }
}
