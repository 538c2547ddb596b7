/*
 * Exercises ProductStore in three ways: refusal of an existing id, the move that sets
 * priceChanged, and a product added from another thread while PriceUpdateTask converts. setUp
 * drops the singleton and empties its list, so each test starts with no products.
 */
package app.data2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductStoreTest {
    private ProductStore store;

    @Before
    public void setUp() {
        // Without this, getInstance would return the store left by an earlier test.
        ProductStore.instance = null;
        store = ProductStore.getInstance(RuntimeEnvironment.getApplication());
        store.products.clear();
    }

    private static Product product(String id, double price) {
        return new Product(id, "https://www.aliexpress.com/item/" + id + ".html", "Item " + id, "",
                price, price, price, "USD", 97.5, true, 0, true, false, 0);
    }

    @Test
    public void secondProductWithSameIdIsRefused() throws Exception {
        store.addProduct(product("100", 10));
        try {
            store.addProduct(product("100", 12));
            fail("duplicate accepted");
        } catch (ProductException expected) {
        }
        assertEquals(1, store.products.size());
        // A freshly constructed store on the same application also holds one product, so the
        // refused duplicate stayed out of what is saved.
        assertEquals(1, new ProductStore(RuntimeEnvironment.getApplication()).products.size());
    }

    @Test
    public void priceChangedNeedsOnePercent() throws Exception {
        store.addProduct(product("200", 10.00));
        // 10.00 to 10.05 is a 0.5% move, so the price is taken but priceChanged stays false. Then
        // 10.05 to 9.90 is about 1.5% down, so priceChanged is set and lastPrice keeps 10.05.
        store.updateProduct("200", 10.05, "USD", true, "");
        Product p = store.products.get(0);
        assertEquals(10.05, p.price, 1e-9);
        assertFalse(p.priceChanged);

        store.updateProduct("200", 9.90, "USD", true, "");
        assertEquals(9.90, p.price, 1e-9);
        assertEquals(10.05, p.lastPrice, 1e-9);
        assertTrue(p.priceChanged);
    }

    @Test
    public void productAddedDuringCurrencyConversionWaitsForIt() throws Exception {
        store.addProduct(product("300", 10));
        Thread adder = new Thread(() -> {
            try {
                store.addProduct(product("301", 5));
            } catch (ProductException e) {
                throw new RuntimeException(e);
            }
        });
        CurrencyConverter.instance = new CurrencyConverter() {
            @Override
            public double convert(double value, String from, String to) {
                // Only the first conversion starts the adder. join(500) waits half a second, so an
                // add that did not wait would land during the loop.
                if (adder.getState() == Thread.State.NEW) {
                    adder.start();  // as the web screen adds a product while the loop runs
                    try {
                        adder.join(500);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return value * 2;
            }
        };
        try {
            // Calling doInBackground directly runs the loop synchronously on this thread.
            new ProductStore.PriceUpdateTask(store, "EUR", null).doInBackground();
        } finally {
            CurrencyConverter.instance = null;
        }
        adder.join();
        // Product 300 was converted, 10 × 2 = EUR 20. Product 301 comes second with USD 5
        // untouched, so its add waited for the loop to end.
        assertEquals("EUR 20.0, USD 5.0", store.products.get(0).currency + " " + store.products.get(0).price
                + ", " + store.products.get(1).currency + " " + store.products.get(1).price);
    }
}
