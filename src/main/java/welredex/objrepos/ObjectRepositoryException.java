package welredex.objrepos;

/**
 * A repository operation failed. The cause, when given, is the underlying SQL or bean error.
 */
public class ObjectRepositoryException extends Exception {
    public ObjectRepositoryException(String message) {
        super(message);
    }

    public ObjectRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public ObjectRepositoryException(Throwable cause) {
        super(cause);
    }
}
