package welredex.objrepos.db;

import welredex.common.Logger;
import welredex.objrepos.ObjectNotInRepositoryException;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * A database repository whose objects are found by the values of fixed key columns. Getting,
 * updating or deleting a key that has no row throws ObjectNotInRepositoryException.
 */
public class KeyedObjectRepositoryDB extends ObjectRepositoryDB
{
	protected String[] keyCols;

	/**
	 * The key column names may be given in any case: they get the helper's case conversion.
	 */
	public void initialize(Properties props, DataSource dataSource, SchemaHelper schemaHelper,
		ObjectSQLHelper h, String[] keyCols, Logger logger)
		throws ObjectRepositoryInitializationException
	{
		initialize(props, dataSource, schemaHelper, h, logger);
		this.keyCols = convertCase(keyCols);
	}

	public Object get(Object key)
		throws ObjectRepositoryException
	{
		return get(new Object[] { key });
	}

	/**
	 * The values are in the order of the key columns.
	 */
	public Object get(Object[] keys)
		throws ObjectRepositoryException
	{
		Object[] objs = get(keyCols, keys, null, 1);
		if( objs.length == 0 )
			throw new ObjectNotInRepositoryException(keysToString(keyCols, keys));
		return objs[0];
	}

	public void update(Object key, Object obj)
		throws ObjectRepositoryException
	{
		update(new Object[] { key }, obj);
	}

	public void update(Object[] keys, Object obj)
		throws ObjectRepositoryException
	{
		if( update(keyCols, keys, obj) == 0 )
			throw new ObjectNotInRepositoryException(keysToString(keyCols, keys));
	}

	public void delete(Object key)
		throws ObjectRepositoryException
	{
		delete(new Object[] { key });
	}

	public void delete(Object[] keys)
		throws ObjectRepositoryException
	{
		if( delete(keyCols, keys) == 0 )
			throw new ObjectNotInRepositoryException(keysToString(keyCols, keys));
	}
}
