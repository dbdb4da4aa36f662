/*
 * Declares storage of DestinationBean records keyed by name. Update and delete find a record by a
 * name argument, while add takes the name from the bean itself.
 */
package welredex.message.repository;

import welredex.objrepos.ObjectRepositoryException;

/**
 * Destinations by name.
 */
public interface DestinationBeanRepository
{
	void add(DestinationBean dest) throws ObjectRepositoryException;
	void update(String name, DestinationBean dest) throws ObjectRepositoryException;
	void delete(String name) throws ObjectRepositoryException;
	DestinationBean get(String name) throws ObjectRepositoryException;
	void close() throws ObjectRepositoryException;
}
