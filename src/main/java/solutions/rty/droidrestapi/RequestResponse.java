/*
 * Callback base receiving the decoded reply or an error with its cause.
 */
package solutions.rty.droidrestapi;

public abstract class RequestResponse<T>{
    public abstract void onRequestSuccess(T responseData);
    public abstract void onRequestError(String errorMessage, Throwable throwable);
}
