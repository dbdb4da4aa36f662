package welredex.objrepos;

/**
 * The rows are locked by another transaction and the lock wait timed out.
 */
public class ObjectLockedException extends ObjectRepositoryException {
    public ObjectLockedException(String message) {
        super(message);
    }
}
