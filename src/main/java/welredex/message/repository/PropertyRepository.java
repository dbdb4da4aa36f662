package welredex.message.repository;

import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.bean.BeanRepository;

/**
 * Client properties: named values per client. The getters that return arrays give null when
 * nothing matches.
 */
public interface PropertyRepository extends BeanRepository
{
    // Adds the property, or updates it when the client already has it.
    void set(String client, String name, String value) throws ObjectRepositoryException;
    void update(String client, String name, String value) throws ObjectRepositoryException;
    void add(PropertyBean prop) throws ObjectRepositoryException;
    void update(PropertyBean prop) throws ObjectRepositoryException;
    void updateClient(String oldClient, String newClient) throws ObjectRepositoryException;
    void remove(PropertyBean prop) throws ObjectRepositoryException;
    void removeByClient(String client) throws ObjectRepositoryException;

    PropertyBean[] getByClient(String client) throws ObjectRepositoryException;
    PropertyBean getByName(String client, String name) throws ObjectRepositoryException;
    PropertyBean[] getByNamesBeginningWith(String client, String prefix) throws ObjectRepositoryException;
    // The server store reads this as "every client's property of this name".
    PropertyBean[] getByValue(String name) throws ObjectRepositoryException;
    PropertyBean[] getByValue(String name, String value) throws ObjectRepositoryException;
}
