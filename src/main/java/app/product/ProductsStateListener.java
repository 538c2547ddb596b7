/*
 * Two separate notifications with no order between them, so an implementer must handle each on its
 * own.
 */
package app.product;

/**
 * Told by ProductAdapter whether the demo panel shows and whether the list is empty (with the
 * query when it is).
 */
public interface ProductsStateListener {
	void onDemoVisibilityChanged(boolean isVisible);

	void onEmptyStateChanged(boolean isEmpty, String query);
}
