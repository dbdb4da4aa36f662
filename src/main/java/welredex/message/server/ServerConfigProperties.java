/*
 * Declares, as interface constants, the property key strings the server reads, plus default values
 * paired with some of them. Code that implements or references the interface uses the keys to look
 * settings up and the *_DEFAULT strings as fallbacks, so every default is kept as a String even
 * where it holds a number or a flag.
 */
package welredex.message.server;

/**
 * This interface defines the server properties.
 * 
 */
public interface ServerConfigProperties {
    String SRV_LOG_LEVEL = "welredex.qa.server.logLevel";
    String SERVER_ID = "welredex.qa.server.id";
    String SERVER_PWD = "welredex.qa.server.password.e";
    String SERVER_DELETE_RULES = "welredex.qa.server.deleteRules";
    String SERVER_RULES = "welredex.qa.server.rules";

    String DEFAULT_CLIENT = "welredex.qa.server.defaultRulesClient";
    String DELETE_CLIENT = "welredex.qa.server.deleteRulesClient";

    String SERV_PROPS_FILE = "welredex.qa.server.propertiesFile";
    String CLEANUP_RULES_FILE = "welredex.qa.server.messageCleanupRulesFile";
    String FWD_CLIENT = "welredex.qa.forwardClient";
    String FWD_ADDR = "welredex.qa.forwardAddress";
    String USER_ADDR_FILE = "welredex.qa.server.userAddressFile";
    String XMIT_RULES_FILE = "welredex.qa.server.transmissionRulesFile";
    String AUTO_RULES_EVAL_PERIOD = "welredex.qa.server.autoRulesEvaluationPeriod";
    String CONNS_PROPS_FILE = "welredex.qa.server.connectorPropertiesFiles";

    String IS_GRP = "welredex.qa.group";
    /**
     * Ends with a dot, so a full key is formed by appending text to this prefix rather than using
     * it alone.
     */
    String GRP_MEMBER_PREFIX = "welredex.qa.member.";

    String SCHED_DATE_FORMAT = "welredex.qa.server.scheduleDateFormat";
    String SCHED_TIME_FORMAT = "welredex.qa.server.scheduleTimeFormat";

    /**
     * Each default below shares the name of its key constant plus _DEFAULT; for example,
     * AUTO_RULES_EVAL_PERIOD pairs with this value.
     */
    String AUTO_RULES_EVAL_PERIOD_DEFAULT = "60000";
    String SRV_LOG_LEVEL_DEFAULT = "2";
    String DEFAULT_CLIENT_DEFAULT = "welredex.server.defaultRules";
    String DELETE_CLIENT_DEFAULT = "welredex.server.deleteRules";
    String SERVER_ID_DEFAULT = "welredex.server";
    String SERVER_PWD_DEFAULT = "QAnywhere";
    String IS_GRP_DEFAULT =  "N";

    String SCHED_DATE_FORMAT_DEFAULT = "yyyy-MM-dd";
    String SCHED_TIME_FORMAT_DEFAULT = "HH:mm:ss";

}
