/*
 * Keeps destination beans in a table keyed by one NAME column, and add, update, delete and get
 * each go straight to dr. Unlike the sibling repositories, each constructor resolves the bean
 * class through a static cache and then calls initialize itself, so the object is set up once
 * construction returns. The two constructors differ only in the DataSource they pass, and both use
 * empty exclusion sets.
 */
package welredex.message.repository;

import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.dbbean.PropertiesDBBean;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * Bean-based implementation of DestinationBeanRepository.
 * 
 */

public class DestinationBeanRepositoryImpl extends BaseRepositoryImpl implements
		PropertiesDBBean, DestinationBeanRepository, RepositoryConfigProperties {

	// =========================================================
	// Cached Class Loading mechanisms
	private Class beanClass;
	/**
	 * Shared by both constructors, so the class is looked up at most once unless two threads race
	 * on the first construction.
	 */
	private static Class cachedDestinationBeanClass;
	
	public DestinationBeanRepositoryImpl(Properties inProperties)
			throws ObjectRepositoryInitializationException {
		// beanClass must be set before initialize, because it is one of initialize's arguments.
		Class cbClass = cachedDestinationBeanClass;
		if (cbClass == null) {
			cbClass = loadClass("welredex.message.repository.DestinationBean");
			cachedDestinationBeanClass = cbClass;
		}
		beanClass = cbClass;
		// The table name comes from "welredex.qa.db.repository.destination", or
		// "DESTINATIONREPOSITORY" when unset; this constructor passes null where the other passes
		// its DataSource.
		initialize(inProperties.getProperty("welredex.qa.db.repository.destination",
				"DESTINATIONREPOSITORY"), "dbr", beanClass, emptySet, emptySet,
				inProperties, null, new String[] { "NAME" });
	}
	/*
	 * Uses the given DataSource instead of creating one from the properties.
	 */
        public DestinationBeanRepositoryImpl(DataSource inDS,
                                             Properties inProperties)
		throws ObjectRepositoryInitializationException {
		Class cbClass = cachedDestinationBeanClass;
		if (cbClass == null) {
			cbClass = loadClass("welredex.message.repository.DestinationBean");
			cachedDestinationBeanClass = cbClass;
		}
		beanClass = cbClass;
		initialize(inProperties.getProperty("welredex.qa.db.repository.destination",
				"DESTINATIONREPOSITORY"), "dbr", beanClass, emptySet, emptySet,
				inProperties, inDS, new String[] { "NAME" });
	}
	/**
	 * DestinationBean-specific methods.
	 */
	public void add(DestinationBean iDestinationBean)
			throws ObjectRepositoryException {
		dr.add(iDestinationBean);
	}
	public void update(String iName, DestinationBean iBean)
			throws ObjectRepositoryException {
		// The name goes to dr.update as a separate argument, apart from the bean.
		dr.update(iName, iBean);
	}
	public void delete(String iName) throws ObjectRepositoryException {
		dr.delete(iName);
	}
	public DestinationBean get(String iName) throws ObjectRepositoryException {
		// A null from dr.get passes through the cast as null.
		return (DestinationBean) dr.get(iName);
	}
	
	// -----------------------------------------------------------------

	private static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			// The checked exception becomes an Error, so it does not appear in the constructors'
			// throws clauses.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}
}
