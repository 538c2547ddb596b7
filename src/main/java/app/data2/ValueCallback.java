/*
 * Declares a one-method callback receiving an untyped value that implementers must cast.
 */
package app.data2;

public interface ValueCallback {
    void accept(Object v);
}
