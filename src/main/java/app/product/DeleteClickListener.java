/*
 * Asks for confirmation before deleting the product at one list position. On OK it removes that
 * product from the store by id, saves the store and notifies it, then reseeds a demo product if
 * the store became empty. Finally it updates the alarm and reloads the adapter. The position is
 * captured at bind time and resolved through visibleProducts only when OK is pressed.
 */
package app.product;

import alihistory.price.app.R;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.data2.Callback;
import app.data2.DemoProductLoader;
import app.data2.Product;
import app.data2.ProductStore;
import app.utils.ConfirmDeleteListener;

import cz.cybenix.alihistory.service.AppAlarmManager;

// delete product
public class DeleteClickListener implements View.OnClickListener{
	public final ProductAdapter adapter;
	/**
	 * Index into adapter.visibleProducts as it was when the row was bound.
	 */
	public final int position;

	public DeleteClickListener(ProductAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		Context context = adapter.context;
		String title = context.getString(R.string.delete_product_title);
		String message = adapter.context.getString(R.string.delete_product_message);
		Callback callback = new Callback() {
			@Override
			public void call() {
				deleteProduct(position);
			}
		};

		// show confirm dialog
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		// The confirm listener runs the callback, which deletes the product at the stored
		// position.
		ConfirmDeleteListener confirmListener = new ConfirmDeleteListener(callback);
		// Cancel has no listener and only closes the dialog.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", confirmListener);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
		dialog.show();
	}

	public void deleteProduct(int position) {
		ProductStore productStore = ProductStore.getInstance(adapter.context);
		// The product is looked up at confirmation time, so the position must still match the list
		// the row was bound from.
		Product product = adapter.visibleProducts.get(position);

		// remove
		for (Product productInList : productStore.products) {
			// Matched by id rather than by reference, and the loop stops after the first match, so
			// at most one store entry is removed and saved.
			if (productInList.id.equals(product.id)) {
				productStore.products.remove(productInList);
				productStore.saveProducts();
				productStore.notifyListener();
				break;
			}
		}

		// if no products, create demo product, otherwise it is not possible to add new one
		if (productStore.products.size() == 0)
			DemoProductLoader.getInstance(adapter.context).reload();

		AppAlarmManager.getInstance().updateAlarm(false);

		// reload
		adapter.reload();
	}
}
