/*
 * Declares b, which returns a collection of l_2 or its subtypes.
 */
package f.a.a.a;

import java.util.Collection;

public interface m {
    Collection<? extends l_2> b();
}
