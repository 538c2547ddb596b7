package app.product;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cz.cybenix.alihistory.ui.WebActivityAliexpress;

import app.data2.Product;

import org.json.JSONException;

public class ProductLinkClickListener implements View.OnClickListener {
	public final ProductAdapter adapter;
	public final Product product;

	public ProductLinkClickListener(ProductAdapter adapter, Product product) {
		this.adapter = adapter;
		this.product = product;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(adapter.context, WebActivityAliexpress.class);
		Bundle bundle = new Bundle();

		try {
			// The receiving screen reads the product from the "product_json" key. If serialization
			// fails, the screen still opens without it.
			bundle.putString("product_json", Product.toJson(product).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		intent.putExtras(bundle);
		adapter.context.startActivity(intent);
	}
}
