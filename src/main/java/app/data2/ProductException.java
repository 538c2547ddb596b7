/*
 * Declares a checked exception type with no fields or message of its own.
 */
package app.data2;

public class ProductException extends Exception {}
