/*
 * Converts status results to and from QA messages so a status can be sent as a reply and rebuilt
 * by the receiver. resultToMessage first copies the properties that subclasses of StatusResult
 * add, found by bean introspection that stops at StatusResult. It then writes the base fields and
 * the parts of any localizable message as message properties. messageToResult reverses this,
 * creating the class named in the "class" property. getMessage wraps resultToMessage to address a
 * reply to a status request, and the StatusResult class is loaded once into a static field that
 * every instance uses as the introspection stop class.
 */
package welredex.message.connector.base;

import welredex.common.DefaultResourceBundle;
import welredex.common.Logger;
import welredex.common.StringUtils;
import welredex.message.MessageResources;
import welredex.message.StatusResult;
import welredex.message.connector.GatewayComponentFactory;
import welredex.message.connector.GatewayException;
import welredex.message.connector.GatewayInitializationException;
import welredex.message.connector.StatusRequest;
import welredex.message.msg.MessageFormatException;
import welredex.message.qa.QAAddress;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qa.QAMessageFactory;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class StatusReportHelper
    implements welredex.message.MessageResources.Keys  
{
    /**
     * Stop class for every Introspector call: only properties declared below this class are
     * copied, which is why the base StatusResult fields are handled explicitly.
     */
    private Class	        limitClass;
    private QAMessageFactory	messageFactory;
    private Logger            logger;


    /**
     * Set on the first construction and reused by later instances; a missing class surfaces as
     * NoClassDefFoundError from loadClass instead of a checked exception.
     */
    private static Class	statusResultClass;
    
    public 
    StatusReportHelper( GatewayComponentFactory componentFactory, Properties prop ) 
	throws GatewayInitializationException 
    {
	if ( statusResultClass == null ) {
	    statusResultClass = loadClass("welredex.message.StatusResult");
	}
	limitClass = statusResultClass;
	logger   = componentFactory.createLogger();
	messageFactory = componentFactory.createMessageFactory();

    }


    /**
     * Builds a text message whose properties describe the result; a null result yields an empty
     * message with no properties set.
     */
    public QAMessage
    resultToMessage( StatusResult result ) throws QAMessageException, GatewayException {
	QAMessage message = messageFactory.createTextMessage();

	if ( result == null ) { return message; }	

	//status result attributes found in derived classes
	beanToMessage( result, message );

	//status result attributes found in super class
	message.setIntProperty   ( "statusCode", result.getStatusCode() );
	message.setLongProperty  ( "timestamp",  result.getTimestampAsLong() );
	message.setStringProperty( "statusDescription",result.getMessage() );
	// The localizable message is flattened into up to three string properties so messageToResult
	// can rebuild it through MessageInfoStoreImpl.getLocalizableMessage.
	DefaultResourceBundle.LocalizableMessage lm = result.getLocalizableMessage();
	if ( lm != null ) {
	    String	bn = lm.getMessage().getBaseName();
	    String	rk = lm.getMessage().getKey();
	    Object[]	args = lm.getArgs();
	    String      a = null;

	    if ( args != null ) {
		StringWriter sw = new StringWriter();

		// Arguments are joined into one comma-separated string; null arguments become empty
		// strings instead of failing on toString, and only the last argument is appended with the
		// trailing flag false.
		for ( int x=0; x<args.length; x++ ) {
		    String t = (args[x]==null) ? "" : args[x].toString();
		    if ( x+1 == args.length ) {
			StringUtils.appendToken( t, sw, ',', false ); 
		    }
		    else {
			StringUtils.appendToken( t, sw, ',', true ); 
		    }
		}

		a = sw.toString();
	    }

	    
	    // Bundle, key and arguments are written only when both bundle name and key are present, so
	    // arguments are never written on their own.
	    if ( bn != null && rk != null ) {
		message.setStringProperty( "resourceBundle", bn );
		message.setStringProperty( "resourceKey", rk );
		if ( a != null ) {
		    message.setStringProperty( "resourceArgs", a );
		}
	    }
	}

	return message;
    }

    /**
     * Rebuilds a result from a message made by resultToMessage. When the message names a class,
     * messageToBean creates it and fills its subclass properties, and the cast throws
     * ClassCastException if that class is not a StatusResult. Without a class property a plain
     * StatusResult is used. Each base field is applied only when its property exists, so otherwise
     * the new object keeps its defaults.
     */
    public StatusResult
    messageToResult( QAMessage message ) throws QAMessageException, GatewayException {
	StatusResult   result = (StatusResult) messageToBean( message );

	if ( result == null ) { result = new StatusResult(); }

	//status result attributes found in super class
	if ( message.propertyExists("statusCode") ) {
	    result.setStatusCode( message.getIntProperty ("statusCode") );
	}

	if ( message.propertyExists("resourceBundle") ) {
	    String	bn = message.getStringProperty("resourceBundle");
	    String      rk = message.getStringProperty("resourceKey");
	    String      a = null;

	    // Both bundle name and key must be non-null to rebuild the localizable message; the
	    // argument string is optional and is passed as null when absent.
	    if ( bn != null && rk != null ) {
		if ( message.propertyExists("resourceArgs") ) {
		    a = message.getStringProperty("resourceArgs");
		}
		
		DefaultResourceBundle.LocalizableMessage lz = 
		    MessageInfoStoreImpl.getLocalizableMessage( bn, rk, a );
		result.setLocalizableMessage( lz );
	    }
	}

	if ( message.propertyExists("timestamp") ) {
	    result.setTimestampAsLong(message.getLongProperty("timestamp"));
	}

	return result;
    }

    /**
     * Builds the reply for a status request: the message gets type 2, and its in-reply-to ID is
     * the parent ID from the request's message info. Returns null when the request has no response
     * address, and the message built before that check is discarded.
     */
    public QAMessage
    getMessage( StatusRequest request, StatusResult result ) 
	throws QAMessageException, GatewayException {
	
	QAMessage mesg = resultToMessage( result );
	mesg.setIntProperty(
		"ias_MessageType",
		2
	    );
	mesg.setInReplyToID( request.getMessageInfo().getParentID() );

	QAAddress addr = request.getResponseAddress();

	if ( addr == null ) {
	    return null; //can't return result and don't know where to respond to
	}
	
	mesg.setAddress( addr.toString() );

	return mesg;
    }

    /**
     * Returns the introspection data for b up to the stop class, or null when b is the stop class
     * itself.
     */
    private BeanInfo getBeanInfo(String frm, Class b)
	    			throws GatewayException
    {
	BeanInfo 	   bi = null;

	if ( !b.equals(limitClass) ) {
	    try {
		bi = Introspector.getBeanInfo(b, limitClass );
	    }
	    catch ( IntrospectionException ex ) {
		throw new GatewayException(
		    PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
		    ex
		    );
	    }
	}

	return bi;
    }
    
    /**
     * Same lookup as the overload above, using the object's runtime class.
     */
    private BeanInfo getBeanInfo(Object o)throws GatewayException
    {
	Class b = o.getClass();
	BeanInfo 	   bi = null;

	if ( !b.equals(limitClass) ) {
	    try {
		bi = Introspector.getBeanInfo(b, limitClass );
	    }
	    catch ( IntrospectionException ex ) {
		throw new GatewayException(
		    PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
		    ex
		    );
	    }
	}

	return bi;
    }


    private void beanToMessage( Object o, QAMessage mesg ) 
	throws QAMessageException, GatewayException
    {
	beanToMessage(o,mesg,null);
    }


    /**
     * Writes the "class" property with the runtime class name, then each readable, non-null
     * property declared below the stop class under prfx plus the property name. When o's class is
     * exactly the stop class nothing is written, not even "class", so messageToResult falls back
     * to a new StatusResult.
     */
    private void beanToMessage( Object o, QAMessage mesg, String prfx ) 
	throws QAMessageException, GatewayException
    {
	Class b = o.getClass();
	BeanInfo 	   bi = null;

	if ( !b.equals(limitClass) ) {
	    try {
		bi = Introspector.getBeanInfo(b, limitClass );
	    }
	    catch ( IntrospectionException ex ) {
		throw new GatewayException(
		    PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
		    ex
		    );
	    }
	}

	if ( bi == null ) return;

	PropertyDescriptor[] pda    = bi.getPropertyDescriptors();

	mesg.setStringProperty( "class", o.getClass().getName() );

	for ( int x=0; x<pda.length; x++ ) {
	    PropertyDescriptor	pdx = pda[x];
	    Method		m = pdx.getReadMethod();

	    // Write-only properties have no getter and are skipped.
	    if ( m == null ) {  
		continue;
	    }

	    try {
		Object oa = m.invoke( o, (Object[])null );

		// Null values are left out, so on the receiving side the setter is not called and the new
		// object keeps its default.
		if ( oa == null ) {  
		    continue;
		}

		// Example: a property named retryCount with prefix "x." is stored under "x.retryCount",
		// and with no prefix under "retryCount".
		mesg.setObjectProperty( (prfx == null) ? pdx.getName() : (prfx + pdx.getName()), oa );
	    }
	    catch ( IllegalAccessException ex ) {
		// Each reflective or format failure is wrapped in the same GatewayException, keeping the
		// cause.
		throw new GatewayException(
		    PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
		    ex
		    );
	    }
	    catch ( IllegalArgumentException ex ) {
		throw new GatewayException(
		    PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
		    ex
		    );
	    }
	    catch ( InvocationTargetException ex ) {
		throw new GatewayException(
		    PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
		    ex
		    );
	    }
	    catch ( MessageFormatException ex ) {
		throw new GatewayException(
		    PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
		    ex
		    );
	    }
	}
    }

    /**
     * Sets each writable property of o that has a matching message property, looked up by the bare
     * property name; missing values and read-only properties are skipped. A value whose type does
     * not fit the setter raises IllegalArgumentException, rethrown as GatewayException.
     */
    private void messageToBean( QAMessage mesg, Object o ) 
	throws QAMessageException, GatewayException
    {
	Class b = o.getClass();
	BeanInfo 	   bi = null;

	if ( !b.equals(limitClass) ) {
	    try {
		bi = Introspector.getBeanInfo(b, limitClass );
	    }
	    catch ( IntrospectionException ex ) {
		throw new GatewayException(
		    PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
		    ex
		    );
	    }
	}

	if ( bi == null ) return;

	PropertyDescriptor[] pda    = bi.getPropertyDescriptors();

	for ( int x=0; x<pda.length; x++ ) {
	    PropertyDescriptor	pdx = pda[x];

	    String propName = pdx.getName();

	    String mPropName = null;

	    if ( mPropName == null ) mPropName = propName;
	    else                     mPropName += propName;

	    Object  p = mesg.getObjectProperty( mPropName );

	    if ( p == null ) continue;

	    Method m = pdx.getWriteMethod();

	    if ( m == null ) {  
		continue;
	    }

	    try {
		m.invoke( o, new Object[] { p } );
	    }
	    catch ( IllegalAccessException ex ) {
		throw new GatewayException(
		    PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
		    ex
		    );
	    }
	    catch ( IllegalArgumentException ex ) {
		throw new GatewayException(
		    PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
		    ex
		    );
	    }
	    catch ( InvocationTargetException ex ) {
		throw new GatewayException(
		    PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
		    ex
		    );
	    }
	}
    }

    /**
     * Like the overload above, but each value is read from prfx plus the property name, the
     * counterpart of beanToMessage with a prefix.
     */
    private void messageToBean( QAMessage mesg, String prfx, Object o ) 
	throws QAMessageException, GatewayException
    {
	Class b = o.getClass();
	BeanInfo 	   bi = null;

	if ( !b.equals(limitClass) ) {
	    try {
		bi = Introspector.getBeanInfo(b, limitClass );
	    }
	    catch ( IntrospectionException ex ) {
		throw new GatewayException(
		    PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
		    ex
		    );
	    }
	}

	if ( bi == null ) return;

	PropertyDescriptor[] pda    = bi.getPropertyDescriptors();

	for ( int x=0; x<pda.length; x++ ) {
	    PropertyDescriptor	pdx = pda[x];

	    Object  p = mesg.getObjectProperty( (prfx == null) ? pdx.getName() : (prfx + pdx.getName()) );

	    if ( p == null ) continue;

	    Method m = pdx.getWriteMethod();

	    if ( m == null ) {  
		continue;
	    }

	    try {
		m.invoke( o, new Object[] { p } );
	    }
	    catch ( IllegalAccessException ex ) {
		throw new GatewayException(
		    PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
		    ex
		    );
	    }
	    catch ( IllegalArgumentException ex ) {
		throw new GatewayException(
		    PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
		    ex
		    );
	    }
	    catch ( InvocationTargetException ex ) {
		throw new GatewayException(
		    PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
		    ex
		    );
	    }
	}
    }


    /**
     * Creates an instance of the class named in the "class" property through its no-argument
     * constructor and fills it as messageToBean(mesg, o) does. Returns null when no class is
     * named; an unknown, abstract or inaccessible class ends in GatewayException.
     */
    private Object messageToBean( QAMessage mesg ) 
	throws QAMessageException, GatewayException
    {
	String className = mesg.getStringProperty("class");

	if ( className == null ) { return null; }

	try {
	    Object o = Class.forName(className).newInstance();

	    Class b = o.getClass();
	    BeanInfo 	   bi = null;

	    if ( !b.equals(limitClass) ) {
		try {
		    bi = Introspector.getBeanInfo(b, limitClass );
		}
		catch ( IntrospectionException ex ) {
		    throw new GatewayException(
			PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
			ex
			);
		}
	    }

	    // The stop class adds no properties, so the new instance is returned as created.
	    if ( bi == null ) return o;

	    PropertyDescriptor[] pda    = bi.getPropertyDescriptors();

	    for ( int x=0; x<pda.length; x++ ) {
		PropertyDescriptor	pdx = pda[x];

		String propName = pdx.getName();

		String mPropName = null;

		if ( mPropName == null ) mPropName = propName;
		else                     mPropName += propName;

		Object  p = mesg.getObjectProperty( mPropName );

		if ( p == null ) continue;

		Method m = pdx.getWriteMethod();

		if ( m == null ) {  
		    continue;
		}

		try {
		    m.invoke( o, new Object[] { p } );
		}
		catch ( IllegalAccessException ex ) {
		    throw new GatewayException(
			PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
			ex
			);
		}
		catch ( IllegalArgumentException ex ) {
		    throw new GatewayException(
			PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
			ex
			);
		}
		catch ( InvocationTargetException ex ) {
		    throw new GatewayException(
			PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
			ex
			);
		}
	    }

	    return o;
	}
	catch ( ClassNotFoundException ex ) {
	    throw new GatewayException(
		PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
		ex
		);
	}
	catch ( InstantiationException ex ) {
	    throw new GatewayException(
		PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
		ex
		);
	}
	catch ( IllegalAccessException ex ) {
	    throw new GatewayException(
		PROBLEM_CREATING_STATUS_RESULT.toLocalizable(),
		ex
		);
	}
    }

    /**
     * Turns the checked ClassNotFoundException into an Error carrying the same message, so the
     * constructor need not declare it.
     */
    private static Class loadClass( String name ) {
	try {
	    return Class.forName( name );
	}   
	catch ( ClassNotFoundException ex ) {
	    String message = ex.getMessage();
	    throw new NoClassDefFoundError(message);
	}   
    }

}
