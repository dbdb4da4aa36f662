/*
 * Defines the property keys a connector is configured with as string constants, most paired with a
 * _DEFAULT value. Every key starts with welredex.connector. and every default is text, numeric
 * ones included, so callers parse them themselves. GatewayHelper implements this interface so it
 * can use the names unqualified, and it reads ENV_ID, ENV_QUEUE, DEFAULT_INCOMING_ADDRESS,
 * INCOMING_ADDRESS, MY_DOMAIN and GW_TO_GW_MSG_ALLOWED from the Properties it is given. All fields
 * are compile-time constants, so their values are copied into the classes that use them; after
 * changing one, recompile those classes as well.
 */
package welredex.message.connector;

/**
 * Constants for all the various gateway property names and default values.
 */
public interface GatewayParameterNames {
    /**
     * GatewayHelper stores this value as the name returned by getGatewayName. It does not apply
     * ENV_ID_DEFAULT, so if the key is absent the name is null.
     */
    public static final String ENV_ID = "welredex.connector.id";
    public static final String ENV_ID_DEFAULT = "##";
    /**
     * GatewayHelper reads this key as the connector ID returned by getConnectorId, which is also
     * written into ias_Originator on replies that have no original address; if the key is absent,
     * the ID is null.
     */
    public static final String ENV_QUEUE = "welredex.connector.address";
    public static final String ENV_QUEUE_DEFAULT = "##";
    /**
     * GatewayHelper parses the value as a repository, then a single backslash, then a queue, where
     * a doubled backslash in the repository stands for one literal backslash. Example: repoA\q1
     * gives repository repoA and queue q1, and \q1 gives an empty repository and queue q1. Text
     * with no lone backslash becomes a one-argument address with doubled backslashes collapsed. If
     * the key is absent, the default address is null.
     */
    public static final String DEFAULT_INCOMING_ADDRESS = "welredex.connector.incoming.defaultAddress";
    /**
     * If this key is absent, GatewayHelper uses the local host name instead, or localhost if that
     * lookup throws UnknownHostException.
     */
    public static final String MY_DOMAIN = "welredex.connector.myDomain";
    /**
     * Parsed the same way as DEFAULT_INCOMING_ADDRESS, into the address returned by
     * getIncomingAddress.
     */
    public static final String INCOMING_ADDRESS = "welredex.connector.incoming.address";
    public static final String NATIVE_CONN_CLASS = "welredex.connector.nativeConnection";
    public static final String NATIVE_CONN_CLASS_DEFAULT = "##";
    public static final String PARAM_PROXY_HOST = "welredex.connector.proxyHost";
    public static final String PARAM_PROXY_HOST_DEFAULT = "##";
    public static final String PARAM_PROXY_PORT = "welredex.connector.proxyPort";
    public static final String PARAM_PROXY_PORT_DEFAULT = "##";
    public static final String PARAM_PROXY_UID = "welredex.connector.proxyAuthName";
    public static final String PARAM_PROXY_UID_DEFAULT = "##";
    public static final String PARAM_PROXY_PWD = "welredex.connector.proxyPassword.e";
    public static final String PARAM_PROXY_PWD_DEFAULT = "##";
    public static final String OUTGOING_ADDR_POLICY = "welredex.connector.outgoing.addressingPolicy";
    public static final String OUTGOING_ADDR_POLICY_DEFAULT = "single";
    public static final String STARTUP_TYPE = "welredex.connector.startupType";
    public static final String STARTUP_TYPE_DEFAULT = "1";
    public static final String LOG_LEVEL = "welredex.connector.logLevel";
    public static final String LOG_LEVEL_DEFAULT = "2";
    public static final String CONN_STATE = "welredex.connector.state";
    public static final String CONN_STATE_DEFAULT = "2";
    public static final String FORWARD_ADDR = "welredex.connector.forward.address";
    public static final String FORWARD_ONLY = "welredex.connector.forward.only";
    public static final String FORWARD_ONLY_DEFAULT = "off";
    public static final String FORWARD_TTL = "welredex.connector.forward.ttl";
    public static final String FORWARD_TTL_DEFAULT = "0";
    public static final String FORWARD_PRIORITY = "welredex.connector.forward.priority";
    /**
     * Like RETRY_FAILED_PRIORITY_DEFAULT and STATUS_RESP_PRIORITY_DEFAULT, this default is text
     * with an explicit leading plus sign.
     */
    public static final String FORWARD_PRIORITY_DEFAULT = "+0";
    public static final String RECOGNIZE_REPLIES = "welredex.connector.replies";
    public static final String RECOGNIZE_REPLIES_DEFAULT = "on";
    public static final String NATIVE_ADDR_DELIM = "welredex.connector.nativeAddressDelimiter";
    /**
     * In Java source, this literal holds two backslash characters.
     */
    public static final String NATIVE_ADDR_DELIM_DEFAULT = "\\\\";
    public static final String SHORT_CIRCUIT_ADDRESSING = "welredex.connector.shortCircuitAddressing";
    public static final String SHORT_CIRCUIT_ADDRESSING_DEFAULT = "true";
    public static final String REPOS_URL = "welredex.connector.repository.db.url";
    public static final String REPOS_UID = "welredex.connector.repository.db.uid";
    public static final String REPOS_PWD = "welredex.connector.repository.db.pwd.e";
    public static final String REPOS_DSN = "welredex.connector.repository.db.dataSourceName";
    public static final String REPOS_ON_CONN_SCRIPT = "welredex.connector.repository.db.onConnectScript";
    public static final String REPOS_DRIVER = "welredex.connector.repository.db.driver";
    public static final String REPOS_CACHE_NAME = "welredex.connector.repository.db.cacheName";
    public static final String REPOS_CONN_POLICY = "welredex.connector.repository.db.connPolicy";
    public static final String REPOS_CONN_POLICY_DEFAULT = "pool";
    public static final String REPOS_PSTMT_CACHE_SIZE = "welredex.connector.repository.db.pstmtCacheSize";
    public static final String REPOS_PSTMT_CACHE_SIZE_DEFAULT = "20";
    public static final String REPOS_JNDI_FACTORY = "welredex.connector.repository.jndi.factory";
    public static final String REPOS_JNDI_URL = "welredex.connector.repository.jndi.url";
    public static final String REPOS_JNDI_PWD = "welredex.connector.repository.jndi.password.e";
    public static final String REPOS_JNDI_UID = "welredex.connector.repository.jndi.authName";
    public static final String REPOS_USER_TRANS = "welredex.connector.repository.userTransaction";
    public static final String RETRY_MAX = "welredex.connector.outgoing.retry.max";
    public static final String RETRY_MAX_DEFAULT = "3";
    public static final String RETRY_FAILED_ADDR = "welredex.connector.outgoing.retry.failedAddress";
    public static final String RETRY_FAILED_PRIORITY = "welredex.connector.outgoing.retry.failedPriority";
    public static final String RETRY_FAILED_PRIORITY_DEFAULT = "+0";
    public static final String RETRY_TIMEOUT = "welredex.connector.outgoing.retry.timeout";
    public static final String RETRY_TIMEOUT_DEFAULT = "-1";
    public static final String RETRY_DELAY = "welredex.connector.outgoing.retry.delay";
    public static final String RETRY_DELAY_DEFAULT = "5000";
    public static final String IN_RETRY_MAX = "welredex.connector.incoming.retry.timeout";
    public static final String IN_RETRY_MAX_DEFAULT = "5";
    public static final String COMPRESSION_LEVEL = "welredex.connector.compressionLevel";
    public static final String COMPRESSION_LEVEL_DEFAULT = "0";
    public static final String POLLING_INTERVAL = "welredex.connector.pollingFrequency";
    public static final String POLLING_INTERVAL_DEFAULT = "60000";
    /**
     * Unlike every other key, this value ends in a dot and has no final segment.
     */
    public static final String RECEIVER_ID_PREFIX = "welredex.connector.receiverId.";
    public static final String STATUS_DISABLE = "welredex.connector.status.disable";
    public static final String STATUS_DISABLE_DEFAULT = "off";
    public static final String STATUS_REQ_PERSISTENCE = "welredex.connector.status.requestPersistence";
    public static final String STATUS_REQ_PERSISTENCE_DEFAULT = "on";
    public static final String STATUS_RESP_PRIORITY = "welredex.connector.status.priority";
    public static final String STATUS_RESP_PRIORITY_DEFAULT = "+0";
    public static final String STATUS_REPORT_ADDR = "welredex.connector.status.address";
    public static final String STATUS_REPORT_FREQ = "welredex.connector.status.defaultFrequency";
    public static final String STATUS_REPORT_FREQ_DEFAULT = "0";
    public static final String STATUS_POLL_FREQ = "welredex.connector.status.pollingFrequency";
    public static final String STATUS_POLL_FREQ_DEFAULT = "5000";
    public static final String STATUS_RESP_TTL = "welredex.connector.status.ttl";
    public static final String STATUS_RESP_TTL_DEFAULT = "0";
    public static final String INCOMING_TTL_DEFAULT = "0";
    public static final String INCOMING_PRIORITY_DEFAULT = "4";
    public static final String INCOMING_DEAD_MSG_ADDRESS = "welredex.connector.incoming.deadMessageAddress";
    public static final String INCOMING_TTL = "welredex.connector.incoming.ttl";
    public static final String INCOMING_PRIORITY = "welredex.connector.incoming.priority";
    public static final String OUTGOING_DEAD_MSG_ADDRESS = "welredex.connector.outgoing.deadMessageAddress";
    public static final String JMS_DEAD_MSG_ADDRESS = "welredex.connector.jms.deadMessageDestination";
    /**
     * The only key whose constant name states a unit, milliseconds; its default is the text 60000.
     */
    public static final String CONNECTOR_LIVENESS_INTERVAL_MILLIS = "welredex.connector.livenessInterval";
    public static final String CONNECTOR_LIVENESS_INTERVAL_MILLIS_DEFAULT = "60000";
    /**
     * GatewayHelper allows connector-to-connector messaging when this key is absent or its value
     * is true in any letter case. Any other value disables it, and isRestrictedAddress then checks
     * each address against the factory's set of open connectors.
     */
    public static final String GW_TO_GW_MSG_ALLOWED = "welredex.connector.connectorToConnectorMessagingAllowed";
    public static final String GW_TO_GW_MSG_ALLOWED_DEFAULT = "on";
}
