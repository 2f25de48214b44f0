/*
 * Receives either a result of type T or an error message.
 */
package app.ops;

public interface ResultCallback<T> {
    public void onResult(T data);

    public void onError(String text);
}
