/*
 * Receives a data item together with the Throwable reported for it.
 */
package unnamed;

public interface ErrorCallback<T> {

    void onError(T data, Throwable error);

}
