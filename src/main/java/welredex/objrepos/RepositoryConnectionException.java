package welredex.objrepos;

/**
 * No connection to the repository's database could be had.
 */
public class RepositoryConnectionException extends ObjectRepositoryException {
    public RepositoryConnectionException(String message) {
        super(message);
    }
}
