/*
 * Stores status result beans in the status-history table through the inherited dr object.
 * initialize passes the table name, bean class, the except set and the key column seqno to the
 * base class. add inserts a bean, and getByCondition returns matching rows as a typed array.
 * Unlike PropertyRepositoryBean, writes here fire no change events.
 */
package welredex.message.repository;

import welredex.message.StatusResultBean;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.dbbean.PropertiesDBBean;

import java.util.HashSet;
import java.util.Properties;

import javax.sql.DataSource;

/**
Repository for the message status history.
*/
public class StatusResultRepositoryBean 
extends BaseRepositoryImpl
implements PropertiesDBBean,
StatusResultRepository,
RepositoryConfigProperties
{

    public void	initialize( final DataSource ds, final Properties props)
    throws ObjectRepositoryInitializationException
    {
        super.initialize( props.getProperty( MSG_STATUS_HISTORY_REPOS_TABNAME,
                MSG_STATUS_HISTORY_REPOS_TABNAME_DEFAULT),
               "srr",
               beanClass,
               except, except,
               props,
               ds, new String[] { "seqno" } );
    }

		public void add( final StatusResultBean status ) 
    throws ObjectRepositoryException
    {
        dr.add(status);
    }

  	public StatusResultBean[] getByCondition( String where,
                                              Object[] args,
                                              String[] orderby )
    throws ObjectRepositoryException
    {
        final Object[] rv = dr.getByCondition( where, args, orderby );
        // Both a null and an empty result give null, never an empty array. where, args and orderby
        // are handed to dr unchanged.
        if ( ( rv == null ) || ( rv.length == 0 ) )
            return null;

        final StatusResultBean[]  pb = new StatusResultBean[ rv.length ];
        System.arraycopy( rv, 0, pb, 0, rv.length );
        return pb;
    }



    private Class beanClass;
    
    /**
     * Filled once in the static block and passed for both set arguments of the base initialize. It
     * names seqno, which is also the key column, and two other fields.
     */
    private static HashSet except = new HashSet();
    static {
        except.add("seqno");
        except.add("messageInfo");
        except.add("message");
    }

    {
        // Uses the same one-time class lookup as PropertyRepositoryBean, cached in the static
        // field.
        beanClass =  cachedStatusResultBeanClass != null ? cachedStatusResultBeanClass :
            ( cachedStatusResultBeanClass = classForName( "welredex.message.StatusResultBean" ));
    }

    private static Class          cachedStatusResultBeanClass;

    private static Class classForName( String str )
    {
        try { return Class.forName( str );    }
        catch( ClassNotFoundException cnfe ) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }


}
