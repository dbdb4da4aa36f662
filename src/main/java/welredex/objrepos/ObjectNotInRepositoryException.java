package welredex.objrepos;

/**
 * No object is stored under the given key.
 */
public class ObjectNotInRepositoryException extends ObjectRepositoryException {
    public ObjectNotInRepositoryException(String message) {
        super(message);
    }
}
