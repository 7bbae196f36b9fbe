/*
 * Unchecked exception that wraps an underlying cause together with a descriptive message.
 */
package zalsalin.truebar.client.exception;

public class AudioInitException extends RuntimeException {

    public AudioInitException(String message, Throwable e) {
        super(message, e);
    }

}
