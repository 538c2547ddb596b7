/*
 * Checked exception carrying a message for a failed product update.
 */
package cz.cybenix.alihistory.service.productupdate;

public class ProductUpdateException extends Exception {

    public ProductUpdateException(String message) {
        super(message);
    }

}
