/*
 * Unchecked base exception with message-plus-cause, cause-only and message-only constructors; the
 * request and websocket exceptions extend it.
 */
package zalsalin.truebar.client.exception;

public class TruebarClientException extends RuntimeException {

    public TruebarClientException(String message, Throwable e) {
        super(message, e);
    }

    public TruebarClientException(Throwable e) {
        super(e);
    }

    public TruebarClientException(String message) {
        super(message);
    }

}
