/*
 * Two-way callback that delivers either a result string or an error string.
 */
package callback;

public interface ResultCallback {
    void onSuccess(String result);

    void onError(String error);
}
