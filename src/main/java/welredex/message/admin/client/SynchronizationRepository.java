package welredex.message.admin.client;

import welredex.common.ExecutionEnvironment;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;

/**
 * The client's synchronization status, as the client tables hold it.
 */
public interface SynchronizationRepository
{
	void initialize(ExecutionEnvironment exenv) throws ObjectRepositoryInitializationException;

	SynchronizationBean get() throws ObjectRepositoryException;
}
