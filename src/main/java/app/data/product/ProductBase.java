package app.data.product;

public abstract class ProductBase {

    /**
     * ProductFetcher inserts this item ID into the API and item URLs.
     */
    public String itemId;

    public ProductBase(String itemId) {
        this.itemId = itemId;
    }

}
