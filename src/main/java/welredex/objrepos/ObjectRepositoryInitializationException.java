package welredex.objrepos;

/**
 * A repository could not be set up from its properties.
 */
public class ObjectRepositoryInitializationException extends ObjectRepositoryException {
    public ObjectRepositoryInitializationException(String message) {
        super(message);
    }

    public ObjectRepositoryInitializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public ObjectRepositoryInitializationException(Throwable cause) {
        super(cause);
    }
}
