package welredex.common;

/**
 * An authenticator refused an operation.
 */
public class AuthenticatorException extends Exception {
    public AuthenticatorException(String message) {
        super(message);
    }
}
