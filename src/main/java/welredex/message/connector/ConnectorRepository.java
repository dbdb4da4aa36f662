/*
 * Declares the operations on the server's live connectors: adding one as an object or from an id
 * and properties, closing one by key or all of them, and finding them by key or by address, where
 * one address can return several connectors.
 */
package welredex.message.connector;

import welredex.objrepos.ObjectRepositoryException;

import java.util.Properties;

/**
 * The live connectors of the server, by key and by address.
 */
public interface ConnectorRepository {

    public Connector add(Connector pConnector) throws ObjectRepositoryException;
    public Connector add(String pId, Properties pProps) throws ObjectRepositoryException;
    public void close(String pKey) throws ObjectRepositoryException;
    public void closeAll() throws ObjectRepositoryException;
    public Connector[] getAll() throws ObjectRepositoryException;
    public boolean exists(String pKey) throws ObjectRepositoryException;
    public boolean existsByAddress(String pAddress) throws ObjectRepositoryException;
    public Connector[] getByAddress(String pAddress) throws ObjectRepositoryException;
    public Connector get(String pKey) throws ObjectRepositoryException;

}
