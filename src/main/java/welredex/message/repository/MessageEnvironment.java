/*
 * Builds the message repositories for either a server store or a client store, hands them out
 * through getters, and sends messages through a non-transacted repository that wraps the main
 * message repository. For a client store the constructor first rewrites five table-name properties
 * so that every repository it then initializes reads client tables. A client store gets only the
 * message, global property and delivery repositories, and its other repository fields stay null.
 * sendMessage assigns a random ID, converts the message to a MessageBean and stores it, logging
 * any failure. Server system messages are built as XML by serverActionText, given the password
 * from getServerPassword, and sent to the server's system address.
 */
package welredex.message.repository;

import welredex.common.ExecutionEnvironment;
import welredex.common.Logger;
import welredex.message.MessageBean;
import welredex.message.MessageProperties;
import welredex.message.msg.MessageException;
import welredex.message.msg.MessageMA;
import welredex.message.msg.TextMessageMA;
import welredex.message.qa.QAMessageException;
import welredex.message.qarepository.QAMessageHelper;
import welredex.message.server.MessageStagingRepository;
import welredex.message.server.MessageStagingRepositoryBean;
import welredex.message.server.NotifyUserRepository;
import welredex.message.server.NotifyUserRepositoryBean;
import welredex.message.server.ServerActionTags;
import welredex.message.server.ServerConfigProperties;
import welredex.message.server.StatusStagingRepository;
import welredex.message.server.StatusStagingRepositoryBean;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;
import java.util.Random;

import javax.sql.DataSource;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Execution environment giving access to the message repositories.
 *
 */

public class MessageEnvironment implements ExecutionEnvironment,
    RepositoryConfigProperties, ServerConfigProperties, MessageProperties, 
    ServerActionTags
{
  
  ////////////////////////////
  // PRIVATE DATA MEMBERS
  ////////////////////////////
  
  private ExecutionEnvironment env;
  /**
   * Fixed at construction; it decides which repositories exist and whether triggerSendReceive is
   * allowed.
   */
  private boolean isServerStore;
  private MessageBeanRepositoryBean msgRepos;
  private MessagePropertyRepositoryBean propRepos;
  private NotifyUserRepositoryBean notifierRepos;
  /**
   * Set only for a server store, like the two staging fields below, propRepos and notifierRepos;
   * on a client store their getters return null.
   */
  private StatusStagingRepository statusStagingRepos;
  private MessageStagingRepository msgStagingRepos;
  private MessageStagingRepository lightMsgStagingRepos;
  private PropertyRepository gpropRepos;
  private DeliveryRepositoryImpl deliveryRepos;
  /**
   * Wraps msgRepos and is the repository sendMessage stores into, in both store modes.
   */
  private NonTransactedMessageRepositoryImpl ntMsgRepos;
  /**
   * One generator shared by all sendMessage calls on this environment; java.util.Random is
   * thread-safe, so concurrent calls can share it.
   */
  private Random rnd = new Random();
  /**
   * Starts as env's logger but can be replaced by setLogger; the repositories keep the logger they
   * were initialized with.
   */
  private Logger logger;
  
  /////////////////////////////////////////////
  // CONSTRUCTORS
  /////////////////////////////////////////////
  
  public MessageEnvironment(ExecutionEnvironment env, boolean isServerStore)
    throws ObjectRepositoryInitializationException
  {
    this.env = env;
    this.logger = env.getLogger();
    this.isServerStore = isServerStore;
    // The client table names must be in the properties before any initialize call below, because
    // each repository reads its table name from them, e.g. "welredex.qa.db.repository.msgprop".
    if (!isServerStore)
    {
      // Client stores use the client-side tables
      Properties prop = this.env.getProperties();
      // Written into the Properties returned by env.getProperties(), which is the same call each
      // initialize below reads from.
      prop.setProperty(
          "welredex.qa.db.repository.msgprop",
          "ml_qa_user_group.ml_qa_repository_props_client");
      prop.setProperty(
          "welredex.qa.db.repository.message",
          "ml_qa_user_group.ml_qa_messages_client");
      prop.setProperty(
          "welredex.qa.db.repository.messagebody",
          "ml_qa_user_group.ml_qa_repository_client");
      prop.setProperty(
          "welredex.qa.db.repository.delivery",
          "ml_qa_user_group.ml_qa_delivery_client");
      prop.setProperty(
          "welredex.qa.db.repository.globalprop",
          "ml_qa_user_group.ml_qa_global_props_client");
    }
    // Each branch builds the message, global property and delivery repositories from server or
    // client classes; only the server branch also builds the property, notifier and staging
    // repositories.
    if (isServerStore)
    {
      msgRepos = new MainMessageRepository();
      msgRepos.initialize(env.getDataSource(), env.getProperties(), env.getLogger());
      // The cast on the next line is needed because gpropRepos is typed as the PropertyRepository
      // interface while initialize is called on the concrete class.
      gpropRepos = new PropertyRepositoryBean();
      ((PropertyRepositoryBean)gpropRepos).initialize(env.getDataSource(), env.getProperties());
      deliveryRepos = new DeliveryRepositoryImpl();
      deliveryRepos.initialize(env.getDataSource(), env.getProperties());
      propRepos = new MessagePropertyRepositoryBean();
      propRepos.initialize(env.getDataSource(), env.getProperties(), env.getLogger());
      notifierRepos = new NotifyUserRepositoryBean();
      notifierRepos.initialize(env.getDataSource(), env.getProperties(), env.getLogger());
      statusStagingRepos = new StatusStagingRepositoryBean(env.getDataSource(), env.getProperties(), env.getLogger());
      // The full and light message staging repositories differ only in the last constructor
      // argument, false for the full one and true for the light one.
      msgStagingRepos = new MessageStagingRepositoryBean(env.getDataSource(), env.getProperties(), env.getLogger(), false);
      lightMsgStagingRepos = new MessageStagingRepositoryBean(env.getDataSource(), env.getProperties(), env.getLogger(), true);
    }
    else
    {
      msgRepos = new ClientMessageRepositoryImpl();
      msgRepos.initialize(env.getDataSource(), env.getProperties(), env.getLogger());
      gpropRepos = new ClientPropertyRepositoryImpl();
      ((ClientPropertyRepositoryImpl)gpropRepos).initialize(env.getDataSource(), env.getProperties());
      deliveryRepos = new ClientDeliveryRepositoryImpl();
      deliveryRepos.initialize(env.getDataSource(), env.getProperties());
    }
    // Built last because it needs the already initialized msgRepos; the final true is stored as
    // its lazyAckMode.
    ntMsgRepos = new NonTransactedMessageRepositoryImpl(env.getDataSource(), 
        env.getProperties(), env.getLogger(), msgRepos, true);
  }
  
  public MessageEnvironment(ExecutionEnvironment env)
    throws ObjectRepositoryInitializationException
  {
    // Defaults to a server store.
    this(env, true);
  }

  /////////////////////////////////////////////
  // PUBLIC APIs
  /////////////////////////////////////////////
  
  // Allows the logger to be replaced
  public void setLogger(Logger logger)
  {
    // Changes what getLogger() returns and so the error logging in this class, but not env or the
    // repositories already created.
    this.logger = logger;
  }
  
  public Logger getLogger()
  {
    return this.logger;
  }

  /**
   * Named loggers always come from env, so setLogger does not change them.
   */
  public Logger getLogger(String loggerName)
  {
    return env.getLogger(loggerName);
  }
  
  public DataSource getDataSource()
  {
    return env.getDataSource();
  }
  
  public Properties getProperties()
  {
    return env.getProperties();
  }
  
  public MessageBeanRepository getMessageRepository()
  {
    return msgRepos;
  }

  /**
   * Null on a client store, as are the notifier and staging repositories returned below.
   */
  public MessagePropertyRepository getMessagePropertyRepository()
  {
    return propRepos;
  }
  
  public PropertyRepository getPropertyRepository()
  {
    return gpropRepos;
  }

  public DeliveryRepository getDeliveryRepository()
  {
    return deliveryRepos;
  }

  public NotifyUserRepository getNotifyUserRepository()
  {
    return notifierRepos;
  }
  
  public StatusStagingRepository getStatusStagingRepository()
  {
    return statusStagingRepos;
  }

  public MessageStagingRepository getMessageStagingRepository()
  {
    return msgStagingRepos;
  }

  public MessageStagingRepository getLightMessageStagingRepository()
  {
    return lightMsgStagingRepos;
  }

  public boolean isServerStore()
  {
    return isServerStore;
  }

  /**
   * Failures are logged and not rethrown, so callers cannot tell whether the message was stored.
   * A null address keeps the message's current address.
   */
  public void sendMessage(MessageMA message, String address,
      String originator, int msgType)
  {
    try
    {
      if (address != null)
      {
        message.setAddress(address);
      }
      // The message ID is assigned here: "ID:" followed by two random
      // hex numbers.
      message.setMessageID("ID:"+Long.toHexString(rnd.nextLong())+Long.toHexString(rnd.nextLong()));
      // The ID set just above has two variable-length parts because toHexString drops leading
      // zeros: nextLong values 255 and 4096 give ID:ff1000, while a negative value always gives 16
      // digits. The bean is built from msgType and the message, and the originator is set on the
      // bean, not on the message.
      MessageBean bean = QAMessageHelper.fromMessage(msgType, message);
      bean.setOriginator(originator);
      // Stored through ntMsgRepos, whose add is synchronized on that repository.
      ntMsgRepos.add(bean);
    }
    catch (MessageException e)
    {
      getLogger().error(
          "Problem sending message: "+e.getMessage(), e);
    }
    catch (QAMessageException e)
    {
      getLogger().error(
          "Problem sending message: "+e.getMessage(), e);
    }
    catch (ObjectRepositoryException e)
    {
      getLogger().error(
          "Problem sending message: "+e.getMessage(), e);
    }
  }

  // Converts the action to an XML string and sends it to the server
  public void sendServerSystemMessage(String actionName, 
      String clientData)
  {
    // serverActionText returns null when building the XML fails; that failure is already logged,
    // so nothing is sent.
    String msgText = serverActionText(actionName, clientData);
    if (msgText == null) return;
    sendServerXMLMessage(msgText);
  }
  
  // Build message and send to the server's "system" address
  public void sendServerXMLMessage(String xmlMessage)
  {
    // A new text message per call; only its text and the password property are set here before
    // sendMessage sets address, ID and originator.
    TextMessageMA message = new TextMessageMA();
    try
    {
      message.setText(xmlMessage);
      // The server password is set in clear text in the message properties
      String serverPassword = getServerPassword();
      // getServerPassword returns null only after a logged repository failure; the message is then
      // dropped.
      if (serverPassword == null) return;
      message.setStringProperty(
          "ias_ServerPassword",
          serverPassword);
    }
    catch (MessageException e)
    {
      // Setting the text or the property failed; the error is logged and nothing is sent.
      getLogger().error(e);
      return;
    }
    // Server ID is taken from the properties, with a default if not set.
    String serverId = env.getProperties().getProperty(
        "welredex.qa.server.id", "welredex.server");
    // The Java literal "\\" is a single backslash, so with the default ID the address is
    // welredex.server\system. The server ID is also the originator.
    sendMessage(message, serverId+"\\system", serverId, 0);
  }

  public void triggerSendReceive()
  {
    if (!isServerStore())
    {
      // On a client store the constructor built msgRepos as ClientMessageRepositoryImpl, which the
      // cast below relies on; a repository failure is only logged.
      try
      {
        ((ClientMessageRepository)msgRepos).triggerSendReceive();
      }
      catch (ObjectRepositoryException e)
      {
        getLogger().error(
            "Problem triggering message transmission: "+e.getMessage(), e);
      }
    }
    else
    {
      // On a server store the call fails with an unchecked exception instead of being logged.
      throw new java.lang.IllegalStateException(
          "Triggering message transmission is not supported on the server");
    }
  }
  
  /////////////////////////////////////////////
  // PRIVATE APIs
  /////////////////////////////////////////////
  
  private void adjustPropertiesForClient()
  {
    Properties prop = env.getProperties();
    prop.setProperty(
        "welredex.qa.db.repository.msgprop",
        "ml_qa_user_group.ml_qa_repository_props_client");
    prop.setProperty(
        "welredex.qa.db.repository.message",
        "ml_qa_user_group.ml_qa_messages_client");
    prop.setProperty(
        "welredex.qa.db.repository.messagebody",
        "ml_qa_user_group.ml_qa_repository_client");
    prop.setProperty(
        "welredex.qa.db.repository.delivery",
        "ml_qa_user_group.ml_qa_delivery_client");
    prop.setProperty(
        "welredex.qa.db.repository.globalprop",
        "ml_qa_user_group.ml_qa_global_props_client");
  }
  
  private String getServerPassword()
  {
    try
    {
      // Looks up a global property owned by the server ID, using the same default ID as the
      // message address, and named welredex.qa.server.password.e.
      PropertyBean serverPasswordProp = getPropertyRepository().getByName( env.getProperties().getProperty( "welredex.qa.server.id", "welredex.server" ), "welredex.qa.server.password.e" );

      // With no stored property a fixed default password is returned, so a null result means only
      // a failed lookup.
      if(serverPasswordProp == null)
        return "QAnywhere";
      return serverPasswordProp.getValue();
    }
    catch (ObjectRepositoryException e)
    {
      getLogger().error(e);
    }
    return null;
  }

  private String serverActionText(String actionName, String clientData)
  {
    try
    {
      StringWriter writer = new StringWriter();
      TransformerHandler handler;
      try
      {
        // The transformer handler serializes the SAX events below straight into writer.
        StreamResult result = new StreamResult(writer);
        SAXTransformerFactory xformFactory = (SAXTransformerFactory) TransformerFactory.newInstance();
        handler = xformFactory.newTransformerHandler();
        // Indented output; the returned text also begins with the XML declaration the serializer
        // writes.
        handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
        handler.setResult(result);
      }
      catch (TransformerConfigurationException e)
      {
        // Wrapped so a factory setup failure takes the same logged path as other I/O errors and
        // the method returns null.
        throw new IOException(e.getMessage());
      }
      ContentHandler contentHandler = handler;

      contentHandler.startDocument();
      AttributesImpl attr = new AttributesImpl();
      // Writes actions, then an element named by actionName, then client holding clientData; for
      // actionName restart and clientData a<b the result is
      // <actions><restart><client>a&lt;b</client></restart></actions>, indented. The one empty
      // attribute set serves every element.
      contentHandler.startElement("", "", "actions", attr);
        contentHandler.startElement("", "", actionName, attr);
          contentHandler.startElement("", "", "client", attr);
            // clientData must not be null; toCharArray would throw a NullPointerException that
            // this method does not catch.
            char[] chars = clientData.toCharArray();
            contentHandler.characters(chars, 0, chars.length);
          contentHandler.endElement("", "", "client");
        contentHandler.endElement("", "", actionName);
      contentHandler.endElement("", "", "actions");
      contentHandler.endDocument();
      return writer.toString();
    }
    catch (SAXException e)
    {
      getLogger().error(e);
    }
    catch (IOException e)
    {
      getLogger().error(e);
    }
    // Reached only after a logged SAX or I/O failure.
    return null;
  }

}
