/*
 * Declares a no-argument callback that DemoProductLoader fires after a pick.
 */
package app.data2;

public interface Callback {
    void call();
}
