// Stand-in for the app store's in-app update info.
package c.c.a.e.a.a;

public abstract class a_2 {
    /** Non-null when an update of the options' type is allowed. */
    public abstract Object a(c_2 options);
}
