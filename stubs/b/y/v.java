// Stand-in for the dependency-injection check that the app store's update component uses.
package b.y;

public class v {
    /** Throws IllegalStateException naming the class when the object is null. */
    public static void d0(Object object, Class<?> type) {
        if (object == null) {
            throw new IllegalStateException(type.getCanonicalName() + " must be set");
        }
    }
}
