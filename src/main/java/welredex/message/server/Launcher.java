package welredex.message.server;

import welredex.common.ExecutionEnvironment;
import welredex.common.Logger;
import welredex.message.MessageResources;
import welredex.message.connector.Connector;
import welredex.message.connector.ConnectorRepository;
import welredex.message.connector.ConnectorRepositoryImpl;
import welredex.message.connector.GatewayParameterNames;
import welredex.message.repository.MessageEnvironment;
import welredex.message.repository.PropertyBean;
import welredex.message.repository.RepositoryConfigProperties;
import welredex.message.rules.ExecutionManager;
import welredex.message.rules.RuleProcessingException;
import welredex.ml.script.ServerContext;
import welredex.ml.script.ShutdownListener;
import welredex.objrepos.ObjectRepositoryException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.sql.DataSource;

/**
 * Main class for starting and bootstrapping the server.
 */
public class Launcher implements MessageResources.Keys, GatewayParameterNames,
        ServerConfigProperties, RepositoryConfigProperties {
    
    // Transmission rules file.
    private String transmissionRulesFile;
    
    // Server properties file.
    private String serverPropsFile;
        
    // Vector of connector properties file names.
    private Vector connectorPropsFiles = new Vector();
      
    // Connector repository.
    private ConnectorRepository connectors;
    
    // Server gateway.
    Connector serverConnector;
    
    // Server properties.
    private Properties serverProps = new Properties();
    
    // Server logger.
    Logger logger;
    
    // Server execution environment.
    private ExecutionEnvironment env;
    
    // Server message environment.
    private MessageEnvironment menv;
        
    // Server context.
    private ServerContext serverContext;
    
    private DataSource datasource;
    
    /**
     * The ID of this instance of the server.
     */
    private String serverClientName;
    
    /**
     * Constructs a new {@code Launcher} to start the server and bootstrap it
     * using the provided command-line arguments.
     *
     * @param  args  command-line arguments.
     *
     * @throws LauncherException if the server cannot be started.
     */
    public Launcher(String[] args) throws LauncherException {
        // Arguments are parsed first so that command-line values win. extractArgs only fills
        // settings that are still unset, using system properties.
        parseArgs(args);
        extractArgs();
        launchServer();
    }
    
    /**
     * Constructs a new {@code Launcher} to start the server and bootstrap it
     * without using command-line arguments.
     *
     * @throws LauncherException if the server cannot be started.
     */
    public Launcher() throws LauncherException {
        // Without arguments, every setting comes from system properties, then the server
        // properties file, then the repository.
        extractArgs();
        launchServer();
    }
    
    // Command line args constants.
    private static final String CONNECTOR_PROPS_FILES = "cf";
    private static final String TRANSMISSION_RULE_PROPS_FILE = "xf";
    private static final String SERVER_PROPS_FILE = "sf";
    
    /**
     * Launcher entry point.
     *
     * @param  args  command-line arguments.
     * @throws LauncherException if an error occurs.
     */
    public static void main(String[] args) throws LauncherException {
        
        // Instantiate the launcher w/ command-lines.
        new Launcher(args);
    }
    
    /**
     * The order matters. initServer creates env, the connector repository and the server connector
     * that later steps use. adjustSchema needs env's data source. Connectors must be registered
     * before the ExecutionManager is handed the repository.
     */
    private void launchServer() throws LauncherException {
        // Outside the host, the server's context connects with the welredex.qa.db.* settings of
        // the server properties, and the JVM's shutdown runs its shutdown listeners.
        serverContext = new ServerContext(serverProps);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public final void run() {
                serverContext.shutdown();
            }
        });
        initServer();
        adjustSchema();
        initConnectors();
        initTransmissionRules();
        
        // Start up each connector in the repository with startup type 1.
        try {
            // Only connectors with startup type 1 are opened here. The server connector is skipped
            // by address because it is opened on its own after all others. A repository failure
            // aborts the launch before the server connector is opened.
            Connector[] cons = connectors.getAll();
            for (int j = 0; j < cons.length; j++) {
                if (!cons[j].getAddress().equals(serverClientName) &&
                        cons[j].getStartupType() == 1) {
                    cons[j].open();
                }
            }
        } catch (ObjectRepositoryException e) {
            throw new LauncherException(e);
        }
        
        // Launch the server.
        serverConnector.open();
        
        // Add a shutdown listener that closes all of the connectors when
        // the server context shuts down.
        this.serverContext.addShutdownListener(new ShutdownListener() {
            // Runs when the server context shuts down. The ExecutionManager is shut down before
            // its connectors are closed. A failure closing the connectors is only logged, and the
            // server connector is still closed. If the manager has no connector repository, this
            // returns without closing the server connector.
            public final void shutdownPerformed(ServerContext cntxt) {
                // Nothing to shut down without an ExecutionManager.
                if (ExecutionManager.mgr == null) {
                    return;
                }
                ExecutionManager.mgr.shutdown();
                
                // No connectors to close.
                if (ExecutionManager.mgr.connectors == null) {
                    return;
                }
                try {
                    ExecutionManager.mgr.connectors.closeAll();
                } catch (ObjectRepositoryException ore) {
                    logger.error(ore);
                }
                serverConnector.close();
            }
        });
    }
    
    /**
     * Registers the same shutdown handling as launchServer.
     */
    private void setShutdownListener() {
        // Add a shutdown listener that closes all of the connectors when
        // the server context shuts down.
        this.serverContext.addShutdownListener(new ShutdownListener() {
            public final void shutdownPerformed(ServerContext cntxt) {
                // Nothing to shut down without an ExecutionManager.
                if (ExecutionManager.mgr == null) {
                    return;
                }
                ExecutionManager.mgr.shutdown();
                
                // No connectors to close.
                if (ExecutionManager.mgr.connectors == null) {
                    return;
                }
                try {
                    ExecutionManager.mgr.connectors.closeAll();
                } catch (ObjectRepositoryException ore) {
                    logger.error(ore);
                }
                serverConnector.close();
            }
        });
    }
    
    /**
     * Initializes the transmission rules.
     *
     * @throws LauncherException if an error occurs.
     */
    private void initTransmissionRules() throws LauncherException {
        // With a rules file set, the return below skips the default empty rule set. A missing file
        // is reported separately from a read error.
        if (transmissionRulesFile != null) {
            try {
                // Load transmission rules file.
                InputStreamReader irdr = new FileReader(transmissionRulesFile);
                
                try {
                    // Initialize the Execution Manager.
                    new ExecutionManager(env, serverProps,
                        env.getDataSource(), logger, irdr, connectors);
                } finally {
                    // Close reader.
                    irdr.close();
                }
                return;
            } catch (FileNotFoundException e) {
                throw new LauncherException(
                    XMIT_RULES_FILE_NOT_FOUND.toString(transmissionRulesFile));
            } catch (IOException e) {
                throw new LauncherException(
                    PROBLEM_LOADING_XMIT_RULES_FILE.toString(
                        transmissionRulesFile, e.getMessage()));
            } catch (ObjectRepositoryException e) {
                throw new LauncherException(
                    NOTIFIER_MGR_INIT_PROB.toString(e.toString()), e);
            } catch (RuleProcessingException e) {
                throw new LauncherException(
                    NOTIFIER_MGR_INIT_PROB.toString(e.toString()), e);
            }
        }
        
        // Default (empty) transmission rules if no file is set.
        logger.info(USING_DEFAULT_XMIT_RULES.toString());
        // An empty reader gives the ExecutionManager no rules, so the server still starts without
        // a rules file.
        try {
            // Initialize the Execution Manager.
            new ExecutionManager(env, serverProps,
                env.getDataSource(), logger, new StringReader(""), connectors);
            return;
        } catch (ObjectRepositoryException e) {
            throw new LauncherException(
                PROBLEM_LOADING_XMIT_RULES_FILE.toString("", e.getMessage()));
        } catch (IOException e) {
            throw new LauncherException(
                PROBLEM_LOADING_XMIT_RULES_FILE.toString("", e.getMessage()));
        } catch (RuleProcessingException e) {
            throw new LauncherException(
                NOTIFIER_MGR_INIT_PROB.toString(e.toString()), e);
        }
    }

    /**
     * Initializes the server instance.
     *
     * @throws LauncherException if an error occurs.
     */
    private void initServer() throws LauncherException {
        // Values loaded from the file overwrite entries already in serverProps with the same key,
        // such as the welredex.* system properties copied in by the ServerContext constructor.
        if (serverPropsFile != null) {
            try {
                // Load server properties.
                FileInputStream sfis = new FileInputStream(serverPropsFile);
                try {
                    serverProps.load(sfis);
                } finally {
                    sfis.close();
                }
            } catch (FileNotFoundException e) {
                throw new LauncherException(
                    SERVER_PROPS_FILE_NOT_FOUND.toString(serverPropsFile));
            } catch (IOException e) {
                throw new LauncherException(
                    PROBLEM_LOADING_SERVER_PROPS_FILE.toString(serverPropsFile,
                        e.getMessage()));
            }
            
            // Check to see if the properties file has connector properties
            // files listed.
            if (connectorPropsFiles.size() == 0) {
                // The file's connector list is used only when neither the command line nor system
                // properties named any connector files. Entries are comma separated and trimmed.
                // StringTokenizer yields no empty token for consecutive commas, so
                // "a.props,,b.props" gives two files.
                String cstr = 
                    serverProps.getProperty("welredex.qa.server.connectorPropertiesFiles");
                if (cstr != null) {
                    StringTokenizer st = new StringTokenizer(cstr, ",");
                    while (st.hasMoreTokens()) {
                        String file = st.nextToken().trim();
                        connectorPropsFiles.add(file);
                    }
                }
            }
            
            // Check to see if a transmission rules file was specified in the
            // properties file.
            if (transmissionRulesFile == null) {
                // A rules file from the command line or a system property takes precedence. A
                // blank value here counts as no file and selects the default empty rules.
                transmissionRulesFile = serverProps.getProperty(
                    "welredex.qa.server.transmissionRulesFile");
                if (transmissionRulesFile != null &&
                        transmissionRulesFile.trim().length() ==  0) {
                    transmissionRulesFile = null;
                }
            }    
        }
        
        // env must exist before the message environment, the logger and the connector repository,
        // which are all built from it.
        env = new MLEnvironment(serverProps, serverContext);
        try {
            menv = 
                new MessageEnvironment(env, true);
        } catch (ObjectRepositoryException e) {
            throw new LauncherException(e);
        }
        logger = env.getLogger();
        
        // The server id is read before repository properties are merged, so it can only come from
        // the properties file or the ServerContext constructor's copied system properties. It
        // defaults to "welredex.server".
        serverClientName = serverProps.getProperty("welredex.qa.server.id", "welredex.server");
        
        // Add (or merge into) properties from the repository, if any.
        try {
            // Repository properties for this server overwrite same-named values from the file and
            // system properties. Settings already consumed, such as the connector and rules file
            // names, are not affected.
            PropertyBean[] pbs =
                menv.getPropertyRepository().getByClient(serverClientName);
            if (pbs != null) {
                for (int i = 0; i < pbs.length; i++) {
                    serverProps.setProperty(pbs[i].getName(), pbs[i].getValue());
                }
            }
        } catch (ObjectRepositoryException e) {
            throw new LauncherException(e);
        }
        try {
            connectors = new ConnectorRepositoryImpl(env);
        } catch (ObjectRepositoryException e) {
            throw new LauncherException(e);
        }
        
        // Set up connector properties.
        Properties cprops = new Properties();
        // The native connection class is loaded once and cached in a static field shared by all
        // instances. A missing class surfaces as NoClassDefFoundError, not as a LauncherException.
        Class c = serverConnectorClass;
        if (c == null) {
            c = loadClass(SERVER_CONNECTOR_CLASS_NAME);
            serverConnectorClass = c;
        }
        cprops.setProperty("welredex.connector.nativeConnection", c.getName());
        cprops.setProperty("welredex.connector.id", serverClientName);
        cprops.setProperty("welredex.connector.address", serverClientName);
        cprops.setProperty("welredex.connector.logLevel", 
            serverProps.getProperty("welredex.qa.server.logLevel", "2"));
        // putAll runs after the defaults above, so any matching key in serverProps replaces the
        // class, id, address or log level set here. The log level defaults to "2".
        cprops.putAll(serverProps);
        
        // Add (or make changes to) connector.
        try {
            // The server connector uses the server id as both its id and its address. Later steps
            // recognise it by that address.
            serverConnector = connectors.add(serverClientName, cprops);
        } catch (ObjectRepositoryException e) {
            throw new LauncherException(e);
        }
    }
    
    /**
     * Same repository merge as in initServer. Returns early when the repository has no properties
     * for this server.
     */
    private void initServerFromRepository() throws LauncherException {
        // Add (or merge into) properties from the repository, if any.
        try {
            PropertyBean[] pbs =
                menv.getPropertyRepository().getByClient(serverClientName);
            if (pbs == null) {
                return;
            }
            for (int i = 0; i < pbs.length; i++) {
                serverProps.setProperty(pbs[i].getName(), pbs[i].getValue());
            }
        } catch (ObjectRepositoryException e) {
            throw new LauncherException(e);
        }
    }
    
    /**
     * Builds the server connector exactly as initServer does, with serverProps overriding the
     * defaults.
     */
    private void initServerConnector() throws LauncherException {
        // Set up connector properties.
        Properties cprops = new Properties();
        Class c = serverConnectorClass;
        if (c == null) {
            c = loadClass(SERVER_CONNECTOR_CLASS_NAME);
            serverConnectorClass = c;
        }
        cprops.setProperty("welredex.connector.nativeConnection", c.getName());
        cprops.setProperty("welredex.connector.id", serverClientName);
        cprops.setProperty("welredex.connector.address", serverClientName);
        cprops.setProperty("welredex.connector.logLevel", 
            serverProps.getProperty("welredex.qa.server.logLevel", "2"));
        cprops.putAll(serverProps);
        
        // Add (or make changes to) connector.
        try {
            serverConnector = connectors.add(serverClientName, cprops);
        } catch (ObjectRepositoryException e) {
            throw new LauncherException(e);
        }
    }
    
    private void initConnectorRepository() throws LauncherException {
        // Initialize the connector repository.
        try {
            connectors = new ConnectorRepositoryImpl(env);
        } catch (ObjectRepositoryException e) {
            throw new LauncherException(e);
        }
    }
    
    /** Server connector class name. */
    private static final String SERVER_CONNECTOR_CLASS_NAME =
        "welredex.message.server.ServerConnector";

    /** Server connector native connection class object. */
    private static Class serverConnectorClass;

    /**
     * Initializes the connectors.
     *
     * @throws LauncherException if an error occurs.
     */
    private void initConnectors() throws LauncherException {
        // Initialize the creation of connectors from files.
        for (Iterator i = connectorPropsFiles.iterator(); i.hasNext(); ) {
            // A connector file without welredex.connector.address is read and then ignored. Any
            // missing or unreadable file aborts the launch.
            String cpfile = (String) i.next();
                try {
                    // Open up connector props file.
                    FileInputStream cpfis = new FileInputStream(cpfile);
                    Properties props = new Properties();
                    try {
                        props.load(cpfis);
                    } finally {
                        cpfis.close();
                    }
                
                    // Get the connector address.
                    String clientId = props.getProperty("welredex.connector.address");
                    if (clientId != null) {
                        connectors.add(clientId, props);
                    }
                } catch (FileNotFoundException e) {
                    throw new LauncherException(
                        CONNECTOR_PROPS_FILE_NOT_FOUND.toString(cpfile));
                } catch (IOException e) {
                    throw new LauncherException(
                        PROBLEM_LOADING_CONNECTOR_PROPS_FILE.toString(
                            cpfile, e.getMessage()));
                } catch (ObjectRepositoryException e) {
                    throw new LauncherException(e);
                }
        }
               
        // Initialize the connector repository by adding connectors based on
        // the listing of addresses in the property repository.
        try {
            // Each client found by this lookup gets a connector, unless one was already added from
            // a file or the client is the server itself.
            PropertyBean[] values = menv.getPropertyRepository()
                .getByValue("welredex.connector.address");
            if (values == null) {
                return;
            }
            for (int i = 0; i < values.length; i++) {
                String address = values[i].getClient();
                
                // Add connector if it is not already in the repository.
                // We know we already added the server connector.
                if (!connectors.exists(address) && 
                        !serverClientName.equals(address)) {
                    // Connectors created this way start from a copy of the server properties only.
                    Properties props = new Properties();
                    props.putAll(serverProps);
                    connectors.add(address, props);
                }
            }
        } catch (ObjectRepositoryException e) {
            throw new LauncherException(e);
        }
    }
    
    /**
     * Same loading rules as one pass of the file loop in initConnectors.
     */
    private void initConnector(ServerContext context, String file) 
            throws LauncherException {
        try {
            // Open up connector props file.
            FileInputStream cpfis = new FileInputStream(file);
            Properties props = new Properties();
            try {
                props.load(cpfis);
            } finally {
                cpfis.close();
            }
            
            // Get the connector address.
            String clientId = props.getProperty("welredex.connector.address");
            if (clientId != null) {
                connectors.add(clientId, props);
            }
        } catch (FileNotFoundException e) {
            throw new LauncherException(
                CONNECTOR_PROPS_FILE_NOT_FOUND.toString(file));
        } catch (IOException e) {
            throw new LauncherException(
                PROBLEM_LOADING_CONNECTOR_PROPS_FILE.toString(file,
                    e.getMessage()));
        } catch (ObjectRepositoryException e) {
            throw new LauncherException(e);
        }
    }

    /**
     * Starts up all connectors except the server connector.
     *
     * @throws LauncherException if an error occurs.
     */
    private void openConnectors() throws LauncherException  {
        // Start up each connector in the repository with startup type 1.
        try {
            // Same rule as in launchServer: startup type 1 only, and the server connector is
            // skipped.
            Connector[] cons = connectors.getAll();
            for (int i = 0; i < cons.length; i++) {
                if (!cons[i].getAddress().equals(serverClientName) && 
                        cons[i].getStartupType() == 1) {
                    cons[i].open();
                }
            }
        } catch (ObjectRepositoryException e) {
            throw new LauncherException(e);
        }
    }
    
    /**
     * Falls back to system properties for settings not given on the
     * command line.
     */
    private void extractArgs() {
        // Only settings left unset by the command line are taken from system properties, so
        // command-line values always win.
        if (serverPropsFile == null) {
            serverPropsFile = System.getProperty("welredex.qa.server.propertiesFile");
        }
        
        // Check to see if the system properties has connector properties
        // files listed if one was not specified.
        if (connectorPropsFiles.size() == 0) {
            String cstr = 
                System.getProperty("welredex.qa.server.connectorPropertiesFiles");
            if (cstr != null) {
                StringTokenizer st = new StringTokenizer(cstr, ",");
                while (st.hasMoreTokens()) {
                    String file = st.nextToken().trim();
                    connectorPropsFiles.add(file);
                }
            }
        }
        
        // Check to see if we should set up the transmission rules from the
        // system properties.
        if (transmissionRulesFile == null) {
            transmissionRulesFile = 
                System.getProperty("welredex.qa.server.transmissionRulesFile");
        }
    }
    
    /**
     * Parse command arguments.
     */
    private void parseArgs(String[] args) {
        // Parse command line arguments.
        for (int i = 0; i < args.length; i++) {

            // "@file" and "-sf file" set the same field, and a later occurrence replaces an
            // earlier one. Each -cf adds another file. Option values are taken from the following
            // argument; an option given last, without one, prints the usage.
            if (args[i].startsWith("@")) {
                // Server properties file.
                serverPropsFile = args[i].substring(1);
            } else if (args[i].equals("-" + CONNECTOR_PROPS_FILES) && i + 1 < args.length) {
                // Connector properties file.
                connectorPropsFiles.add(args[++i]);
            } else if (args[i].equals("-" + SERVER_PROPS_FILE) && i + 1 < args.length) {
                // Server properties file.
                serverPropsFile = args[++i];
            } else if (args[i].equals("-" + TRANSMISSION_RULE_PROPS_FILE) && i + 1 < args.length) {
                // Transmission rules file.
                transmissionRulesFile = args[++i];
            } else {
                // Usage
                System.out.println("java welredex.message.server.Launcher [options]");
                // Any unrecognised argument prints the usage and ends the process with exit status
                // 0, so the server is never started.
                System.out.println("\t@<filename>         Server properties file name");
                System.out.println("\t-cf <filename>      Connector properties file name (maybe specified multiple times)");
                System.out.println("\t-sf <filename>      Server properties file name");
                System.out.println("\t-xf <filename>      Message transmission rules file name");
                System.exit(0);
            }
        }
    }
    
    /** Adds missing indexes when running against SQL Anywhere. */
    private void adjustSchema() {
        // Runs only for databases whose product name contains "Anywhere". A failure to get a
        // connection or its metadata is logged, and startup continues without the indexes.
        Connection con = null;
        try {
            con = this.env.getDataSource().getConnection();
            String dbname = con.getMetaData().getDatabaseProductName();
            if (dbname.indexOf("Anywhere") != -1) {
                // Each index is created in its own try so that one existing index does not stop
                // the remaining ones from being created.
                try {
                    con.createStatement().execute("create index ml_qa_delivery_address on dbo.ml_qa_delivery ( address )");
                    System.out.println("Adding index on ml_qa_delivery address column");
                } catch (SQLException e) {
                    // Ignored; the index may already exist.
                }
                
                try {
                    con.createStatement().execute("create index ml_qa_repository_originator on dbo.ml_qa_repository ( originator )");
                    System.out.println("Adding index on ml_qa_repository originator column");
                } catch (SQLException e) {
                    // Ignored; the index may already exist.
                }
                
                try {
                    con.createStatement().execute("create index ml_qa_repository_staging_mluser on dbo.ml_qa_repository_staging ( mluser )");
                    System.out.println("Adding index on ml_qa_repository_staging mluser column");
                } catch (SQLException e) {
                    // Ignored; the index may already exist.
                }

                try {
                    con.createStatement().execute("create index ml_qa_status_staging_mluser on dbo.ml_qa_status_staging ( mluser )");
                    System.out.println("Adding index on ml_qa_status_staging mluser column");
                } catch (SQLException e) {
                    // Ignored; the index may already exist.
                }

                try {
                    con.createStatement().execute("create index ml_qa_delivery_download" +
                            " on dbo.ml_qa_delivery ( client, syncstatus, status )");
                    System.out.println("Adding index on ml_qa_delivery client, syncstatus, and status columns");
                } catch (SQLException e) {
                    // Ignored; the index may already exist.
                }
            }
        } catch (SQLException e) {
            logger.error(e);
        } finally {
            // The connection is closed on every path, and a close failure is only logged.
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    logger.error(e);
                }
            }
        }
    }
    
    /**
     * The command-line usage for starting a server.
     */
    private void usage() {
        // Ends the process with exit status 0 after printing the options.
        System.out.println("java welredex.message.server.Launcher [options]");
        System.out.println("\t@<filename>         Server properties file name");
        System.out.println("\t-cf <filename>      Connector properties file name (maybe specified multiple times)");
        System.out.println("\t-sf <filename>      Server properties file name");
        System.out.println("\t-xf <filename>      Message transmission rules file name");
        System.exit(0);
    }
    
    /**
     * Loads the class object for the given name.
     *
     * @param  name  class name.
     *
     * @return the class object.
     *
     * @throws  NoClassDefFoundError  if the class cannot be found.
     */
    private static Class loadClass(String name) {
        try {
            // Class.forName also initializes the class, not just loads it.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * Marks a problem running or launching the Server.
     */
    public static class LauncherException extends Exception {
        /**
         * Constructs a {@code LauncherException}.
         */
        public LauncherException() {
            super();
        }
    
        /**
         * Constructs a {@code LauncherException} with the given message.
         *
         * @param message exception message.
         */
        public LauncherException(String message) {
            super(message);
        }
    
        /**
         * Constructs a {@code LauncherException} with the given cause.
         *
         * @param cause exception cause.
         */
        public LauncherException(Throwable cause) {
            super(cause);
        }
        
        /**
         * Constructs a {@code LauncherException} with the given message
         * and cause.
         *
         * @param message exception message.
         * @param cause exception cause.
         */
        public LauncherException(String message, Throwable cause) {
            super(message, cause);
        }
    }
    
    
    /**
     * Used when the server is hosted by a ServerContext. With no command line, settings come from
     * system properties, then the server properties file, then the repository.
     */
    public Launcher(ServerContext cntxt) throws LauncherException {
        // Get the Server Properties that came in from the Server.
        Iterator iter = System.getProperties().entrySet().iterator();
        Map.Entry entry;
        String param, value;
        while (iter.hasNext()) {
            entry = (Map.Entry) iter.next();
            // We only care about welredex properties.
            if (entry.getKey().toString().startsWith("welredex.")) {
                param = entry.getKey().toString();
                value = entry.getValue().toString();
                serverProps.setProperty(param, value);
            }
        }        
        // serverContext must be set before initServer, which passes it to MLEnvironment, and
        // before the shutdown listener is registered.
        this.serverContext = cntxt;
                
        // Same system-property fallbacks as extractArgs.
        if (serverPropsFile == null) {
            serverPropsFile = System.getProperty("welredex.qa.server.propertiesFile");
        }
                
        // Check to see if the system properties has connector properties
        // files listed if one was not specified.
        if (connectorPropsFiles.size() == 0) {
            String cstr = 
                System.getProperty("welredex.qa.server.connectorPropertiesFiles");
            if (cstr != null) {
                StringTokenizer st = new StringTokenizer(cstr, ",");
                while (st.hasMoreTokens()) {
                    String file = st.nextToken().trim();
                    connectorPropsFiles.add(file);
                }
            }
        }
        
        // Check to see if we should set up the transmission rules from the
        // system properties.
        if (transmissionRulesFile == null) {
            transmissionRulesFile = 
                System.getProperty("welredex.qa.server.transmissionRulesFile");
        }
        
        // Same launch order as launchServer. Connectors and rules need env and the repository from
        // initServer.
        initServer();
        adjustSchema();
        initConnectors();
        initTransmissionRules();
        
        // Start up each connector in the repository with startup type 1.
        try {
            Connector[] cons = connectors.getAll();
            for (int j = 0; j < cons.length; j++) {
                if (!cons[j].getAddress().equals(serverClientName) &&
                        cons[j].getStartupType() == 1) {
                    cons[j].open();
                }
            }
        } catch (ObjectRepositoryException e) {
            throw new LauncherException(e);
        }
        
        // Launch the server.
        serverConnector.open();
        
        // Add a shutdown listener that closes all of the connectors when
        // the server context shuts down.
        this.serverContext.addShutdownListener(new ShutdownListener() {
            public final void shutdownPerformed(ServerContext cntxt) {
                // Nothing to shut down without an ExecutionManager.
                if (ExecutionManager.mgr == null) {
                    return;
                }
                ExecutionManager.mgr.shutdown();
                
                // No connectors to close.
                if (ExecutionManager.mgr.connectors == null) {
                    return;
                }
                try {
                    ExecutionManager.mgr.connectors.closeAll();
                } catch (ObjectRepositoryException ore) {
                    logger.error(ore);
                }
                serverConnector.close();
            }
        });        
               
    }
}
