/*
 * Names the configuration parameters read by the JMS connector, covering JNDI lookup, queue and
 * topic factories with their credentials, client IDs, the receive destination and polling,
 * together with default values for some of them. It holds only constants.
 */
package welredex.message.connector.jms;

public interface JMSProperties {
    // configuration parameter names
    public static final String PARAM_JMS_CONN_CLIENT_ID =
        "xjms.receiveConnectionClientID";
    public static final String PARAM_JMS_QUEUE_CONN_PWD =
        "xjms.queueConnectionPassword.e";
    public static final String PARAM_JMS_QUEUE_CONN_UID =
        "xjms.queueConnectionAuthName";
    public static final String PARAM_JMS_QUEUE_FACTORY =
        "xjms.queueFactory";
    public static final String PARAM_JMS_QUEUE_MQ_MGR =
        "xjms.queueMQManager";
    public static final String PARAM_JMS_REPLY_CLIENT_ID =
        "xjms.receiveClientID";
    public static final String PARAM_JMS_REPLY_DEST =
        "xjms.receiveDestination";
    public static final String PARAM_JMS_TOPIC_CONN_PWD =
        "xjms.topicConnectionPassword.e";
    public static final String PARAM_JMS_TOPIC_CONN_UID =
        "xjms.topicConnectionAuthName";
    public static final String PARAM_JMS_TOPIC_FACTORY =
        "xjms.topicFactory";
    public static final String PARAM_JNDI_FACTORY  =
        "xjms.jndi.factory";
    public static final String PARAM_JNDI_PWD =
        "xjms.jndi.password.e";
    public static final String PARAM_JNDI_UID =
        "xjms.jndi.authName";
    public static final String PARAM_JNDI_URL = "xjms.jndi.url";
    /**
     * The polling parameters pair with the string defaults below. Any caller must parse them as
     * numbers, and the initial default (2000) is smaller than the maximum (60000).
     */
    public static final String INITIAL_POLLING = "xjms.initialPollingFrequncy";
    public static final String MAX_POLLING = "xjms.maxPollingFrequency";
    
    public static final String INITIAL_POLLING_DEFAULT = "2000"; 
    public static final String MAX_POLLING_DEFAULT = "60000";
    /**
     * The default factory lookup names are the fully qualified names of the standard JMS factory
     * interfaces.
     */
    public static final String PARAM_JMS_QUEUE_FACTORY_DEFAULT =
        "javax.jms.QueueConnectionFactory";
    /**
     * Used as the receive destination when PARAM_JMS_REPLY_DEST is not configured.
     */
    public static final String PARAM_JMS_REPLY_DEST_DEFAULT =
        "welredex.connector.jms_receive";
    public static final String PARAM_JMS_TOPIC_FACTORY_DEFAULT =
        "javax.jms.TopicConnectionFactory";
    public static final String PARAM_JNDI_FACTORY_DEFAULT =
        "com.sybase.jms.InitialContextFactory";
    public static final String PARAM_JNDI_URL_DEFAULT = "iiop://0:0";
}
