/*
 * Holds the configuration keys that the repositories look up in a Properties object, as String
 * constants, most of them paired with a _DEFAULT constant that gives the fallback value. The keys
 * cover connection settings, SQL syntax and capability switches, one table name per repository,
 * and size and stream thresholds. Repository classes implement the interface so they can use the
 * names unqualified. They pass key and default together to Properties.getProperty, as
 * PropertyRepositoryBean does for GLOBAL_PROP_REPOS_TABNAME.
 */
package welredex.message.repository;

/**
 * Property keys and their default values used to configure the DB repositories.
 */
public interface RepositoryConfigProperties {
	/**
	 * Property files must use the string values, which differ from the constant names in places.
	 * For example, POLLING_INTERVAL reads "welredex.qa.pollingFrequency" and USER_REPOS_TABNAME
	 * reads "welredex.qa.db.repository.userAddress".
	 */
	public static final String CONN_PWD = "welredex.qa.db.password.e";
	/**
	 * Fields of an interface are implicitly public, static and final. Because these are
	 * compile-time constants, their values are copied into every class that uses them, so changing
	 * one means recompiling those classes.
	 */
	public static final String CONN_UID = "welredex.qa.db.uid";
	public static final String CONN_URL = "welredex.qa.db.url";
	/**
	 * These keys take SQL syntax rather than flags: their defaults are the keyword cast, the
	 * operator || and the expression current timestamp.
	 */
	public static final String CAST_OP = "welredex.qa.db.castOperator";
	public static final String CONCAT_OP = "welredex.qa.db.concatenationOperator";
	public static final String CURR_TS_FUNC = "welredex.qa.db.currentTimestampFunction";
	public static final String DELETE_CORRNAME_VARIATION = "welredex.qa.db.deleteCorrNameVariation";
	/**
	 * DRIVER_CLASS_DEFAULT and CONN_URL_DEFAULT name one specific JDBC driver and a server on
	 * localhost, so another database or host needs both keys set.
	 */
	public static final String DRIVER_CLASS = "welredex.qa.db.driver";
	public static final String MAX_CONTENT_SIZE = "welredex.qa.maxContentSize";
	public static final String ORIG_SEQNO = "welredex.qa.originatorSeqNo";
	public static final String POLLING_INTERVAL = "welredex.qa.pollingFrequency";
	public static final String PROC_NAME_LENGTHS = "welredex.qa.db.procNameLengths";
	public static final String PROC_NAME_OWNER = "welredex.qa.db.procNameOwner";
	public static final String PSTMT_CACHE_SIZE = "welredex.qa.db.pstmtCacheSize";	//pstmt means prepared statement
	public static final String STR_NUM_COMP = "welredex.qa.db.stringNumericComparisions";
	/**
	 * These SUPPORTS_ keys, like UPGRADE_DELIVERY_COLUMNS, default to the strings true or false,
	 * which Boolean.valueOf turns into the matching boolean.
	 */
	public static final String SUPPORTS_FUNCTIONS = "welredex.qa.db.supportsFunctions";
	public static final String SUPPORTS_NEW_CLIENTS_TEMP_TABLE = "welredex.qa.db.supportsNewClientsTempTable";
	public static final String SUPPORTS_NEW_DELIVERY_COLUMNS = "welredex.qa.db.supportsNewDeliveryColumns";
	
	/**
	 * Table-name keys. When one is absent, the matching _DEFAULT supplies the name, so
	 * PropertyRepositoryBean falls back to ml_qa_global_props.
	 */
	public static final String CLIENTID_REPOS_TABNAME = "welredex.qa.db.repository.clientid";
	public static final String DELIVERY_REPOS_TABNAME = "welredex.qa.db.repository.delivery";
	public static final String DEST_REPOS_TABNAME = "welredex.qa.db.repository.destination";
	public static final String USER_REPOS_TABNAME = "welredex.qa.db.repository.userAddress";
	public static final String GLOBAL_PROP_REPOS_TABNAME = "welredex.qa.db.repository.globalprop";	
	
    /**
     * Message-side table names. MSG_STATUS_HISTORY_REPOS_TABNAME is the key
     * StatusResultRepositoryBean reads in initialize, falling back to ml_qa_status_history.
     */
    public static final String MSG_REPOS_TABNAME = "welredex.qa.db.repository.message";
    public static final String MSG_PROP_REPOS_TABNAME = "welredex.qa.db.repository.msgprop";
    public static final String MSGBODY_REPOS_TABNAME = "welredex.qa.db.repository.messagebody";
    public static final String MSG_STATUS_HISTORY_REPOS_TABNAME = "welredex.qa.db.repository.statusHistory";
    public static final String MSG_STAGING_REPOS_TABNAME = "welredex.qa.db.repository.msgStaging";
    public static final String STATUS_STAGING_REPOS_TABNAME = "welredex.qa.db.repository.statusStaging";
    public static final String NOTIFY_USER_REPOS_TABNAME = "welredex.qa.db.repository.notifyUser";

    /**
     * SELECTOR_NAME_SPACE and SYNC_AGENT have no _DEFAULT partner here, so getProperty without a
     * second argument returns null for them when they are unset.
     */
    public static final String SELECTOR_NAME_SPACE = "welredex.qa.selectorNameSpaceClass";

    public static final String SYNC_AGENT = "welredex.qa.db.syncAgent";
    public static final String COMPRESSION_LEVEL = "welredex.qa.compressionLevel";
    public static final String SUBSCRIBER_REPOS_TABNAME = "welredex.qa.db.repository.subscriber";
    public static final String SUPPORTS_SELECT_FIRST = "welredex.qa.db.supportsSelectFirst";
    /**
     * The four threshold keys, like MAX_CONTENT_SIZE, default to the string -1, so a reader needs
     * a parse that accepts a sign, such as Integer.parseInt.
     */
    public static final String CHAR_STRM_THRESHOLD = "welredex.qa.db.charStreamThreshold";
    public static final String BIN_STRM_THRESHOLD = "welredex.qa.db.binStreamThreshold";
    public static final String CLOB_THRESHOLD = "welredex.qa.db.clobThreshold";
    public static final String BLOB_THRESHOLD = "welredex.qa.db.blobThreshold";
    public static final String COLUMN_CASE = "welredex.qa.db.columnCase";
    public static final String ON_CONN_SCRIPT = "welredex.qa.db.onConnectScript";
    public static final String LOG_LEVEL = "welredex.qa.logLevel";
    public static final String UPGRADE_DELIVERY_COLUMNS = "welredex.qa.db.upgradeDeliveryColumns";

    /**
     * Most keys above start with this prefix; stripping it from "welredex.qa.db.uid" leaves
     * "uid". Keys such as MAX_CONTENT_SIZE, POLLING_INTERVAL, ORIG_SEQNO, SELECTOR_NAME_SPACE,
     * COMPRESSION_LEVEL and LOG_LEVEL sit under "welredex.qa." only and do not share it.
     */
    public static final String STD_DB_PREFIX = "welredex.qa.db.";

    /**
     * Every default is a String, including numbers and switches, because
     * Properties.getProperty(key, default) takes a String fallback. A reader converts the value
     * afterwards, for example parsing POLLING_INTERVAL_DEFAULT "5000" to 5000.
     */
    public static final String CONN_UID_DEFAULT = "dba";
    public static final String CONN_PWD_DEFAULT = "sql";
    public static final String CONN_URL_DEFAULT = "jdbc:sybase:Tds:localhost:2638";

    public static final String CAST_OP_DEFAULT = "cast";
    public static final String CONCAT_OP_DEFAULT = "||";
    public static final String DELETE_CORRNAME_VARIATION_DEFAULT="ASA";
    public static final String CURR_TS_FUNC_DEFAULT = "current timestamp";
    public static final String DRIVER_CLASS_DEFAULT = "com.sybase.jdbc2.jdbc.SybDriver";
    public static final String MAX_CONTENT_SIZE_DEFAULT = "-1";
    public static final String ORIG_SEQNO_DEFAULT = "0";
    public static final String POLLING_INTERVAL_DEFAULT = "5000";
    public static final String PROC_NAME_LENGTHS_DEFAULT = "long";
    public static final String PROC_NAME_OWNER_DEFAULT = "dbo";
    public static final String PSTMT_CACHE_SIZE_DEFAULT = "20";
    public static final String STR_NUM_COMP_DEFAULT = "true";
    public static final String SUPPORTS_FUNCTIONS_DEFAULT = "true";
    public static final String SUPPORTS_NEW_CLIENTS_TEMP_TABLE_DEFAULT = "false";
    public static final String SUPPORTS_NEW_DELIVERY_COLUMNS_DEFAULT = "false";
    public static final String CLIENTID_REPOS_TABNAME_DEFAULT = "CLIENTIDREPOSITORY";
    public static final String DELIVERY_REPOS_TABNAME_DEFAULT = "ml_qa_delivery";
    public static final String DEST_REPOS_TABNAME_DEFAULT = "DESTINATIONREPOSITORY";
    public static final String USER_REPOS_TABNAME_DEFAULT = "ml_listening";	
    public static final String GLOBAL_PROP_REPOS_TABNAME_DEFAULT = "ml_qa_global_props";

    public static final String MSG_REPOS_TABNAME_DEFAULT = "ml_qa_messages";
    public static final String MSG_PROP_REPOS_TABNAME_DEFAULT = "ml_qa_repository_props";
    public static final String MSGBODY_REPOS_TABNAME_DEFAULT = "ml_qa_repository";
    public static final String MSG_STATUS_HISTORY_REPOS_TABNAME_DEFAULT = "ml_qa_status_history";
    public static final String MSG_STAGING_REPOS_TABNAME_DEFAULT = "ml_qa_repository_staging";
    public static final String STATUS_STAGING_REPOS_TABNAME_DEFAULT = "ml_qa_status_staging";
    public static final String NOTIFY_USER_REPOS_TABNAME_DEFAULT = "ml_qa_notifications";

    public static final String SUBSCRIBER_REPOS_TABNAME_DEFAULT = "SUBSCRIBERREPOSITORY";
    /**
     * Unlike the other SUPPORTS_ defaults, this one is not true or false but the same text as
     * DELETE_CORRNAME_VARIATION_DEFAULT, so Boolean.valueOf would give false for it.
     */
    public static final String SUPPORTS_SELECT_FIRST_DEFAULT = "ASA";
    public static final String CHAR_STRM_THRESHOLD_DEFAULT = "-1";
    public static final String BIN_STRM_THRESHOLD_DEFAULT = "-1";
    public static final String CLOB_THRESHOLD_DEFAULT = "-1";
    public static final String BLOB_THRESHOLD_DEFAULT = "-1";
    public static final String COLUMN_CASE_DEFAULT = "1";
    public static final String LOG_LEVEL_DEFAULT = "2";
    public static final String COMPRESSION_LEVEL_DEFAULT = "0";
    /**
     * This default is a whole SQL statement rather than a single value.
     */
    public static final String ON_CONN_SCRIPT_DEFAULT = "set option AUTOMATIC_TIMESTAMP = 'OFF'";
    public static final String UPGRADE_DELIVERY_COLUMNS_DEFAULT = "false";

}
