/*
 * Unchecked exception built either from a wrapped cause or from a plain message;
 * TruebarAuthInvalidCredentialsException extends it.
 */
package zalsalin.truebar.client.exception;

public class TruebarAuthException extends RuntimeException {

    public TruebarAuthException(Throwable e) {
        super(e);
    }

    public TruebarAuthException(String message) {
        super(message);
    }

}
