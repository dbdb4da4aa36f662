/*
 * Collects the configuration property names and fallback values that a database repository reads
 * from a Properties object. The first block holds the keys, each built by concatenation with the
 * shared prefix. The defaults and the allowed choices for enumerated settings follow.
 * TableSchemaHelper reads DELETE_CORRNAME_VARIATION and SUPPORTS_SELECT_FIRST and compares their
 * values against the choice constants defined here.
 */
package welredex.objrepos.db;

/**
 * Property keys and default values for database repositories. Every key starts with DB_PREFIX,
 * e.g. CONN_URL is "welredex.qa.db.url".
 */
public interface DBProperties {
    /**
     * Changing this prefix renames every key below, so properties set under the old names would no
     * longer be found.
     */
    public static final String DB_PREFIX = "welredex.qa.db.";

    public static final String CONN_CACHE = DB_PREFIX + "connectionCache";
    public static final String NATIVE_CONN_CACHE = DB_PREFIX + "nativeConnectionCache";
    public static final String DRIVER_CLASS = DB_PREFIX + "driver";
    public static final String CONN_URL = DB_PREFIX + "url";
    public static final String CONN_UID = DB_PREFIX + "uid";
    public static final String CONN_PWD = DB_PREFIX + "pwd.e";
    public static final String REPOS_TABNAME = DB_PREFIX + "tabname";
    public static final String CHILD_REPOS_TABNAME = DB_PREFIX + "childTabname";
    public static final String REPOS_KEY_COL = DB_PREFIX + "keyColumn";
    public static final String JOIN_CLAUSE = DB_PREFIX + "joinClause";
    public static final String REPOS_CREATED_COL = DB_PREFIX + "createdColumn";
    public static final String REPOS_EXPIRES_COL = DB_PREFIX + "expiresColumn";
    public static final String REPOS_HANDLES_EXPIRY = DB_PREFIX + "handlesOwnExpiry";
    public static final String REPOS_SUPPORTS_KEY = DB_PREFIX + "supportsKey";
    public static final String PSTMT_POOL_SIZE = DB_PREFIX + "preparedStatementPoolSize";
    public static final String ON_CONNECTION_SCRIPT = DB_PREFIX + "onConnectScript";
    public static final String CONN_POLICY = DB_PREFIX + "connectionPolicy";
    public static final String REPOS_BIN_STRM_THRESHOLD = DB_PREFIX + "binStreamThreshold";
    public static final String REPOS_BLOB_THRESHOLD = DB_PREFIX + "blobThreshold";
    public static final String REPOS_CHAR_STRM_THRESHOLD = DB_PREFIX + "charStreamThreshold";
    public static final String REPOS_CLOB_THRESHOLD = DB_PREFIX + "clobThreshold";
    public static final String REPOS_COLUMN_CASE = DB_PREFIX + "columnCase";
    public static final String DELETE_CORRNAME_VARIATION = DB_PREFIX + "deleteCorrNameVariation";
    public static final String SUPPORTS_SELECT_FIRST =  DB_PREFIX + "supportsSelectFirst";

    /**
     * Defaults are strings, numeric ones such as the pool size included, so they can be passed
     * straight to Properties.getProperty as fallbacks.
     */
    public static final String DEFAULT_CONN_CACHE = "jdbc/ConnCache";
    public static final String DEFAULT_DRIVER_CLASS = "com.sybase.jdbc2.jdbc.SybDriver";
    public static final String DEFAULT_CONN_URL = "jdbc:sybase:Tds:localhost:4297";
    public static final String DEFAULT_CONN_UID = "dba";
    public static final String DEFAULT_CONN_PWD = "sql";
    public static final String DEFAULT_PSTMT_POOL_SIZE = "20";
    public static final String SINGLE_CONN_POLICY = "single";
    public static final String POOL_CONN_POLICY = "pool";
    public static final String DEFAULT_CONN_POLICY = POOL_CONN_POLICY;
    public static final String REPOS_BIN_STRM_THRESHOLD_DEFAULT = "-1";
    public static final String REPOS_BLOB_THRESHOLD_DEFAULT = "-1";
    public static final String REPOS_CHAR_STRM_THRESHOLD_DEFAULT = "-1";
    public static final String REPOS_CLOB_THRESHOLD_DEFAULT = "-1";
    public static final String REPOS_COLUMN_CASE_LOWER = "1";
    public static final String REPOS_COLUMN_CASE_UPPER = "2";
    public static final String REPOS_COLUMN_CASE_MIXED = "3";
    public static final String REPOS_COLUMN_CASE_DEFAULT = REPOS_COLUMN_CASE_LOWER;
    /**
     * TableSchemaHelper uses equals, so a value such as "asa" matches neither choice. Both delete
     * flags then stay false, and the plain delete form with the correlation name is used.
     */
    public static final String DELETE_CORRNAME_VARIATION_ASA = "ASA";
    public static final String DELETE_CORRNAME_VARIATION_SS = "SS";
    public static final String DELETE_CORRNAME_VARIATION_DEFAULT =
        DELETE_CORRNAME_VARIATION_ASA;
    /**
     * The four select-first choices are mutually exclusive. TableSchemaHelper treats a value that
     * matches none of them as having no row-limiting syntax and emits a plain select.
     */
    public static final String SUPPORTS_SELECT_FIRST_ASA = "ASA";
    public static final String SUPPORTS_SELECT_FIRST_IBM = "IBM";
    public static final String SUPPORTS_SELECT_FIRST_ORA = "ORA";
    public static final String SUPPORTS_SELECT_FIRST_TOP = "TOP";

    /**
     * With the property unset, the select-first builders use the ASA form.
     */
    public static final String SUPPORTS_SELECT_FIRST_DEFAULT = SUPPORTS_SELECT_FIRST_ASA;
}
