/*
 * Subclass of TruebarAuthException whose message is always the fixed text "Invalid credentials".
 */
package zalsalin.truebar.client.exception;

public class TruebarAuthInvalidCredentialsException extends TruebarAuthException {

    public TruebarAuthInvalidCredentialsException() {
        super("Invalid credentials");
    }

}
