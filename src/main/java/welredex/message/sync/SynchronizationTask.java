package welredex.message.sync;

import welredex.message.MessageResources;
import welredex.message.repository.RepositoryConfigProperties;
import welredex.message.rules.ExecutionManagerTask;
import welredex.message.rules.MessageSynchronizationEngine;
import welredex.message.rules.RuleExecutionGroup;
import welredex.message.rules.RuleProcessingException;
import welredex.message.rules.UserRuleGroupId;
import welredex.ml.script.DBConnectionContext;
import welredex.ml.script.InOutInteger;
import welredex.ml.script.SynchronizationException;
import welredex.objrepos.ObjectRepositoryException;

import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * This class does the script job of the message synchronization,
 *   with the SQL templates built in the task to make
 *   the calling script simpler.
 *
 */
public class SynchronizationTask extends ExecutionManagerTask implements MessageResources.Keys, RepositoryConfigProperties {

    /**
     * Field initializers run after super(dbCtx) returns, so they rely on the base constructor
     * having set mgr and ds. Without a manager they stay null, and the scripts report the
     * uninitialized rule engine.
     */
    private MessageSynchronizationEngine syncEngine = mgr == null ? null :
        new MessageSynchronizationEngine(mgr.props, ds, mgr.logger);

    /**
     * Set by confirmMessages.
     */
    private String agentName;
    private String globalPropTabName = mgr == null ? null :
        mgr.props.getProperty("welredex.qa.db.repository.globalprop",
                         "ml_qa_global_props");
    private String deliveryTabName = mgr == null ? null :
        mgr.props.getProperty("welredex.qa.db.repository.delivery",
                         "ml_qa_delivery");

    /**
     * Construct a SynchronizationTask object
     */
    public SynchronizationTask(DBConnectionContext dbCtx)
        throws SQLException, ObjectRepositoryException {
        super(dbCtx);
    }

    /**
     * SQL template for inserting a global property.
     * @param agentName the client whose uploaded property it is
     */
    public String uploadInsertGlobalProps(String agentName) {
        // The client is inlined as an escaped literal, so O'Neil gives 'O''Neil'. The three bind
        // parameters are name, modifiers and value, in that order.
        StringBuffer sb = new StringBuffer();
        sb.append("insert into ")
          .append(globalPropTabName)
          .append("\n")
          .append("( client, name, modifiers, value )\n")
          .append("values ( '")
          .append(escapeQuotes(agentName))
          .append("', ?, ?, ? )");
        return sb.toString();
    }

    /**
     * SQL template for updating a global property.
     * @param agentName the client whose uploaded property it is
     */
    public String uploadUpdateGlobalProps(String agentName) {
        // Bind order is modifiers, value, then name.
        StringBuffer sb = new StringBuffer();
        sb.append("update ")
          .append(globalPropTabName)
          .append(" set modifiers = ?, value = ?\n")
          .append("where client = '")
          .append(escapeQuotes(agentName))
          .append("' and name = ?");
        return sb.toString();
    }

    /**
     * SQL template for deleting a global property.
     * @param agentName the client whose uploaded property it is
     */
    public String uploadDeleteGlobalProps(String agentName) {
        // There is a single bind parameter: the property name.
        StringBuffer sb = new StringBuffer();
        sb.append("delete from ")
          .append(globalPropTabName)
          .append("\n")
          .append("where client = '")
          .append(escapeQuotes(agentName))
          .append("' and name = ?");
        return sb.toString();
    }

    /**
     * SQL template for inserting a delivery row.
     */
    public String uploadInsertDelivery() throws SynchronizationException {
        // Six bind parameters, in order: msgid, address, client, status, statustime, verbiage.
        // syncstatus is always written as 0.
        StringBuffer sb = new StringBuffer();
        if (mgr.hasAnyRules()) {
            sb.append("insert into ")
              .append(deliveryTabName)
              .append("( msgid, address, client,\n")
              .append("status, statustime, verbiage, syncstatus )\n")
              .append("values ( ?, ?, ?, ?, ?, ?, 0 )");
        } else {
            sb.append("insert into ")
              .append(deliveryTabName)
              .append("( msgid, address, client,\n")
              .append("status, statustime, verbiage, syncstatus )\n")
              .append("values ( ?, ?, ?, ?, ?, ?, 0 )");
        }
        return sb.toString();
    }

    // Doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Filters messages with server's rules
     * @param date A Timestamp that indicates the latest time
     *             from which we want to get results
     * @param userId The name of the user whose rules should
     *               be applied (usually message.client)
     */
    public void filterMessages(Timestamp date, String userId)
        throws SynchronizationException {

        // Fails before timing starts, so no duration is logged for an uninitialized engine.
        if (mgr == null) {
            throw new
                SynchronizationException(UNINITIALIZED_RULE_ENGINE.
                                         toString());
        }

        // The duration is logged in finally, so it is reported on failure too.
        long start = System.currentTimeMillis();
        try {

            UserRuleGroupId ruleGroupId = mgr.getRuleGroupId(userId);
            RuleExecutionGroup ruleGroup = (RuleExecutionGroup)mgr.ruleExecutionGroups.get(ruleGroupId);

            // A user with no rule group has nothing evaluated and gets no error.
            if (ruleGroup != null) {
                syncEngine.evaluateRules(ruleGroupId, ruleGroup.removeAccumulatedRulesFor("msgSync"),
                                     ruleGroup.getDefaultFilterPolicy());
            }

        } catch (RuleProcessingException rex) {
            // Logged first because the wrapping exception keeps only the message text.
            mgr.logger.error(rex);
            throw new SynchronizationException(rex.getMessage());
        } finally {
            long end = System.currentTimeMillis();
            mgr.logger.debug(FILTER_MESSAGES_TIME.toString(new StringBuffer("")
                                                              .append(end - start).toString()));
        }
    }

    /**
     * Updates the status of uploaded messages.
     * @param date A Timestamp indicating from which date results
     *             are needed.		
     * @param userId The name of the user whose messages are being uploaded
     */
    public void uploadedMessages(Timestamp date, String userId)
        throws SynchronizationException {
        if (mgr == null) {
            throw new
                SynchronizationException(UNINITIALIZED_RULE_ENGINE.
                                         toString());
        }

        long start = System.currentTimeMillis();
        try {
            UserRuleGroupId ruleGroupId = mgr.getRuleGroupId(userId);
            syncEngine.uploadedMessagesFromClient(ruleGroupId);
        } catch (RuleProcessingException rex) {
            mgr.logger.error(rex);
            throw new SynchronizationException(rex.getMessage());
        } catch (ObjectRepositoryException rex) {
            mgr.logger.error(rex);
            throw new SynchronizationException(rex.getMessage());
        } finally {
            long end = System.currentTimeMillis();
            mgr.logger.debug(UPLOAD_PROCESS_TIME.toString(new StringBuffer("")
                                                              .append(end - start).toString()));
        }
    }

               
    /**
     * Updates status of messages to client after they are downloaded.
     * Also clears pending notifications for the agent.
     * @param downloadCount Download count
     * @param agentName QAServer Agent Name
     * @param userId User for device that just synchronized
     * @param syncTime Time just before synchronization kicked in
     * @param statusTime Timestamp signalling the latest status time in msgs
     */
    public void confirmMessages(InOutInteger downloadCount,
                                   String agentName,
                                   String userId,
                                   Timestamp syncTime,
                                   Timestamp statusTime)
        throws SynchronizationException {

        this.agentName = agentName;

        if (mgr == null) {
            throw new
                SynchronizationException(UNINITIALIZED_RULE_ENGINE.
                                         toString());
        }

        long start = System.currentTimeMillis();
        try {

            // Notifications are cleared before confirmation, so they stay cleared even if
            // confirmation fails.
            mgr.notifierEngine.clearNotificationForUser(this.agentName);

            // The rule group comes from agentName, not userId.
            UserRuleGroupId ruleGroupId = mgr.getRuleGroupId(this.agentName);

            syncEngine.confirmMessagesToClient(ruleGroupId, syncTime, statusTime);

        } catch (RuleProcessingException rex) {
            mgr.logger.error(rex);
            throw new SynchronizationException(rex.getMessage());
        } catch (ObjectRepositoryException rex) {
            mgr.logger.error(rex);
            throw new SynchronizationException(rex.getMessage());
        } finally {
            long end = System.currentTimeMillis();
            mgr.logger.debug(MSG_CONF_TIME.toString(new StringBuffer("")
                                                                    .append(end - start).toString()));
        }
    }

}
