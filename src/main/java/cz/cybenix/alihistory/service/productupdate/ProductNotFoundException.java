/*
 * Checked exception without a message, thrown when a product is not found.
 */
package cz.cybenix.alihistory.service.productupdate;

public class ProductNotFoundException extends Exception {

}
