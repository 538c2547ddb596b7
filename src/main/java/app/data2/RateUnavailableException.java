package app.data2;

/**
 * Thrown when an exchange rate cannot be obtained.
 *
 * @see CurrencyConverter#convert(double, String, String)
 */
public class RateUnavailableException extends Exception {

}
