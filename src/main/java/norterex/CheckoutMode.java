/*
 * Checkout modes passed to FetchCallback.refresh; DEFAULT is the only one.
 */
package norterex;

public enum CheckoutMode {
    DEFAULT
}
