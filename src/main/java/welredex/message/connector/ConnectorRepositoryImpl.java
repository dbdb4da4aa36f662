/*
 * Holds the live connectors in memory, indexed both by key and by address. Every connector added
 * is wrapped in a decorator whose open, close, pause and resume first offer listeners a veto and
 * then report the change. add(id, props) merges layered properties into an MLEnvironment, builds a
 * QAConnectorsLauncher and passes it through add(Connector), so the veto and the indexing apply to
 * it as well. Each operation fires its own event code. All methods that read or change the maps
 * lock the instance.
 */
package welredex.message.connector;

import welredex.common.ExecutionEnvironment;
import welredex.message.repository.MessageEnvironment;
import welredex.message.repository.PropertyBean;
import welredex.message.server.MLEnvironment;
import welredex.objrepos.ObjectNotInRepositoryException;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;
import welredex.objrepos.bean.BeanRepository;
import welredex.objrepos.bean.BeanRepositoryImpl;

import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

public class ConnectorRepositoryImpl
extends BeanRepositoryImpl
implements ConnectorRepository {
    /**
     * Maps each key to the decorator stored for it, never to the raw connector.
     */
    private HashMap connectors = new HashMap();
    /**
     * Maps each address to a Vector of decorators; an address is removed as soon as its Vector
     * empties, so existsByAddress is true only while at least one connector is listed there.
     */
    private HashMap connectorsByAddress = new HashMap();
    /**
     * Remembers, per id, the last non-null props given to add(id, props).
     */
    private HashMap addedProps = new HashMap();
    /**
     * Event source used by add and by the decorators; it is the same object as this.
     */
    Object thiz = this;
    MessageEnvironment menv;

    public ConnectorRepositoryImpl( ExecutionEnvironment exenv ) throws ObjectRepositoryInitializationException {
        this.menv = new MessageEnvironment( exenv );
    }

    public synchronized Connector add( final Connector connector ) throws ObjectRepositoryException {
        // Listeners may veto before anything is stored; a veto leaves both maps unchanged and
        // surfaces as ObjectRepositoryException.
        BeanRepository.ChangeEvent event = new BeanRepository.ChangeEvent( this.thiz, 1, connector );
        try {
            this.fireVetoableChange( event );
        }
        catch ( BeanRepository.ChangeVetoException cve ) {
            throw new ObjectRepositoryException( cve );
        }
        // The getters forward directly to the wrapped connector, while each lifecycle call fires a
        // vetoable event, returns after only logging if vetoed, and otherwise acts and then fires
        // the change.
        Connector decorator = new Connector(){

            public final int getStartupType() {
                return connector.getStartupType();
            }

            public final void notifySender() {
                connector.notifySender();
            }

            public final String getAddress() {
                return connector.getAddress();
            }

            public final String getKey() {
                return connector.getKey();
            }

            public final void pause() {
                BeanRepository.ChangeEvent event = new BeanRepository.ChangeEvent( ConnectorRepositoryImpl.this.thiz, 5, connector );
                try {
                    ConnectorRepositoryImpl.this.fireVetoableChange( event );
                }
                catch ( BeanRepository.ChangeVetoException cve ) {
                    ConnectorRepositoryImpl.this.menv.getLogger().error( cve );
                    return;
                }
                // The change event is fired only after the wrapped call returns.
                connector.pause();
                ConnectorRepositoryImpl.this.fireChange( event );
            }

            public final void resume() {
                BeanRepository.ChangeEvent event = new BeanRepository.ChangeEvent( ConnectorRepositoryImpl.this.thiz, 6, connector );
                try {
                    ConnectorRepositoryImpl.this.fireVetoableChange( event );
                }
                catch ( BeanRepository.ChangeVetoException cve ) {
                    ConnectorRepositoryImpl.this.menv.getLogger().error( cve );
                    return;
                }
                connector.resume();
                ConnectorRepositoryImpl.this.fireChange( event );
            }

            public final void open() {
                BeanRepository.ChangeEvent event = new BeanRepository.ChangeEvent( ConnectorRepositoryImpl.this.thiz, 4, connector );
                try {
                    ConnectorRepositoryImpl.this.fireVetoableChange( event );
                }
                catch ( BeanRepository.ChangeVetoException cve ) {
                    ConnectorRepositoryImpl.this.menv.getLogger().error( cve );
                    return;
                }
                connector.open();
                ConnectorRepositoryImpl.this.fireChange( event );
            }

            public final void close() {
                BeanRepository.ChangeEvent event = new BeanRepository.ChangeEvent( ConnectorRepositoryImpl.this.thiz, 3, connector );
                try {
                    ConnectorRepositoryImpl.this.fireVetoableChange( event );
                }
                catch ( BeanRepository.ChangeVetoException cve ) {
                    ConnectorRepositoryImpl.this.menv.getLogger().error( cve );
                    return;
                }
                connector.close();
                ConnectorRepositoryImpl.this.fireChange( event );
            }

        };
        // A connector with the same key replaces the earlier map entry, and its earlier wrapper
        // leaves the address list. The address list is keyed by the connector's own getAddress value.
        Connector replaced = (Connector)this.connectors.put( connector.getKey(), decorator );
        // Relies on every decorator stored under a key also being listed under its address, so the
        // lookup below finds a Vector.
        if ( replaced != null ) {
            // replaced is the older decorator; its getAddress forwards to the older connector, so
            // it locates that connector's list.
            Vector replacedConnectors = (Vector)this.connectorsByAddress.get( replaced.getAddress() );
            replacedConnectors.remove( replaced );
            if ( replacedConnectors.size() == 0 )
                this.connectorsByAddress.remove( replaced.getAddress() );
        }
        Vector addressConnectors = (Vector)this.connectorsByAddress.get( connector.getAddress() );
        if ( addressConnectors == null ) {
            addressConnectors = new Vector();
            this.connectorsByAddress.put( connector.getAddress(), addressConnectors );
        }
        // The decorator, not the raw connector, is listed, so getByAddress and get return the same
        // wrapped instances.
        addressConnectors.add( decorator );
        // Fired only after both maps are updated; the event carries the raw connector.
        this.fireChange( event );
        return decorator;
    }

    /**
     * Properties are layered with the later layer winning: environment, then the client's stored
     * properties, then props. For example, x=1, x=2 and x=3 give x=3. Null stored values become ""
     * because Properties cannot hold null. Null props stand for the props the id was last added
     * with, so a connector added again after a close keeps the settings of its file.
     */
    public synchronized Connector add( String id, Properties props ) throws ObjectRepositoryException {
        Properties master_props = new Properties();
        master_props.putAll( this.menv.getProperties() );
        // Stored properties are looked up by the client id; a null result means none are stored,
        // and only the environment layer applies.
        PropertyBean[] storedProps = this.menv.getPropertyRepository().getByClient( id );
        if ( storedProps != null ) {
            for ( int i = 0; i < storedProps.length; ++i ) {
                if ( storedProps[ i ].getValue() == null ) {
                    master_props.setProperty( storedProps[ i ].getName(), "" );
                    continue;
                }
                master_props.setProperty( storedProps[ i ].getName(), storedProps[ i ].getValue() );
            }
        }
        if ( props == null ) {
            props = (Properties)this.addedProps.get( id );
        }
        if ( props != null ) {
            this.addedProps.put( id, props );
            master_props.putAll( props );
        }
        MLEnvironment genv = new MLEnvironment( master_props, this.menv );
        // add is synchronized and reentrant, so this nested call runs under the same lock.
        return this.add( new QAConnectorsLauncher( id, genv ) );
    }

    /**
     * The argument is used as a key: both get and connectors.remove look it up in the key map.
     */
    public void close( String address ) throws ObjectRepositoryException {
        Connector connector;
        synchronized ( this ) {
            // An unknown key throws ObjectNotInRepositoryException before any event is fired.
            connector = this.get( address );
            BeanRepository.ChangeEvent event = new BeanRepository.ChangeEvent( this, 2, connector );
            try {
                this.fireVetoableChange( event );
            }
            catch ( BeanRepository.ChangeVetoException cve ) {
                throw new ObjectRepositoryException( cve );
            }
            this.connectors.remove( address );
            // connector is the decorator, so getAddress forwards to the wrapped connector and
            // finds the list it was stored in.
            Vector addressConnectors = (Vector)this.connectorsByAddress.get( connector.getAddress() );
            if ( addressConnectors != null ) {
                addressConnectors.remove( connector );
                if ( addressConnectors.size() == 0 ) {
                    this.connectorsByAddress.remove( connector.getAddress() );
                }
            }
            this.fireChange( event );
        }
        // Runs after the lock is released, so the repository lock is not held while the connector
        // closes. Since this is the decorator, it fires its own vetoable close event, which
        // listeners receive after the removal event.
        connector.close();
    }

    public void closeAll() throws ObjectRepositoryException {
        // Works on a snapshot and closes each connector through its decorator, without removing it
        // from either map.
        Connector[] elem = this.getAll();
        if ( elem != null ) {
            for ( int i = 0; i < elem.length; ++i ) {
                elem[ i ].close();
            }
        }
    }

    public synchronized Connector[] getAll() {
        // Copies into a new array, so callers can iterate without the lock; the order is the
        // HashMap's.
        Object[] a = this.connectors.values().toArray();
        Connector[] result = new Connector[ a.length ];
        System.arraycopy( a, 0, result, 0, result.length );
        return result;
    }

    public synchronized boolean existsByAddress( String address ) throws ObjectRepositoryException {
        return this.connectorsByAddress.containsKey( address );
    }

    public synchronized boolean exists( String key ) throws ObjectRepositoryException {
        return this.connectors.containsKey( key );
    }

    public synchronized Connector[] getByAddress( String address ) throws ObjectRepositoryException {
        Vector addressConnectors = (Vector)this.connectorsByAddress.get( address );
        if ( addressConnectors == null ) {
            // An unknown address gives an empty array, never null.
            return new Connector[ 0 ];
        }
        Object[] a = addressConnectors.toArray();
        Connector[] res = new Connector[ a.length ];
        System.arraycopy( a, 0, res, 0, res.length );
        return res;
    }

    public synchronized Connector get( String key ) throws ObjectRepositoryException {
        Connector connector = (Connector)this.connectors.get( key );
        if ( connector == null ) {
            // An unknown key throws rather than returning null.
            throw new ObjectNotInRepositoryException( key );
        }
        return connector;
    }

}
