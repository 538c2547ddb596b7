// Stand-in for the app store's holder of the shared in-app update component.
package c.c.a.e.a.a;

public class u {
    public static v a;
}
