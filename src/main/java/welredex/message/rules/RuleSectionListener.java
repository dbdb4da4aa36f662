/*
 * Forwards INI parser callbacks to the ExecutionManager: each section header creates a rule
 * execution group, and each later key/value pair becomes a rule in it.
 */
package welredex.message.rules;

final class RuleSectionListener implements INIParserListener {

    private final ExecutionManager manager;
    /**
     * Stays null until the first section, so keys before any header are skipped by processRule.
     */
    private RuleGroupId groupId;

    RuleSectionListener(ExecutionManager manager) {
	this.manager = manager;
	this.groupId = null;
    }
    
    public final void newSection (String section) throws INIParserException {
	manager.hasProcessedRules = true;
	groupId = manager.newRuleExecutionGroup(section);
    }
	
    public final void keyValue (String key, String val)
	throws INIParserException {   
	manager.hasProcessedRules = true;
	try {
	   manager.processRule(groupId, key, val);
	}
	catch(RuleProcessingException e) {
	   throw new INIParserException(e);
	}
    }
}
