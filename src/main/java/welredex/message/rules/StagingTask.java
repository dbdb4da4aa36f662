/*
 * Routes per-client staging requests to two SQL rule engines and logs how long each step takes.
 * Each working method first checks that a manager exists, then mostly resolves the client id to a
 * rule group id through mgr. stageMessages and stageStatus fetch the rules held under a fixed key
 * for that group and pass them to the matching engine. The upload pair is timed across two calls:
 * stageMessagesFromClient records a start time that clearUploadStaging later logs against, so the
 * first must run before the second on the same instance.
 */
package welredex.message.rules;

import welredex.message.MessageResources;
import welredex.ml.script.DBConnectionContext;
import welredex.objrepos.ObjectRepositoryException;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;

public class StagingTask extends ExecutionManagerTask implements MessageResources.Keys
{
    /**
     * Field initializers run after super(dbc) returns, so both engines are built from the mgr and
     * ds set up by the superclass constructor. Without a manager they stay null, and each method
     * reports the uninitialized rule engine.
     */
    private RuleExecutionEngine          stagingEngine       = mgr == null ? null : new StatusStagingSQLRuleEngine(mgr.props, ds, mgr.logger);
    private MessageStagingSQLRuleEngine  msgStagingEngine    = mgr == null ? null : new MessageStagingSQLRuleEngine(mgr.props, ds, mgr.logger);
    /**
     * Written by stageMessagesFromClient and read only by clearUploadStaging, which subtracts it
     * from its own clock reading to log the upload duration.
     */
    private long                         uploadProcessingStart;
    
  //==================================================================================================================================
    public StagingTask(DBConnectionContext dbc) throws SQLException, ObjectRepositoryException { super(dbc); }
  //==================================================================================================================================
    public void stagedMessages(Timestamp time, String clientId, String none) throws ObjectRepositoryException, RuleProcessingException
    {
        // The check runs before the timer starts because the finally block also needs mgr.logger,
        // and msgStagingEngine is null when mgr is null.
        if (mgr == null) throw new RuleProcessingException(UNINITIALIZED_RULE_ENGINE.toString());
    	long start = System.currentTimeMillis();
    	try
    	{
            UserRuleGroupId rgid = mgr.getRuleGroupId(clientId);            
            msgStagingEngine.stagedMessagesForClient(rgid);
    	}
        finally
        {
        	// Logging in finally means the duration is reported even when the lookup or the engine
        	// throws; a start of 1000 and an end of 1250 logs "250".
        	long end = System.currentTimeMillis();
            mgr.logger.debug(DOWNLOAD_CLEANUP_TIME.toString(""+(end-start)));
        }
    }
  //==================================================================================================================================
    public void clearUploadStaging(Timestamp time, String clientId) throws RuleProcessingException
    {
        if (mgr == null) throw new RuleProcessingException(UNINITIALIZED_RULE_ENGINE.toString());
        try {
            UserRuleGroupId rgid = mgr.getRuleGroupId(clientId);
            msgStagingEngine.clearUploadStaging(rgid);
        } finally {
        	// elapsed time is measured from the start of the upload in stageMessagesFromClient
        	long end = System.currentTimeMillis();
        	mgr.logger.debug(UPLOAD_PROCESS_TIME.toString(""+(end-uploadProcessingStart)));
        }
    }
  //==================================================================================================================================
    public void doNothing(Timestamp time, String clientId) throws RuleProcessingException
    { /* intentionally empty */ }
  //==================================================================================================================================
    public void stageMessagesFromClient(String clientId, String none) throws RuleProcessingException
    {
        if (mgr == null) throw new RuleProcessingException(UNINITIALIZED_RULE_ENGINE.toString());
        // The start time is recorded before the engine call, so the figure logged later includes
        // this staging and everything done before clearUploadStaging runs.
        uploadProcessingStart = System.currentTimeMillis();
        // Unlike the other methods, this one passes the raw client id to the engine rather than a
        // resolved rule group id.
        msgStagingEngine.stageMessagesFromClient(clientId,none);
    }
  //==================================================================================================================================
    public void stageMessages(Timestamp time, String clientId, String none) throws RuleProcessingException
    {
        if (mgr == null) throw new RuleProcessingException(UNINITIALIZED_RULE_ENGINE.toString());
        long start = System.currentTimeMillis();
        try {
            UserRuleGroupId rgid = mgr.getRuleGroupId(clientId);            
            RuleExecutionGroup execGroup = (RuleExecutionGroup)mgr.ruleExecutionGroups.get(rgid);
            // With no execution group for this rule group, no rules are evaluated, but the elapsed
            // time is still logged.
            if (execGroup != null)
            {
                // Rules are taken from the group under the key "msgStaging"; stageStatus uses
                // "statusStaging", so the two methods draw on separate sets of rules.
                Collection srs = execGroup.removeAccumulatedRulesFor("msgStaging");
                msgStagingEngine.evaluateRules(rgid,srs,execGroup.getDefaultFilterPolicy());
            }
        } finally {
        	long end = System.currentTimeMillis();
        	mgr.logger.debug(FILTER_MESSAGES_TIME.toString(""+(end-start)));
        }
    }
  //==================================================================================================================================
    public void stageStatus(Timestamp time, String clientId, String none) throws RuleProcessingException 
    {
        if (mgr == null) throw new RuleProcessingException(UNINITIALIZED_RULE_ENGINE.toString());
        long start = System.currentTimeMillis();
        try {
            UserRuleGroupId rgid = mgr.getRuleGroupId(clientId);            
            RuleExecutionGroup execGroup = (RuleExecutionGroup)mgr.ruleExecutionGroups.get(rgid);
            if (execGroup != null)
            {
                Collection srs = execGroup.removeAccumulatedRulesFor("statusStaging");
                // Status rules go to stagingEngine rather than msgStagingEngine, with the group's
                // default filter policy as in stageMessages.
                stagingEngine.evaluateRules(rgid,srs,execGroup.getDefaultFilterPolicy());
            }
        } finally {
        	long end = System.currentTimeMillis();
            mgr.logger.debug(FILTER_STATUS_TIME.toString(""+(end-start)));
        }
    }
}
