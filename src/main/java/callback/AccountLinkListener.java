/*
 * Callback pair reporting an account link's success or its exception.
 */
package callback;

public interface AccountLinkListener {
    void onSuccess();

    void onError(Exception e);
}
