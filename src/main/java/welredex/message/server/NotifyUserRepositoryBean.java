/*
 * Keeps a table of user names waiting for notification, each row paired with a random number that
 * is replaced on every update. The constructor resolves the UserBean class and creates the random
 * source. initialize must run before add or update, because it sets the logger they write to.
 */
package welredex.message.server;

import welredex.common.Logger;
import welredex.message.MessageResources;
import welredex.message.repository.BaseRepositoryImpl;
import welredex.message.repository.RepositoryConfigProperties;
import welredex.objrepos.ObjectNotInRepositoryException;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;

import java.util.Properties;
import java.util.Random;

import javax.sql.DataSource;

public class NotifyUserRepositoryBean extends BaseRepositoryImpl 
	implements NotifyUserRepository, RepositoryConfigProperties, 
	MessageResources.Keys
{
	private Class beanClass;
	private Random rnd;
	private Logger logger;

	public void initialize( DataSource ds, Properties props, Logger logger )
		throws ObjectRepositoryInitializationException
	{
		// The table name comes from a property, defaulting to ml_qa_notifications, and name is the
		// key column.
		super.initialize(
			props.getProperty( "welredex.qa.db.repository.notifyUser",
				"ml_qa_notifications" ), 
			"nur", beanClass, emptySet, emptySet, props, ds, new String[]{ "name" } );
		this.logger = logger;
	}


	public void add( String user ) 
		throws ObjectRepositoryException
	{
		UserBean ub = new UserBean();
		ub.setName( user );
		// Random id from 0 to Integer.MAX_VALUE - 1; the debug line shows it after a + sign.
		ub.setUser_id( rnd.nextInt( java.lang.Integer.MAX_VALUE ) );
		dr.add( ub );
		logger.debug(NOTIFICATION_FOR_USER.toString( "+" + ub.getUser_id() ));
	}

	public int update( String user ) 
		throws ObjectRepositoryException
	{
		int ret = 0;
		UserBean ub = new UserBean();
		ub.setName( user );
		ub.setUser_id( rnd.nextInt( java.lang.Integer.MAX_VALUE ) );
		// Gives each row with this name a fresh random id and returns the changed-row count; the >
		// log line is written only when that count is above 0.
		ret = dr.updateByCondition( "name = ?", new Object[]{ user }, ub );
		if ( ret > 0 ) {
			logger.debug(NOTIFICATION_FOR_USER.toString( ">" + ub.getUser_id() ));
		}
		return ret;
	}

	public boolean contains( String user ) 
		throws ObjectRepositoryException
	{
		try {
			// Presence is decided by get throwing ObjectNotInRepositoryException; other repository
			// errors reach the caller.
			dr.get( user );
		} catch ( ObjectNotInRepositoryException ex ) {
			return false;
		}
		return true;
	}

	// Removes the user's notification, once it has synchronized.
	public void remove( String user ) 
		throws ObjectRepositoryException
	{
		dr.deleteByCondition( "name = ?", new Object[]{ user } );
	}

	public NotifyUserRepositoryBean()
	{
		// The class is looked up once and kept in the static userBeanClassCache, which all
		// instances share.
		Class beanClass = userBeanClassCache;
		if ( beanClass == null ) {
			beanClass = classForName(
					"welredex.message.server" +
					".NotifyUserRepositoryBean" +
					"$UserBean" 
				);
			userBeanClassCache = beanClass;
		}
		this.beanClass = beanClass;
		rnd = new Random();
	}

	private static Class classForName( String cl ){
		try {
			return Class.forName( cl );
		} catch ( ClassNotFoundException ex ) {
			throw new NoClassDefFoundError( ex.getMessage() );
		}
	}


	public static class UserBean 
	{
		private String name;
		private int id;

		public UserBean(){}

		public void setName( String name ){
			this.name = name;
		}

		public String getName(){
			return name;
		}

		public void setUser_id( int id ){
			this.id = id;
		}

		public int getUser_id(){
			return id;
		}

		public String toString(){
			return name;
		}

		/**
		 * hashCode uses only the id, and equals requires both id and name to match, so equal beans
		 * hash alike.
		 */
		public int hashCode(){
			return id;
		}

		public boolean equals( Object o ){
			if ( !(o instanceof UserBean) ) {
				return false;
			}

			UserBean other = (UserBean)o;
			if ( other.id != id || !other.name.equals( name ) ) {
				return false;
			}

			return true;
		}
	}


	private static Class userBeanClassCache;

}
