/*
 * Reports how SDK setup ended: success, or failure with an exception.
 */
package callback;

public interface InitListener {
    void onSuccess();

    void onError(Exception e);
}
