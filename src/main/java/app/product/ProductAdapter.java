/*
 * Feeds the product list from ProductStore. reload copies the store's products into
 * visibleProducts, or a single demo entry when the store is empty. It then keeps only titles
 * containing the current query, sorts by viewOrder and redraws. A null entry stands for a demo
 * product that is still loading or unavailable. onBindViewHolder fills each row with a feedback
 * colour and smile, the price and its percentage change, the image and the click handlers. Every
 * call to getItemCount also reports the empty state and query to the owning ProductsStateListener.
 */
package app.product;

import alihistory.price.app.R;

import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.data2.DemoProductLoader;
import app.data2.Callback;
import app.data2.PriceFormatter;
import app.data2.Product;
import app.data2.ProductStore;
import app.ui.tutorial.adapter.Identifiable;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Identifiable {

	public final Context context;
	/**
	 * The store's list, or a new one-element list holding the demo product or null; it is never
	 * filtered itself.
	 */
	public List<Product> products;
	/**
	 * The rows actually shown, in order; the positions given to DeleteClickListener index into
	 * this list.
	 */
	public final List<Product> visibleProducts = new ArrayList<>();
	public LayoutInflater inflater = null;

	public final ProductsStateListener stateListener;
	/**
	 * Null or empty disables filtering in reload.
	 */
	public String query;

	public class ProductViewHolder extends RecyclerView.ViewHolder {
		public final TextView title;
		public final TextView sellerInfoDescription;
		public final TextView sellerInfo;
		public final ImageView sellerSmile;
		public final TextView priceDescription;
		public final TextView originalPrice;
		public final TextView pricePlusMinus;
		public final TextView price;
		public final TextView exampleText;
		public final ImageView icon;
		public final ImageView deleteButton;
		public final TextView notAvailableText;

		public ProductViewHolder(View itemView) {
			super(itemView);

			title = itemView.findViewById(R.id.title);
			sellerInfoDescription = itemView.findViewById(R.id.sellerInfoDescription);
			sellerInfo = itemView.findViewById(R.id.sellerInfo);
			sellerSmile = itemView.findViewById(R.id.sellerSmile);
			priceDescription = itemView.findViewById(R.id.priceDescription);
			price = itemView.findViewById(R.id.price);
			originalPrice = itemView.findViewById(R.id.original_price);
			pricePlusMinus = itemView.findViewById(R.id.price_plus_minus);
			icon = itemView.findViewById(R.id.icon);
			exampleText = itemView.findViewById(R.id.example_text);
			deleteButton = itemView.findViewById(R.id.delete);
			notAvailableText = itemView.findViewById(R.id.notAvailable);
		}
	}

	public ProductAdapter(Context context, ProductsStateListener stateListener) {
		this.context = context;
		this.stateListener = stateListener;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		ProductViewHolder productViewHolder = (ProductViewHolder) holder;

		Product product = visibleProducts.get(position);

		// demo product?
		if (product == null) {
			// A null entry is the demo placeholder. Its title says loading while the loader's task
			// exists and has not finished; otherwise it says no demo product is available.
			DemoProductLoader loader = DemoProductLoader.getInstance(context);

			if (loader.loadTask != null &&
				loader.loadTask.getStatus() != AsyncTask.Status.FINISHED) {
				productViewHolder.title.setText(
						context.getResources().getString(
								R.string.loading_demo_product));
			} else {
				productViewHolder.title.setText(
						context.getResources().getString(
								R.string.demo_product_not_available));
			}

			// hide stuff not needed anymore
			productViewHolder.sellerSmile.setVisibility(View.GONE);
			productViewHolder.deleteButton.setVisibility(View.GONE);

			// load image
			Picasso.get().load(R.mipmap.ic_launcher).noFade().into(productViewHolder.icon);
			return;
		}

		productViewHolder.sellerInfoDescription.setText(context.getString(R.string.feedback) + ": ");
		productViewHolder.title.setText(product.title);
		productViewHolder.sellerInfo.setText(product.positiveFeedback + " %");
		// Feedback bands: 80 and up happy, 60 up to 80 good, 40 up to 60 neutral, 20 up to 40
		// worry, below 20 bad. For example, 72 gets the good colour, and the same bands pick the
		// smile below.
		productViewHolder.sellerInfo.setTextColor(
				context.getResources().getColor(
						product.positiveFeedback >= 80 ? R.color.smile_happy :
								product.positiveFeedback >= 60 ? R.color.smile_good :
										product.positiveFeedback >= 40 ? R.color.smile_neutral :
												product.positiveFeedback >= 20 ? R.color.smile_worry :
														R.color.smile_bad));
		productViewHolder.sellerSmile.setImageResource(
				product.positiveFeedback >= 80 ? R.drawable.smile_happy :
						product.positiveFeedback >= 60 ? R.drawable.smile_good :
								product.positiveFeedback >= 40 ? R.drawable.smile_neutral :
										product.positiveFeedback >= 20 ? R.drawable.smile_worry :
												R.drawable.smile_bad);
		// Made visible again because a recycled holder may have shown the placeholder, which hides
		// the smile.
		productViewHolder.sellerSmile.setVisibility(View.VISIBLE);


		// product active?

		if (product.active) {
			// Active products show the price views and hide the not-available text; the else
			// branch does the opposite.
			productViewHolder.notAvailableText.setVisibility(View.GONE);
			productViewHolder.priceDescription.setText(context.getString(R.string.price) + ": ");
			productViewHolder.priceDescription.setVisibility(View.VISIBLE);
			productViewHolder.price.setText(PriceFormatter.formatProduct(product));
			productViewHolder.price.setVisibility(View.VISIBLE);

			// is there a difference in price?
			boolean isDiscounted = product.originalPrice != product.price;

			// The struck-through original price and the badge appear only when the two prices
			// differ under !=. The strike flag is OR-ed in so that other paint flags stay set.
			productViewHolder.originalPrice.setVisibility(isDiscounted ? View.VISIBLE : View.GONE);
			productViewHolder.originalPrice.setPaintFlags(productViewHolder.originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			productViewHolder.originalPrice.setText(PriceFormatter.format(product.originalPrice, product.currency));
			// Example: a price of 8 against an original of 10 gives 8 / 10 * 100 - 100 = -20,
			// shown as "-20.0 %" in the bad colour on red. 12 against 10 gives "+20.0 %" in the
			// happy colour on green. String.format uses the default locale, so the decimal
			// separator can be a comma.
			double priceChangePercent = product.price / product.originalPrice * 100.0 - 100.0;
			String priceText =
					(priceChangePercent > 0 ? "+" : "") +
							String.format("%.1f", priceChangePercent) + " %";
			int textcolor = priceChangePercent > 0 ? R.color.smile_happy : R.color.smile_bad;
			int background = priceChangePercent > 0 ?
					R.drawable.rounded_background_green :
					 R.drawable.rounded_background_red;
			productViewHolder.pricePlusMinus.setVisibility(isDiscounted ? View.VISIBLE : View.GONE);


			productViewHolder.pricePlusMinus.setText(priceText);
			productViewHolder.pricePlusMinus.setTextColor(context.getResources().getColor(textcolor));
			productViewHolder.pricePlusMinus.setBackground(context.getResources().getDrawable(background));
		} else {
			productViewHolder.notAvailableText.setText(context.getResources().getString(R.string.product_not_available));
			productViewHolder.notAvailableText.setVisibility(View.VISIBLE);
			// INVISIBLE instead of GONE keeps the price area's layout space while the
			// not-available text is shown.
			productViewHolder.priceDescription.setVisibility(View.INVISIBLE);
			productViewHolder.price.setVisibility(View.INVISIBLE);
			productViewHolder.originalPrice.setVisibility(View.INVISIBLE);
			productViewHolder.pricePlusMinus.setVisibility(View.INVISIBLE);

		}


		// load image
		Picasso.get().load(Uri.parse(product.imageUrl)).noFade().into(productViewHolder.icon);

		// The alive flag drives two opposite things: the example text shows for alive products,
		// and the delete button only for products that are not alive.
		productViewHolder.exampleText.setVisibility(product.alive ? View.VISIBLE : View.GONE);
		// Row clicks get the product itself, while the delete listener gets only the position.
		productViewHolder.itemView.setOnClickListener(new ProductLinkClickListener(this, product));

		// show delete button for dead products only
		productViewHolder.deleteButton.setVisibility(product.alive ? View.GONE : View.VISIBLE);
		productViewHolder.deleteButton.setOnClickListener(new DeleteClickListener(this, position));
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.item_product, parent, false);
		return new ProductViewHolder(view);
	}

	@Override
	public int getItemCount() {
		int count = visibleProducts.size();

		// notify empty view
		boolean hasProducts = count > 0;
		// Called every time the view asks for the count: with zero items it passes the current
		// query, possibly null, and otherwise null.
		stateListener.onEmptyStateChanged(!hasProducts, hasProducts ? null : query);

		return count;
	}

	public void reload() {
		products = ProductStore.getInstance(context).products;

		if (products.isEmpty()) {
			products = new ArrayList<>();

			DemoProductLoader loader = DemoProductLoader.getInstance(context);
			// The loader calls reload again once its demo product arrives; the callback is removed
			// when a demo product is already at hand.
			loader.listener = new Callback() {
				@Override
				public void call() {
					reload();
				}
			};
			Product demoProduct = loader.selectedProduct;
			if (demoProduct != null) {
				loader.listener = null;
				products.add(demoProduct);
			} else {
				// "loading" "not available"
				products.add(null);
			}

			// The demo holder is shown exactly when the store has no products.
			stateListener.onDemoVisibilityChanged(true);
		} else {
			stateListener.onDemoVisibilityChanged(false);
		}

		// is filtering needed?
		if (query == null || query.length() == 0) {
			visibleProducts.clear();
			visibleProducts.addAll(products);
		} else {
			visibleProducts.clear();

			// Filtering skips the null placeholder and lower-cases only the title, matching the
			// query as it stands; for example, the query "case" matches "Phone Case".
			for (Product product : products) {
				if (product == null)
					continue;

				if (product.title.toLowerCase().contains(query)) {
					visibleProducts.add(product);
				}
			}
		}

		// sort products
		Collections.sort(visibleProducts,
						 new Comparator<Product>() {
				@Override
				public int compare(Product o1, Product o2) {
					// Ascending viewOrder. Collections.sort is stable, so equal values keep store
					// order. An empty store leaves a single entry, so the comparator never sees
					// the null placeholder.
					return o1.viewOrder < o2.viewOrder ? -1 : o1.viewOrder > o2.viewOrder ? 1 : 0;
				}
			});

		// Full redraw, which rebinds every row's click listeners with current positions.
		notifyDataSetChanged();
	}
}
