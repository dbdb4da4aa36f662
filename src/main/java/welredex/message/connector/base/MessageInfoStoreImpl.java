/*
 * Stores and restores a message's gateway tracking data across three repositories opened on one
 * DataSource: a native-ID property for each message and direction, a growing history of status
 * results, and the stored message itself. The constructor opens the repositories in a fixed order.
 * add records the native ID once and appends the current status, while update only appends status.
 * Both retrieve methods resolve a message ID and native ID through the property repository, then
 * toMessageInfo joins the newest status row with the message bean. Status results are flattened
 * into beans by splitting their localizable message into resource name, key and a comma-joined
 * argument string, and rebuilt by parsing that string back into at most two arguments.
 */
package welredex.message.connector.base;

import welredex.common.DefaultResourceBundle;
import welredex.common.Logger;
import welredex.common.StringUtils;
import welredex.message.MessageBean;
import welredex.message.MessageProperties;
import welredex.message.MessageResources;
import welredex.message.StatusResult;
import welredex.message.StatusResultBean;
import welredex.message.connector.GatewayComponentFactory;
import welredex.message.connector.GatewayException;
import welredex.message.connector.GatewayHelper;
import welredex.message.connector.GatewayInitializationException;
import welredex.message.connector.IDInfo;
import welredex.message.connector.MessageInfo;
import welredex.message.connector.MessageInfoStore;
import welredex.message.qa.QAMessageException;
import welredex.message.repository.MainMessageRepository;
import welredex.message.repository.MessageBeanRepository;
import welredex.message.repository.MessageBeanRepositoryBean;
import welredex.message.repository.MessagePropertyBean;
import welredex.message.repository.MessagePropertyRepository;
import welredex.message.repository.MessagePropertyRepositoryBean;
import welredex.message.repository.StatusResultRepository;
import welredex.message.repository.StatusResultRepositoryBean;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Properties;
import java.util.Vector;

import javax.sql.DataSource;

/**
 * Every public instance method is synchronized on the store, so repository calls from different
 * threads run one at a time through this object.
 */
public class MessageInfoStoreImpl implements MessageInfoStore,
                                             MessageResources.Keys,
                                             MessageProperties
{


/* Static attributes */
    private static DefaultResourceBundle msgResources = new MessageResources();


/* Instance attributes */
    private GatewayComponentFactory gwFactory;
    /**
     * Used by close() to log failures, and passed to two of the repositories during construction.
     */
    private Logger logger;
    private String gwID;
    private String gwDestName;

    /**
     * Holds one row per recorded status; add and update only append rows, and reads take the
     * newest by status time.
     */
    private StatusResultRepository statResRepos;
    /**
     * Holds name/value properties keyed by message ID; this class uses it for the native-ID
     * property of each direction.
     */
    private MessagePropertyRepository msgPropRepos;
    /**
     * Supplies the stored message that toMessageInfo wraps; a missing row makes retrieval return
     * null.
     */
    private MessageBeanRepository msgRepos;
    private GatewayHelper gwHelper;


/* Constructors */
    public MessageInfoStoreImpl(GatewayComponentFactory a_gwFactory, DataSource a_datasrc, Properties a_props) throws GatewayInitializationException
    {
        gwFactory = a_gwFactory;
        // The helper supplies the gateway name and connector ID read just below; it must be
        // created before they can be read.
        gwHelper = a_gwFactory.createGatewayHelper();
        logger = a_gwFactory.createLogger();
        gwID = gwHelper.getGatewayName();
        gwDestName = gwHelper.getConnectorId();

        // Repository setup failures are rewrapped as GatewayInitializationException, so a
        // constructor caller sees one checked type. The first failure closes the repositories
        // already set up and stops construction.
        try
        {
            StatusResultRepositoryBean stat_res_repos_bean = new StatusResultRepositoryBean();
            stat_res_repos_bean.initialize(a_datasrc, a_props);
            statResRepos = stat_res_repos_bean;
        }
        catch (ObjectRepositoryInitializationException orie)
        {
            // Nothing else is open when the first repository fails, so there is nothing to close
            // before rethrowing.
            throw new GatewayInitializationException(orie);
        }

        try
        {
            MessagePropertyRepositoryBean msg_prop_repos_bean = new MessagePropertyRepositoryBean();
            msg_prop_repos_bean.initialize(a_datasrc, a_props, logger);
            msgPropRepos = msg_prop_repos_bean;
        }
        catch (ObjectRepositoryInitializationException orie)
        {
            // msgPropRepos and msgRepos are still null at this point, so close() shuts only the
            // status repository thanks to its null checks.
            close();
            throw new GatewayInitializationException(orie);
        }

        try
        {
            // MainMessageRepository is the concrete class behind the MessageBeanRepositoryBean
            // reference.
            MessageBeanRepositoryBean msg_repos_bean = new MainMessageRepository();
            msg_repos_bean.initialize(a_datasrc, a_props, logger);
            msgRepos = msg_repos_bean;
        }
        catch (ObjectRepositoryInitializationException orie)
        {
	        // Here msgRepos is still null while the other two are set, so close() shuts both
	        // earlier repositories.
	        close();
	        throw new GatewayInitializationException(orie);
        }
    } // end of MessageInfoStoreImpl()


    /**
     * Joins the string forms of the arguments with ',' tokens, a null element becoming an empty
     * token; every token but the last is appended with the separator flag set, so three arguments
     * give three tokens and two separators, and a zero-length array gives an empty string.
     */
    private static String argify(Object[] a_args)
    {
        StringWriter sw = new StringWriter();
        for (int i = 0; i < a_args.length; ++i)
        {
            String arg = (a_args[i] != null) ? a_args[i].toString() : "";
            if (i + 1 == a_args.length)
            {
                StringUtils.appendToken(arg, sw, ',', false); // don't add comma
            }
            else
            {
                StringUtils.appendToken(arg, sw, ',', true);
            }
        }

        return sw.toString();
    } // end of argify()


	/**
	 * This package protected method can return a zero-length array.
	 * Callers should not assume that it will always return NULL arguments.
	 * 
	 * @param a_argified_str
	 */
    static Object[] deargify(String a_argified_str)
    {
        // Reverses argify: a null string gives the shared zero-length array, otherwise each token
        // read until nextToken returns null becomes one String element in a fresh array.
        Object[] returnedArgs;
        try
        {
	        if (a_argified_str == null)
	        {
		        returnedArgs = emptyArray;
	        }
	        else 
	        {
		        StringReader sr = new StringReader(a_argified_str);
	            String token = StringUtils.nextToken(sr, ',');
	            if (token == null)
	            {
                	// A non-null string that yields no first token is taken as one empty argument,
                	// not as zero arguments.
                	returnedArgs = new Object[] {""};
	            }
	            else
	            {
		            Vector tmpVector = new Vector();
	                do
	                {
	                    tmpVector.add(token);
	                    token = StringUtils.nextToken(sr, ',');
	                } while (token != null);
	                // Note: We have to allocate a new array every time we do an argify/deargify.
		            returnedArgs = tmpVector.toArray();
	            }
	        }
        }
        catch (IOException ioe)
        {
	        // A read error is printed and then reported as no arguments instead of being thrown.
	        ioe.printStackTrace();
            returnedArgs = emptyArray;
        }
	    return returnedArgs;
    }   // end of deargify()


    static DefaultResourceBundle.LocalizableMessage getLocalizableMessage(String a_msgRes, String a_msgKey, String a_msgArgs)
    {
        DefaultResourceBundle.LocalizableMessage localized_msg = null;

        // Without a stored resource name there is no message to rebuild, and the method returns
        // null without parsing the arguments.
        if (a_msgRes != null)
        {
            Object[] args;
            try
            {
                if (a_msgArgs == null)
                {
	                args = emptyArray;
                }
                else 
                {
                    StringReader sr = new StringReader(a_msgArgs);
                    String token = StringUtils.nextToken(sr, ',');
                    if (token == null)
                    {
                        // token strings can not be empty strings so this must
                        // have been one empty string argument (the first one).
                        args = new Object[] {""};
                    }
                    else 
                    {
	                    Vector tmpVector = new Vector();
                        do
                        {
	                        tmpVector.add(token);
                            token = StringUtils.nextToken(sr, ',');
                        } while (token != null);
                        // Note: We have to allocate a new array every time we do an argify/deargify.
                        args = tmpVector.toArray();
                    }
                }
	        }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                args = emptyArray;
            }

            // The lookup always goes through the static bundle by key; a_msgRes only decides
            // whether a lookup happens at all.
            Object msg = msgResources.getResource(a_msgKey);
            // The argument count picks the cast: a stored string with two tokens calls
            // TwoArg.toLocalizable with both, while three or more tokens raise
            // IllegalArgumentException because only the no-, one- and two-argument forms are
            // handled.
            switch (args.length)
            {
                case 0:
                    localized_msg = ((MessageResources.NoArg)msg).toLocalizable();
                    break;
                case 1:
                    localized_msg = ((MessageResources.OneArg)msg).toLocalizable(args[0]);
                    break;
                case 2:
                    localized_msg = ((MessageResources.TwoArg)msg).toLocalizable(args[0], args[1]);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }

        return localized_msg;
    } // end of getLocalizableMessage()


    /**
     * Rebuilds a StatusResult from one stored row; the message is attached only when a resource
     * name was stored, so a status saved without a localizable message comes back without one.
     */
    private StatusResult unbeanifyStatusResult(StatusResultBean a_bean)
    {
        StatusResult stat_res = null;

        Timestamp timestamp = a_bean.getStatusTime();
        // getTime() already includes the millisecond part of the nanos
        long gmt_milli = timestamp.getTime();
    
        int status_code = a_bean.getStatusCode();

        String msg_resource = a_bean.getMsgResource();
        if (msg_resource != null)
        {
            String msg_key = a_bean.getMsgKey();
            String msg_args = a_bean.getArgs();
            DefaultResourceBundle.LocalizableMessage localized_msg = getLocalizableMessage(msg_resource, msg_key, msg_args);
            stat_res = new StatusResult(status_code, gmt_milli, localized_msg);
        }
        else
            stat_res = new StatusResult(status_code, gmt_milli);

        return stat_res;
    } // end of unbeanifyStatusResult()


    /**
     * This and the next two accessors give the resource, key and argument columns that
     * beanifyStatusResult writes and getLocalizableMessage later reads back.
     */
    public static String getLocalizableMessageClassName(DefaultResourceBundle.LocalizableMessage a_lmsg)
    {
        return a_lmsg.getMessage().getBaseName();
    }


    public static String getLocalizableMessageKey(DefaultResourceBundle.LocalizableMessage a_lmsg)
    {
        return a_lmsg.getMessage().getKey();
    }


    public static String getLocalizableMessageArgs(DefaultResourceBundle.LocalizableMessage a_lmsg)
    {
        String concat_str_args = null;

        Object[] obj_args = a_lmsg.getArgs();
        // A message without an argument array yields null, and beanifyStatusResult then leaves the
        // bean's args unset.
        if (obj_args != null)
        {
            // We use a special character to separate arguments for a Localizable Message
            StringWriter sw = new StringWriter();
            for (int i = 0; i < obj_args.length; ++i)
            {
                String arg = (obj_args[i] != null) ? obj_args[i].toString() : "";
                if (i + 1 == obj_args.length)
                {
                    StringUtils.appendToken(arg, sw, ',', false); // don't add comma
                }
                else
                {
                    StringUtils.appendToken(arg, sw, ',', true);
                }
            }
            concat_str_args = sw.toString();
        }

        return concat_str_args;
    }


    /**
     * Precondition: the last known status must be non-null, which both callers check first. The
     * bean receives the message ID, status code, status time, optional message parts and the
     * destination address.
     */
    private StatusResultBean beanifyStatusResult(MessageInfo a_msgInfo, int a_direction)
    {
        StatusResultBean stat_res_bean = null;
        StatusResult stat_res = a_msgInfo.getLastKnownStatus();       

        // First, beanify the status result.
        stat_res_bean = new StatusResultBean();

        // Copying through getTime() gives the bean its own Timestamp at millisecond precision.
        stat_res_bean.setStatusTime(new Timestamp(stat_res.getTimestamp().getTime()));
        stat_res_bean.setMsgId(a_msgInfo.getID());
        stat_res_bean.setStatusCode(stat_res.getStatusCode());
        DefaultResourceBundle.LocalizableMessage lmsg = stat_res.getLocalizableMessage();
        if (lmsg != null)
        {
            stat_res_bean.setMsgResource(getLocalizableMessageClassName(lmsg));
            stat_res_bean.setMsgKey(getLocalizableMessageKey(lmsg));
            String args = getLocalizableMessageArgs(lmsg);
            if (args != null)
                stat_res_bean.setArgs(args);
        }
        
        stat_res_bean.setAddress(a_msgInfo.getToAddress());

        return stat_res_bean;
    } // end of beanifyStatusResult()


    /**
     * The native-ID property is written only when none exists yet for this message and direction,
     * so a later add with a different native ID keeps the first one; the status, when present, is
     * appended on every call.
     */
    public synchronized void add(MessageInfo a_msgInfo, int a_direction) throws GatewayException
    {
        // Insert the native ID information
        // on the message ID if it is not null.
        String msg_id = a_msgInfo.getID();
        // Without a message ID there is no key for the property, so only the status is stored.
        if (msg_id != null)
        {
            // An unknown direction throws IllegalArgumentException here; it is unchecked and
            // reaches the caller without being wrapped in GatewayException.
            String native_id_prop_name = getNativeIDPropertyName(a_direction);

            try
            {
                MessagePropertyBean msg_prop = msgPropRepos.getByName(msg_id, native_id_prop_name);
                if (msg_prop == null)
                {
                    msg_prop = new MessagePropertyBean();
                    msg_prop.setMsgId(msg_id);
                    msg_prop.setName(native_id_prop_name);
                    msg_prop.setValue(a_msgInfo.getNativeID());
                    msgPropRepos.add(msg_prop);
                }
            }
            catch (ObjectRepositoryException orie)
            {
                throw new GatewayException(orie);
            }
        }

        // Insert current status result (if any).
        if (a_msgInfo.getLastKnownStatus() != null)
        {
            try
            {
                StatusResultBean stat_res_bean = this.beanifyStatusResult(a_msgInfo, a_direction);
                statResRepos.add(stat_res_bean);
            }
            catch (ObjectRepositoryException orie)
            {
                throw new GatewayException(orie);
            }
        }
    } // end of add()


    /**
     * Appends a status row and never touches the native ID, so repeated updates build a history
     * from which toMessageInfo picks the newest row.
     */
    public synchronized void update(MessageInfo a_msgInfo, int a_direction) throws GatewayException
    {
        // Insert current status result (if any).
        if (a_msgInfo.getLastKnownStatus() != null)
        {
            try
            {
                StatusResultBean stat_res_bean = this.beanifyStatusResult(a_msgInfo, a_direction);
                statResRepos.add(stat_res_bean);
            }
            catch (ObjectRepositoryException orie)
            {
                throw new GatewayException(orie);
            }
        }
    } // end of update()


    /**
     * Builds a MessageInfo for one message ID from its stored message, the given native ID and its
     * latest status. It returns null when the message row no longer exists, even if status rows
     * remain.
     */
    private MessageInfo toMessageInfo(String a_msgID, String a_nativeID) throws GatewayException
    {
	    StatusResult stat_res = null;
        MessageInfo msgInfo = null;
        StatusResultBean[] stat_res_beans = null;
        MessageBean msgBean = null;

        final String where_clause = "msgid = ?";
        final Object[] where_args = new Object[] {a_msgID};

        // Order by descending status time.
        final String[] order_bys = new String[] {"statustime desc"};

        try
        {
            // Rows come back newest first, so index 0 below is the latest status; for example,
            // rows with times 100 and 200 yield the row at 200.
            stat_res_beans = statResRepos.getByCondition(where_clause, where_args, order_bys);
            msgBean = msgRepos.getFirstByCondition("msgId = ?", new Object[] {a_msgID}, null);
        }
        catch (ObjectRepositoryException orie)
        {
            throw new GatewayException(orie);
        }
        // The message itself is gone, for example deleted by the delete rules.
        if (msgBean == null)
            return null;

        try 
        {
            // Having no status rows is allowed: the MessageInfo then carries a null last known
            // status.
            if (stat_res_beans != null && stat_res_beans.length > 0)
            {
                IDInfo native_id = new IDInfo(a_nativeID);
                stat_res = unbeanifyStatusResult(stat_res_beans[0]);
                msgInfo = new MessageInfo(msgBean, native_id, stat_res);
            }
            else
            {
                IDInfo native_id = new IDInfo(a_nativeID);
                msgInfo = new MessageInfo(msgBean, native_id, null);
            }
        }
        catch (StatusResult sr)
        {
            // StatusResult is itself throwable here and is rewrapped, as are QA message errors, so
            // callers of the retrieve methods see only GatewayException.
            throw new GatewayException(sr);
        }
        catch (QAMessageException qme)
        {
            throw new GatewayException(qme);
        }

        return msgInfo;
    } // end of toMessageInfo()


    /**
     * Returns null when no native-ID property is recorded for this message and direction, or the
     * message is no longer stored.
     */
    public synchronized MessageInfo retrieve(String a_msgID, int a_direction)
    throws GatewayException
    {
        MessageInfo msgInfo = null;

        try 
        {
	        String native_id_property_name = this.getNativeIDPropertyName(a_direction);
            // The value of this property is the native ID stored by add, and it is passed on as
            // the native ID of the result.
            MessagePropertyBean msg_prop_bean = msgPropRepos.getByName(a_msgID, native_id_property_name);
            if (msg_prop_bean != null)
            {
	            msgInfo = this.toMessageInfo(a_msgID, msg_prop_bean.getValue());
            }
        }
        catch (ObjectRepositoryException orie)
        {
            throw new GatewayException(orie);
        }
        
        return msgInfo;
    } // end of retrieve()


    /**
     * 
     * @param a_nativeID This is the ID of the message within the vendor's system.
     * @param a_direction The message direction (2 for incoming, 1 for outgoing)
     * @return null when the native ID is unknown or the message is no longer stored.
     * @throws GatewayException
     */
    public synchronized MessageInfo retrieve(IDInfo a_nativeID, int a_direction) throws GatewayException
    {
        MessageInfo msgInfo = null;
        try 
        {
        	// Try to get native ID
            String native_id = a_nativeID.getNativeID();
            // An IDInfo without a native ID can't be looked up, so null is returned before the
            // direction is even checked.
            if (native_id == null)
            {
	            return null;
            }

            String native_id_property_name = this.getNativeIDPropertyName(a_direction);

            // Reverse lookup: the property whose name matches the direction and whose value is the
            // native ID gives the message ID needed by toMessageInfo.
            MessagePropertyBean msg_prop_bean = msgPropRepos.getByValue(native_id_property_name, native_id);
            if (msg_prop_bean != null)
            {
	            // Create the MessageInfo object
                msgInfo = this.toMessageInfo(msg_prop_bean.getMsgId(), msg_prop_bean.getValue());
            }
        }
        catch (ObjectRepositoryException orie)
        {
            throw new GatewayException(orie);
        }
        
        return msgInfo;
    } // end of retrieve()


    /**
     * Called both by users and by the constructor after a failed setup, when later repositories
     * may still be null; statResRepos is closed without a check because the constructor calls
     * close() only after setting it. One try covers all three closes, so a failure is logged and
     * any later closes are skipped.
     */
    public synchronized void close()
    {
        try
        {
            statResRepos.close();
            if (msgPropRepos != null)
                msgPropRepos.close();
            if (msgRepos != null)
                msgRepos.close();
        }
        catch (ObjectRepositoryException orie)
        {
            logger.error(orie); // Deliver it.  We are done.
        }
    } // end of close()


    /**
     * Maps direction 1 to the outgoing and 2 to the incoming property name, so one message can
     * hold a separate native ID for each direction.
     */
    private String getNativeIDPropertyName(int a_direction)
    {
        String prop_name = null;
        if (a_direction == 1)
        {
            prop_name = "ias_OutgoingNativeID";
        }
        else if (a_direction == 2)
        {
            prop_name = "ias_IncomingNativeID";
        }
        else
        {
            throw new IllegalArgumentException("Unknown message direction " + a_direction);
        }
        
        return prop_name;
    } // end of getNativeIDPropertyName()
    

	/**
	 * A single zero-length array is returned for every empty argument list; it can be shared
	 * because it has no elements to change.
	 */
	private static final Object [] emptyArray = new Object[0];
} // end of MessageInfoStoreImpl
