/*
 * Hosts the product list: a RecyclerView with dividers, backed by a ProductAdapter. The adapter's
 * state callbacks toggle the demo holder, the bottom padding and the empty message. While resumed,
 * the fragment is the store's update listener, so store changes reload the adapter, and it clears
 * that listener on pause. Once the activity exists, the adapter is handed to it as its presenter.
 */
package app.product;

import alihistory.price.app.R;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.recyclerview.widget.DividerItemDecoration;

import cz.cybenix.alihistory.ui.main.MainActivity;

import app.data2.ProductStore;
import app.data2.UpdateListener;

public class ProductsFragment extends Fragment {

	/**
	 * The store's update listener. It holds the fragment and reloads the fragment's adapter.
	 */
	public static class ProductsFragmentListener implements UpdateListener {
		public final ProductsFragment fragment;

		public ProductsFragmentListener(ProductsFragment fragment) {
			this.fragment = fragment;
		}

		/**
		 * Any store change triggers a full reload of the adapter created in onCreateView.
		 */
		public void onUpdate() {
			fragment.adapter.reload();
		}
	}

	public ProductAdapter adapter;
	public ConstraintLayout emptyHolder;
	public TextView emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_products, container, false);

		emptyHolder = view.findViewById(R.id.demo_holder);
		emptyView = view.findViewById(R.id.empty_view);

		final RecyclerView recyclerView = view.findViewById(R.id.recycler);
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
		recyclerView.addItemDecoration(dividerItemDecoration);
		recyclerView.setAdapter(
				adapter = new ProductAdapter(getContext(), new ProductsStateListener() {
					@Override
					public void onDemoVisibilityChanged(boolean isVisible) {
						emptyHolder.setVisibility(isVisible ? View.VISIBLE : View.GONE);
						// While the demo holder shows, the list has no bottom padding; otherwise
						// it reserves the dp_64 dimension at the bottom.
						recyclerView.setPadding(0, 0, 0, isVisible ? 0 : getResources().getDimensionPixelSize(R.dimen.dp_64));
					}

					@Override
					public void onEmptyStateChanged(boolean isEmpty, String query) {
						emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
						// A null query means no filter was active, so the generic message is used.
						// Otherwise the query is inserted into a formatted string rendered through
						// Html.fromHtml.
						if (query == null)
							emptyView.setText(R.string.no_products_found);
						else
							emptyView.setText(Html.fromHtml(getString(R.string.no_products_found_on_query, query)));
					}
				})
		);

		return view;
	}

	@Override
	public void onResume() {
		// Reloads on each resume to pick up changes made while paused. It then sets the store's
		// single listener field, replacing whatever listener was there.
		super.onResume();

		// reload products
		if (adapter != null)
			adapter.reload();

		// set observer when things change
		ProductStore.getInstance(getContext()).listener = new ProductsFragmentListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cleared on pause so the store no longer reloads this fragment's adapter while it is not
		// resumed.
		ProductStore.getInstance(getContext()).listener = null;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		// Casting the host to MainActivity means this fragment only works inside that activity;
		// the adapter becomes its presenter for filtering.
		super.onActivityCreated(savedInstanceState);

		// needed for filter
		((MainActivity)getActivity()).presenter = adapter;
	}
}
