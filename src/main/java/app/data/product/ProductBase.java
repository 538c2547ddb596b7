package app.data.product;

public abstract class ProductBase {

    /**
     * ProductFetcher inserts this value as the item ID into the API and item URLs.
     */
    public String url;

    public ProductBase(String productUrl) {
        this.url = productUrl;
    }

}
