/*
 * Keeps string properties, keyed by a client and a name, in one database table reached through the
 * inherited dr object. Each write fires a vetoable change event, turns a veto into
 * ObjectRepositoryException before touching the table, then changes the table and fires the plain
 * change event. set and the three-argument update both choose between add and update. Queries call
 * dr.getByCondition and copy the Object[] result into a PropertyBean[].
 */
package welredex.message.repository;

import welredex.objrepos.ObjectNotInRepositoryException;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.bean.BeanRepository;
import welredex.objrepos.dbbean.PropertiesDBBean;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * A repository for client properties kept in the global properties table.
 */
public class PropertyRepositoryBean
extends BaseRepositoryImpl
implements PropertiesDBBean,
PropertyRepository,
RepositoryConfigProperties
{


    /**
     * Set by the instance initializer below when the object is built, so it is already non-null
     * when initialize hands it to the base class.
     */
    private Class beanClass;
    public void	   initialize( final DataSource ds, final Properties props )
    throws ObjectRepositoryInitializationException
    {
        // The table name falls back to ml_qa_global_props when the key is absent. The key columns
        // are listed as CLIENT then NAME, the same order in which update and remove supply key
        // values.
        super.initialize( props.getProperty( GLOBAL_PROP_REPOS_TABNAME,
                GLOBAL_PROP_REPOS_TABNAME_DEFAULT),
                "pr",
                beanClass, emptySet, emptySet,
                props,
                ds,
                new String[] { "CLIENT", "NAME" } );
    }


    public void set( final String client, final String name, final String value )
    throws ObjectRepositoryException
    {
        // A read followed by a write: a missing row is inserted through add with a change event of
        // code 1, while an existing row gets its value replaced and goes through update with code
        // 2.
        PropertyBean prop = getByName( client, name );

        if (prop == null) {
            prop = new PropertyBean();
            prop.setClient( client );
            prop.setName( name );
            prop.setValue( value );
            add(prop);
        } else {
            prop.setValue(value);
            update(prop);
        }
    }

    public void update( final String client, final String name, final String value )
    throws ObjectRepositoryException
    {
        final PropertyBean prop = new PropertyBean();
        prop.setClient( client );
        prop.setName( name );
        prop.setValue( value );

        // A veto from update arrives as ObjectRepositoryException and is not caught here. When the
        // fallback runs, listeners first see a vetoable event of code 2 with no matching change
        // event, then the full add sequence with code 1.
        try {
            update( prop );
        } catch ( ObjectNotInRepositoryException oex ) {
            //  -- can't update a record that does not exist,
            // go ahead and add it by catching the exception
            add( prop );
        }
    }

    public void add( final PropertyBean prop )
    throws ObjectRepositoryException
    {
        // The vetoable event goes out before dr.add, so a veto stops the insert. fireChange runs
        // only after dr.add returns, so a failed insert sends no change event.
        final BeanRepository.ChangeEvent event = new BeanRepository.ChangeEvent(this,1,prop);
        try
        {
            fireVetoableChange( event );
        }
        catch( BeanRepository.ChangeVetoException cve ) {
            throw new ObjectRepositoryException( cve );
        }

        dr.add( prop );

        fireChange(event);
    }

    public PropertyBean[]	getByClient( final String client )
    throws ObjectRepositoryException
    {
        final Object[]   rv;
        // A null client selects every row, ordered by client then name; otherwise only that
        // client's rows are selected, ordered by name.
        if (client == null) {
            rv = dr.getByCondition( null, null, new String[] { "client", "name" }, -1 );
        } else {
            rv = dr.getByCondition( "client = ?",
                    new Object[] { client },
                    new String[] { "name" }, -1 );
        }
        // Only a null result gives null here. An empty result becomes an empty array, whereas the
        // other finders return null in both cases.
        if ( rv == null )
            return null;

        final PropertyBean[]  pb = new PropertyBean[ rv.length ];
        // arraycopy checks each element's type, so a row object that is not a PropertyBean raises
        // ArrayStoreException instead of being returned.
        System.arraycopy( rv, 0, pb, 0, rv.length );
        return pb;
    }

    public PropertyBean	getByName( final String client, final String name )
    throws ObjectRepositoryException
    {
        final Object[]   rv;
        rv = dr.getByCondition( "client = ? and name = ?",
                new Object[] { client, name },
                null,
                1 );
        if ( ( rv == null ) || ( rv.length == 0 ) )
            return null;

        return (PropertyBean)rv[0];
    }


    public PropertyBean[]	getByNamesBeginningWith( final String client, final String name )
    throws ObjectRepositoryException
    {
        final Object[]   rv;
        if (client == null) {
            // Appending % turns the name into a LIKE prefix, so "mail." becomes "mail.%". Any % or
            // _ already inside name also acts as a wildcard.
            rv = dr.getByCondition( "name like ?",
                    new Object[] { name + "%" },
                    new String[] { "client", "name" }, -1 );
        } else {
            rv = dr.getByCondition( "client = ? and name like ?",
                    new Object[] { client, name + "%" },
                    new String[] { "name" }, -1 );
        }

        if ( ( rv == null ) || ( rv.length == 0 ) )
            return null;

        final PropertyBean[]  pb = new PropertyBean[ rv.length ];
        System.arraycopy( rv, 0, pb, 0, rv.length );
        return pb;
    }

    public PropertyBean[]	getByValue( final String name )
    throws ObjectRepositoryException
    {
        final Object[]   rv;
        // Filters on the name column only and returns every client's row for that property,
        // ordered by client.
        rv = dr.getByCondition( "name = ?",
                new Object[] { name },
                new String[] { "client" },
                -1 );
        if ( ( rv == null ) || ( rv.length == 0 ) )
            return null;

        final PropertyBean[]  pb = new PropertyBean[ rv.length ];
        System.arraycopy( rv, 0, pb, 0, rv.length );
        return pb;
    }

    public PropertyBean[]	getByValue( final String name, final String val )
    throws ObjectRepositoryException
    {
        final Object[]   rv;
        rv = dr.getByCondition( "name = ? and value = ?",
                new Object[] { name, val },
                new String[] { "client" },
                -1 );
        if ( ( rv == null ) || ( rv.length == 0 ) )
            return null;

        final PropertyBean[]  pb = new PropertyBean[ rv.length ];
        System.arraycopy( rv, 0, pb, 0, rv.length );
        return pb;
    }

    public void	update( final PropertyBean prop )
    throws ObjectRepositoryException
    {
        final BeanRepository.ChangeEvent event = new BeanRepository.ChangeEvent(this,2,prop);
        try
        {
            fireVetoableChange( event );
        }
        catch( BeanRepository.ChangeVetoException cve ) {
            throw new ObjectRepositoryException( cve );
        }

        // The key values follow the CLIENT, NAME column order given in initialize.
        dr.update( new Object[] { prop.getClient(), prop.getName() , }, prop );
        fireChange(event);
    }


    public void	updateClient( final String oldclId, final String newclId )
    throws ObjectRepositoryException
    {
        // The event carries the old and new client ids as a String array instead of a bean. The
        // update renames CLIENT on every row that had the old id.
        final BeanRepository.ChangeEvent event = new BeanRepository.ChangeEvent(this,5,new String[] {oldclId,newclId} );
        try
        {
            fireVetoableChange( event );
        }
        catch( BeanRepository.ChangeVetoException cve ) {
            throw new ObjectRepositoryException( cve );
        }


        dr.update( new String[] { "CLIENT" },
                new Object[] { oldclId },
                new String[] { "CLIENT" },
                new Object[] { newclId } );

        fireChange(event);
    }


    public void	remove( final PropertyBean prop )
    throws ObjectRepositoryException
    {
        final BeanRepository.ChangeEvent event = new BeanRepository.ChangeEvent(this,3,prop);
        try
        {
            fireVetoableChange( event );
        }
        catch( BeanRepository.ChangeVetoException cve ) {
            throw new ObjectRepositoryException( cve );
        }

        dr.delete( new Object[] { prop.getClient(), prop.getName() } );

        fireChange(event);
    }

    public void	removeByClient( final String client )
    throws ObjectRepositoryException
    {
        // The event carries only the client string, and the delete removes every row whose CLIENT
        // equals it.
        final BeanRepository.ChangeEvent event = new BeanRepository.ChangeEvent(this,4,client);
        try
        {
            fireVetoableChange( event );
        }
        catch( BeanRepository.ChangeVetoException cve ) {
            throw new ObjectRepositoryException( cve );
        }

        dr.delete( new String[] { "CLIENT" },
                new Object[] { client } );

        fireChange(event);
    }


    {
        // Looks up the PropertyBean class once and keeps it in the static field, so later
        // instances reuse the cached Class.
        beanClass =  cachedPropertyBeanClass != null ? cachedPropertyBeanClass :
            ( cachedPropertyBeanClass = classForName( "welredex.message.repository.PropertyBean" ));
    }

    private static Class          cachedPropertyBeanClass;

    /**
     * ClassNotFoundException is checked, and an instance initializer may only throw checked
     * exceptions that every constructor declares. It is therefore rethrown as the unchecked
     * NoClassDefFoundError.
     */
    private static Class classForName( String str )
    {
        try { return Class.forName( str );    }
        catch( ClassNotFoundException cnfe ) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}
