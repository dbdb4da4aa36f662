package welredex.message.rules;

import welredex.common.ExecutionEnvironment;
import welredex.common.Logger;
import welredex.message.MessageResources;
import welredex.message.connector.Connector;
import welredex.message.connector.ConnectorRepository;
import welredex.message.repository.MessageEnvironment;
import welredex.message.repository.PropertyBean;
import welredex.message.repository.PropertyRepository;
import welredex.message.server.ServerConfigProperties;
import welredex.message.server.UserRepositoryBean;
import welredex.objrepos.ObjectRepositoryException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sql.DataSource;

/**This class manages the rule execution for all the clients.  It
 * accomplishes this by creating rule execution groups which map
 * clients to rulesets.
 *
 * The following logic is performed for execution rules:
 *
 *     on startup the ini file is read
 *     on startup the property repository is read
 *
 *     while running, clients without a rule execution group get one
 *     derived from the default group.
 *
 **/
public class ExecutionManager implements MessageResources.Keys, ServerConfigProperties {
    
    /**
     * Topic names that every ordinary user group accumulates rules for. The groups are tied to
     * them in newRuleExecutionGroup, getRuleGroupId and processRulesFromRepository(String).
     */
    public static final String STATUS_STAGING = "statusStaging";
    public static final String MSG_STAGING = "msgStaging";
    public static final String MSG_SYNC = "msgSync";
    
    private String deleteClient; // defaults to "welredex.server.deleteRules"
    
    private String defaultRulesClient; // defaults to "welredex.server.defaultRules"
    
    /**
     * Delay and period in milliseconds of the new-user scan, read from autoRulesEvaluationPeriod.
     * The default 60000 means a scan every 60 s.
     */
    private long lookForNewUsersPeriod;
    /**
     * Daemon timer shared by every rule execution group and the new-user scan. Because it is a
     * daemon, it never keeps the JVM alive, and shutdown cancels it.
     */
    private Timer ruleEvalTimer;
    
    // delegate to this scheduler to turn requests into tasks
    private Scheduler scheduler;
    
    // delegate to this parser to process condition statements into AST's
    private ConditionParser conditionParser;
    
    // delegate to this parser to process schedule statements into AST's
    private ScheduleParser schedParser;
    
    // for getting access to repositories
    private ExecutionEnvironment env;
    
    private DataSource datasource;
    
    // this is a singleton - set it by the constructor
    public static ExecutionManager mgr;
    
    // a reference to the connector repository
    public ConnectorRepository connectors;
    
    // a reference to the rule engine used for the notifier
    public NotifierSQLRuleEngine notifierEngine;
    
    // the notification checks running, which keep the notifier disabled
    private int notificationChecks;
    
    // the engines used by the "delete" client
    private Vector deleteEngines;
    
    /**We keep track of one notifier engine and all the spawned
     * user rule execution groups have a ref to this engine.**/
    private Vector userEngines;
    
    /** This hash maps rule group ids to rule execution groups.  The
     * tasks and the timers use it from their own threads; the methods
     * that add groups once the manager runs hold the manager's lock.
     **/
    public Map ruleExecutionGroups = Collections.synchronizedMap(new HashMap());
    
    /**Group that contains the default handler to be installed for all
     * clients without a custom handler.**/
    DefaultRuleExecutionGroup defaultRuleExecutionGroup;
    
    HashMap satelliteGroups = new HashMap();
    
    /**
     * Set by RuleSectionListener on every section or key it sees, even when the rule is later
     * skipped.
     */
    boolean hasProcessedRules;
    
    public Properties props;
    
    public Logger logger;
    
    private static final String AUTO_RULES_EVALUATION_PERIOD = "welredex.qa.server.autoRulesEvaluationPeriod";
    
    private static final String DEFAULT_AUTO_RULES_EVALUATION_PERIOD = "60000";
    
    /**
     * Parses each repository row returned for welredex.qa.server.rules as one INI section named
     * by its client. Rows with a null client or value are skipped. The constructor runs the same
     * steps inline.
     */
    private void processRulesFromRepository() throws IOException, RuleProcessingException, ObjectRepositoryException {
        MessageEnvironment msgenv = new MessageEnvironment(env);
        PropertyRepository propRep = msgenv.getPropertyRepository();
        PropertyBean[] rules =
                propRep.getByValue("welredex.qa.server.rules");
        
        if(rules == null)
            return;
        
        for(int i = 0; i < rules.length; i++) {
            String client = rules[i].getClient();
            String value = rules[i].getValue();
            
            if(client == null || value == null)
                continue;
            
            // group these rules together into an intermediate INI file format
            String autoRules = "[" + client + "]\n" + value;
            // A row for client c1 with value "auto = x" is parsed as "[c1]\nauto = x". If the
            // value itself holds a [section] line, the keys after it go to that section.
            Reader rdr = new StringReader(autoRules);
            RuleSectionListener handler = new RuleSectionListener(this);
            INIParser parser = new INIParser();
            parser.setINIParserListener(handler);
            try {
                parser.parse(rdr);
            } catch (INIParserException e) {
                throw new RuleProcessingException(e);
            }
        }
    }
    
    /**
     * Each section in the script creates or replaces a group in ruleExecutionGroups. Nothing here
     * starts the groups.
     */
    private void processRules(Reader rulesScript) throws IOException, RuleProcessingException {
        // bootstrap this processing!
        RuleSectionListener rHandler =
                new RuleSectionListener(this);
        INIParser parser = new INIParser();
        parser.setINIParserListener(rHandler);
        
        try {
            parser.parse(rulesScript);
        } catch (INIParserException e) {
            throw new RuleProcessingException(e);
        }
        
    }
    
    /**This method is invoked by the rule listener when a new
     * section is found.  We create a rule execution group
     * that corresponds to the section name.**/
    final RuleGroupId newRuleExecutionGroup(String groupId)
    throws INIParserException {
        RuleExecutionGroup execGroup = null;
        // see if the group id is for the reserved "delete" client
        if (groupId.equalsIgnoreCase("system:delete")) {
            // A "system:delete" section, in any case, is renamed to the configured delete client,
            // so it lands in that client's group.
            groupId = deleteClient;            
        }
        
        try {
            UserRuleGroupId ugid = new UserRuleGroupId(groupId);
            
            // Matching is case-insensitive, so a section differing from deleteClient only by case
            // still gets the delete engines.
            if (groupId.equalsIgnoreCase(deleteClient)) {
                execGroup =
                        new RuleExecutionGroupImpl(ugid, deleteEngines,
                        props, ruleEvalTimer, scheduler,
                        logger, 1);
            } else if (groupId.equalsIgnoreCase(defaultRulesClient)) {
                // This replaces any earlier default group. Users derived later in getRuleGroupId
                // use whichever default is current.
                defaultRuleExecutionGroup =
                        new DefaultRuleExecutionGroup(ugid, userEngines,
                        props, ruleEvalTimer, scheduler, logger,
                        1);
                execGroup = defaultRuleExecutionGroup;
            } else {
                execGroup =
                        new RuleExecutionGroupImpl(ugid, userEngines,
                        props, ruleEvalTimer, scheduler,
                        logger, 1);
                // Only ordinary user groups are tied to the three topics here; the delete and
                // default groups are not.
                execGroup.accumulateRulesFor(MSG_SYNC);
                execGroup.accumulateRulesFor(MSG_STAGING);
                execGroup.accumulateRulesFor(STATUS_STAGING);
            }
            // put replaces any group already stored under an equal id, and the replaced group is
            // stopped.
            RuleExecutionGroup oldGroup = (RuleExecutionGroup)ruleExecutionGroups.put(ugid, execGroup);
            if (oldGroup != null)
                oldGroup.stop();
            return ugid;
        } catch (RuleProcessingException e) {
            // Rewrapped so it can cross the parser callback. Callers of parse wrap it again as
            // RuleProcessingException.
            throw new INIParserException(e);
        }
    }
    
    /**This method is invoked by the rule listener to add a
     * rule to the relevant rule group specified by groupId.**/
    final void processRule(RuleGroupId groupId, String key, String value)
    throws RuleProcessingException {
        RuleExecutionGroup execGroup;
        
        // no section has been seen yet, so skip the rule
        if(groupId == null) {
            return;
        }
        
        execGroup = (RuleExecutionGroup)ruleExecutionGroups.get(groupId);
        // Every id reaching this point was stored by newRuleExecutionGroup, so a miss means the
        // map changed between a section and its keys.
        if (execGroup == null) {
            throw new IllegalStateException();
        }
        
        try {
            // parse the schedule and the where condition into AST's
            ScheduleNode schedNode = schedParser.parseSchedule(key);
            // Both parts are parsed before the Never check, so a malformed condition fails even on
            // a rule that would be dropped.
            ExpressionNode execNode = conditionParser.parseCondition(value);
            
            // Never drops the rule. A null schedule or Always makes the rule automatic; any other
            // schedule makes it timed.
            if(schedNode instanceof ScheduleNode.Never)
                return;
            else if(schedNode == null || 
                    schedNode instanceof ScheduleNode.Always) {
                MessagePropertySQLRule rule = new MessagePropertySQLRule();
                rule.source = execNode;
                execGroup.addAutomaticRule(rule);
            } else {
                MessagePropertySQLRule rule = new MessagePropertySQLRule();
                rule.source = execNode;
                execGroup.addScheduledRule(schedNode, rule);
            }
        } catch (Parser.ParserException e) {
            throw new RuleProcessingException(e);
        }
    }
    
    /** Constructor takes the data source, the properties and the
     * default rules script.  The section in this script named by the
     * default rules client denotes a default set of rules (for all
     * clients without their own section).
     *
     * A delete rules client is always installed and it manages delete rules.
     *
     * User rules can be configured two ways.  In the property repository
     * (one client per row) or in the default rules script, which is a
     * mapping of clients to INI file sections.
     **/
    public ExecutionManager(ExecutionEnvironment env,
            Properties props,
            DataSource datasource,
            Logger logger,
            Reader defaultRules,
            ConnectorRepository connectors) throws RuleProcessingException, IOException, ObjectRepositoryException {
        super();
        
        this.props = props;
        this.logger = logger;
        this.env = env;
        this.datasource = datasource;
        this.connectors = connectors;
        
        // get the delete rules client and the default rules client
        deleteClient = props.getProperty("welredex.qa.server.deleteRulesClient", "welredex.server.deleteRules");
        defaultRulesClient = props.getProperty("welredex.qa.server.defaultRulesClient", "welredex.server.defaultRules");
        
        try {
            // A non-numeric value fails construction, and the message names the property.
            // Timer.schedule below rejects zero or negative values with IllegalArgumentException.
            lookForNewUsersPeriod =
                    Long.parseLong(props.getProperty(AUTO_RULES_EVALUATION_PERIOD, DEFAULT_AUTO_RULES_EVALUATION_PERIOD));
        } catch (NumberFormatException e) {
            String msg = MessageResources.Keys.INVALID_PROPERTY_VALUE.toString(AUTO_RULES_EVALUATION_PERIOD,
                    props.getProperty(AUTO_RULES_EVALUATION_PERIOD, DEFAULT_AUTO_RULES_EVALUATION_PERIOD));
            throw new RuleProcessingException(msg, e);
        }
        
        String dateFormat =
                props.getProperty("welredex.qa.server.scheduleDateFormat", "yyyy-MM-dd");
        String timeFormat =
                props.getProperty("welredex.qa.server.scheduleTimeFormat", "HH:mm:ss");
        
        this.schedParser = new ScheduleParser(dateFormat, timeFormat);
        this.conditionParser = new ConditionParser();
        this.scheduler = new SchedulerTimer();
        
        // same for all clients
        ruleEvalTimer = new Timer(true);
        
        // same for all clients
        notifierEngine = new NotifierSQLRuleEngine(props, datasource, logger, connectors);
        // All user groups share this one vector, so every client uses the same notifier engine
        // object.
        userEngines = new Vector();
        userEngines.add(notifierEngine);
        
        // the delete rules client is the only client in this engine group
        DeleteRuleEngine deleteEngine =
                new DeleteRuleEngine(props, datasource, logger);
        deleteEngines = new Vector();
        deleteEngines.add(deleteEngine);
        
        // bootstrap this processing!
        RuleSectionListener handler = new RuleSectionListener(this);
        INIParser parser = new INIParser();
        parser.setINIParserListener(handler);
        try {
            // The script is parsed first, then the repository rows. A row for the same client
            // therefore replaces the script's group, since no group has been started yet.
            parser.parse(defaultRules);
        } catch (INIParserException e) {
            throw new RuleProcessingException(e);
        }
        
        // create the rule execution groups for clients in the repository
        MessageEnvironment msgenv = new MessageEnvironment(env);
        PropertyRepository propRep = msgenv.getPropertyRepository();
        PropertyBean[] rules =
                propRep.getByValue("welredex.qa.server.rules");
        
        if(rules != null) {
            for(int i = 0; i < rules.length; i++) {
                String client = rules[i].getClient();
                String value = rules[i].getValue();
                
                if(client == null || value == null)
                    continue;
                
                // group these rules together into an intermediate INI file format
                String autoRules = "[" + client + "]\n" + value;
                Reader rdr = new StringReader(autoRules);
                handler = new RuleSectionListener(this);
                parser = new INIParser();
                parser.setINIParserListener(handler);
                try {
                    parser.parse(rdr);
                } catch (INIParserException e) {
                    throw new RuleProcessingException(e);
                }
            }
        }
        
        // install rules for the "delete" client
        try {
            // This runs after both parse passes, so a delete section from the script or repository
            // wins over the property and the built-in default.
            initDeleteRulesEngine();
        } catch (INIParserException e) {
            throw new RuleProcessingException(e);
        }
        
        // even if we didn't get any rules, ensure that there is a default
        // rule execution group if there was none defined in the above code.
        if(defaultRuleExecutionGroup == null)
            createDefaultDefaultRulesClient();
        
        // start all the rules...
        for(Iterator it = ruleExecutionGroups.values().iterator();
        it.hasNext(); ) {
            // Groups are started only here, after all parsing, so groups replaced during parsing
            // never start.
            RuleExecutionGroup ruleExecGroup = (RuleExecutionGroup)it.next();
            ruleExecGroup.start();
        }
        
        // set the static ref
        mgr = this;
        
        // additionally start the user repository and install a periodic timer
        // that will check on new users added.
        final Logger l = logger;
        // The scan relies on defaultRuleExecutionGroup, which is non-null by now, because
        // getRuleGroupId derives new users' groups from it. mgr is published before this point.
        final UserRepositoryBean bean = new UserRepositoryBean();
        bean.initialize(datasource, props);
        // The first run comes after one period, then the scan repeats every period.
        ruleEvalTimer.schedule(new TimerTask() {
            public final void run() {
                try {
                    // The call to getRuleGroupId is the purpose of this loop: it creates and
                    // starts a group for any user not yet stored. The returned id is unused.
                    for(Iterator users = bean.iterator(); users.hasNext(); ) {
                        String clientId = (String)users.next();
                        getRuleGroupId(clientId);
                    }
                } catch (RuleProcessingException ex) {
                    l.error(ex);
                } catch (ObjectRepositoryException ex) {
                    l.error(ex);
                }
            }
        }, lookForNewUsersPeriod, lookForNewUsersPeriod);
    }
    
    /**Evaluates the automatic rules of the given clients in a
     * separate thread and then initiates notification.
     **/
    public void triggerNotificationCheck(final Iterator iter) {
        // The iterator is consumed on the new thread, so the caller must not use it after this
        // call.
        Runnable r = new Runnable() {
            public final void run() {
                try {
                    // make sure that calls to initiateNotification() result
                    // in no-ops while the rules are evaluated, here or in an
                    // overlapping check.
                    synchronized (notifierEngine) {
                        notificationChecks++;
                        notifierEngine.setDisableNotifier(true);
                    }
                    
                    while (iter.hasNext()) {
                        String clientId = (String)iter.next();
                        // getRuleGroupId first stores a group for an unknown client, so the lookup
                        // below finds one.
                        UserRuleGroupId ugid = getRuleGroupId(clientId);
                        RuleExecutionGroup exGrp =
                                (RuleExecutionGroup)ruleExecutionGroups.get(ugid);
                        
                        exGrp.evaluateAutomaticRules(notifierEngine);
                    }
                } catch (RuleProcessingException ex) {
                    logger.error(ex);
                } finally {
                    // This runs after an error or an empty iterator too. The last of overlapping
                    // checks enables the notifier again, so it is never left disabled, and each
                    // call initiates one notification, a no-op while another check runs. Runtime
                    // exceptions other than RuleProcessingException still end the thread after
                    // this block.
                    synchronized (notifierEngine) {
                        if (--notificationChecks == 0)
                            notifierEngine.setDisableNotifier(false);
                    }
                    notifierEngine.initiateNotification();
                }
            }
        };
        
        (new Thread(r, "Notifier")).start();
    }
    
    
    
    /**
     * The cast holds because the constructor always assigns a SchedulerTimer.
     */
    public void shutdown() {
        ruleEvalTimer.cancel();
        ((SchedulerTimer)scheduler).cancel();
    }
    
    
    /**
     * Once construction finishes this is always true, because the delete client's section is
     * either already present or parsed by initDeleteRulesEngine.
     */
    public boolean hasAnyRules() {
        return hasProcessedRules;
    }
    
    private void startAllRules() {
        for (Iterator iter = ruleExecutionGroups.values().iterator(); iter.hasNext(); ) {
            RuleExecutionGroup group = (RuleExecutionGroup)iter.next();
            group.start();
        }
    }
    
    /**
     * This is the built-in delete rule, used when no rule is stored. With connector addresses a
     * and b it reads: auto = ias_Status > 20 and (ias_Uploaded = 1 or ias_Originator in
     * ('a','b')). With no connectors the "or ... in" part is left out.
     */
    private String getDefaultDeleteRules() throws ObjectRepositoryException {
        StringBuffer delRules = new StringBuffer(
                "auto = ias_Status > 20 and (ias_Uploaded = 1");
        Connector[] conns = connectors.getAll();
        
        if (conns.length > 0) {
            delRules.append(" or ias_Originator in (");
            int len = conns.length;
            String addr = conns[0].getAddress();
            delRules.append('\'');
            delRules.append(addr);
            delRules.append('\'');
            
            for (int i=1; i<len; i++) {
                addr = conns[i].getAddress();
                delRules.append(',');
                delRules.append('\'');
                delRules.append(addr);
                delRules.append('\'');
            }
            delRules.append(")");
        }
        // Closes the parenthesis opened after "and", with or without connectors.
        delRules.append(")");
        return delRules.toString();
    }
    
    /**This method processes rules for a single client out of the
     * property repository.  Clients without rules get a group derived
     * from the default group.
     **/
    public synchronized void processRulesFromRepository(String clientId) throws IOException, RuleProcessingException, ObjectRepositoryException {
        String rules = null;
        MessageEnvironment msgenv = new MessageEnvironment(env);
        PropertyRepository propRep = msgenv.getPropertyRepository();
        
        // this is the case for the delete rules client
        if(clientId.equals(deleteClient)) {
            // The delete client is matched case-sensitively here, unlike in newRuleExecutionGroup.
            // Its rules fall back to the built-in delete rule.
            PropertyBean prop =
                    propRep.getByName(clientId, "welredex.qa.server.deleteRules");
            if(prop == null) {
                rules = getDefaultDeleteRules();
            }
            else
                rules = prop.getValue();
        } else {
            // try to get the rules from the repository
            PropertyBean prop =
                    propRep.getByName(clientId, "welredex.qa.server.rules");
            if(prop != null)
                rules = prop.getValue();
        }
        
        // no rules found for this client
        if(rules == null) {
            // The default client without stored rules gets a new default group that replaces the
            // stored one. Users derived afterwards use the new group.
            if(clientId.equalsIgnoreCase(defaultRulesClient)) {
                UserRuleGroupId ugid = new UserRuleGroupId(defaultRulesClient);
                defaultRuleExecutionGroup =
                        new DefaultRuleExecutionGroup(ugid, userEngines,
                        props, ruleEvalTimer, scheduler, logger,
                        2);
                ruleExecutionGroups.put(ugid, defaultRuleExecutionGroup);
                defaultRuleExecutionGroup.start();
                return;
            } else {
                UserRuleGroupId ugid = new UserRuleGroupId(clientId);
                // Removed so that the group put below is derived from the current default. The old
                // group is stopped.
                RuleExecutionGroup oldGroup = (RuleExecutionGroup)ruleExecutionGroups.remove(ugid);
                if (oldGroup != null)
                    oldGroup.stop();
                
                // This throws NullPointerException if no default group exists; the constructor
                // always creates one.
                RuleExecutionGroup newGroup =
                        defaultRuleExecutionGroup.createDefaultGroupForUser(ugid);
                
                // associate this group with the 'msgStaging' topic
                newGroup.accumulateRulesFor(MSG_STAGING);
                
                // associate this group with the 'msgSync' topic
                newGroup.accumulateRulesFor(MSG_SYNC);
                
                // lastly associate this group with the 'statusStaging' topic
                newGroup.accumulateRulesFor(STATUS_STAGING);
                
                // put the new group in the hashtable
                ruleExecutionGroups.put(ugid, newGroup);
                
                newGroup.start();
                return;
            }
        }
        
        // group these rules together into an intermediate INI file format
        String processingBuffer = "[" + clientId + "]\n" + rules;
        
        // Parsed like a repository row: newRuleExecutionGroup replaces the client's group, and
        // the new one is started after parsing.
        Reader rdr = new StringReader(processingBuffer);
        RuleSectionListener handler = new RuleSectionListener(this);
        INIParser parser = new INIParser();
        parser.setINIParserListener(handler);
        
        try {
            parser.parse(rdr);
        } catch (INIParserException e) {
            throw new RuleProcessingException(e);
        }
        startAllRules();
    }
    
    /**
     * Returns the id for clientId. If no group is stored, it first creates one derived from the
     * default, ties it to the three topics and starts it. A fresh id is used as the lookup key, so
     * the map relies on UserRuleGroupId comparing by value.
     */
    public synchronized UserRuleGroupId getRuleGroupId(String clientId)
    throws RuleProcessingException {
        UserRuleGroupId ugid = new UserRuleGroupId(clientId);
        
        RuleExecutionGroup existingGroup =
                (RuleExecutionGroup)ruleExecutionGroups.get(ugid);
        
        if(existingGroup == null) {
            // create a new execution group for this user
            RuleExecutionGroup newGroup =
                    defaultRuleExecutionGroup.createDefaultGroupForUser(ugid);
            
            // associate this group with the 'msgStaging' topic
            newGroup.accumulateRulesFor(MSG_STAGING);
            
            // associate this group with the 'msgSync' topic
            newGroup.accumulateRulesFor(MSG_SYNC);
            
            // lastly associate this group with the 'statusStaging' topic
            newGroup.accumulateRulesFor(STATUS_STAGING);
            
            // put the new group in the hashtable
            ruleExecutionGroups.put(ugid, newGroup);
            
            newGroup.start();
        }
        return ugid;
    }
    
    /**
     * This method starts the rule execution group of the delete client
     * <code>deleteClient</code> if it already exists.  Otherwise the delete
     * rules are read from the repository, the properties or the defaults,
     * and the resulting group is started.
     **/
    private void initDeleteRulesEngine() throws ObjectRepositoryException, IOException, INIParserException, RuleProcessingException {
        String rules = null;
        UserRuleGroupId ruleGroupId = new UserRuleGroupId(deleteClient);
        RuleExecutionGroup ruleGroup = 
        	(RuleExecutionGroup)ruleExecutionGroups.get(ruleGroupId);
	if (ruleGroup != null) {
	    ruleGroup.start();
	    return;
	}
	
        MessageEnvironment msgenv = new MessageEnvironment(env);
        PropertyRepository propRep = msgenv.getPropertyRepository();

        // Precedence is: the repository row for the delete client, then the deleteRules property,
        // then the built-in rule, whose text matches getDefaultDeleteRules.
        PropertyBean prop =
            propRep.getByName(deleteClient, "welredex.qa.server.deleteRules");
        if (prop != null)
            rules = prop.getValue();
        else {
            rules = props.getProperty("welredex.qa.server.deleteRules", null);
            if (rules == null) {
                // fall back on the default delete rules
                StringBuffer delRules = new StringBuffer(
                        "auto = ias_Status > 20 and (ias_Uploaded = 1");
                Connector[] conns = connectors.getAll();
                
                if (conns.length > 0) {
                    delRules.append(" or ias_Originator in (");
                    int len = conns.length;
                    String addr = conns[0].getAddress();
                    delRules.append('\'');
                    delRules.append(addr);
                    delRules.append('\'');
                    
                    for (int i=1; i<len; i++) {
                        addr = conns[i].getAddress();
                        delRules.append(',');
                        delRules.append('\'');
                        delRules.append(addr);
                        delRules.append('\'');
                    }
                    delRules.append(")");
                }
                delRules.append(")");
                rules = delRules.toString();
            }
        }
        String processingBuffer = "[" + deleteClient + "]\n" + rules;
        Reader rdr = new StringReader(processingBuffer);

        RuleSectionListener handler = new RuleSectionListener(this);
        INIParser parser = new INIParser();
        parser.setINIParserListener(handler);

        try {
            parser.parse(rdr);
        } catch (INIParserException e) {
            throw new RuleProcessingException(e);
        }
        // This lookup always finds a group, because the section header above names deleteClient
        // and newRuleExecutionGroup stores it under that id.
        ruleGroup = (RuleExecutionGroup)ruleExecutionGroups.get(ruleGroupId);
        ruleGroup.start();
    }
    
    
    /**When ruleExecutionGroups contains no specification for the
     * default rules client, this method ensures that a
     * default is installed.
     **/
    private void createDefaultDefaultRulesClient() throws RuleProcessingException {
        // Not started here; the constructor's start loop starts it together with the other groups.
        UserRuleGroupId ugid = new UserRuleGroupId(defaultRulesClient);
        defaultRuleExecutionGroup =
                new DefaultRuleExecutionGroup(ugid, userEngines,
                props, ruleEvalTimer, scheduler, logger,
                2);
        ruleExecutionGroups.put(ugid, defaultRuleExecutionGroup);
    }
}
