/*
 * Empty marker type; ProductStore expects its listener to be a ProductsFragmentListener.
 */
package app.data2;

public interface UpdateListener {
}
