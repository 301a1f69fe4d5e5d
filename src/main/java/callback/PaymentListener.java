/*
 * Single-method callback that receives a payment error as text.
 */
package callback;

public interface PaymentListener {
    void onError(String message);
}
