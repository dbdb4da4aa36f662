package welredex.message.rules;

import welredex.common.Logger;
import welredex.message.MessageBean;
import welredex.message.MessageResources;
import welredex.message.repository.LightMessageRepository;
import welredex.message.repository.MessageBeanRepository;
import welredex.message.repository.MessageBeanRepositoryBean;
import welredex.message.repository.MessagePropertyRepository;
import welredex.message.repository.MessagePropertyRepositoryBean;
import welredex.message.repository.RepositoryConfigProperties;
import welredex.objrepos.ObjectRepositoryException;
import welredex.objrepos.ObjectRepositoryInitializationException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.sql.DataSource;

/**
 * Base engine that turns MessagePropertySQLRule conditions into SQL over the message repository
 * and loads the message properties those conditions refer to.
 */
abstract public class MessageFilterRuleEngine extends RuleExecutionEngineImpl
				implements MessageResources.Keys, RepositoryConfigProperties
{
	/**
	 * Repository of messages.
	 */
	protected MessageBeanRepository mrepos;

	/**
	 * Repository for messages properties.
	 */
	private MessagePropertyRepository msgPropRepos;

	/**
	 * Message logger.
	 */
	protected Logger logger;

	/**
	 * Messages property repository table name.
	 */
	private String msgPropsTabName;

	/**
	 * Messages repository table name.
	 */
	private String msgReposTabName;

	/**
	 * Messages global properties repository table name.
	 */
	private String globalPropsTabName;

	/**
	 * Server properties.
	 */
	private Properties props;

	/**
	 * Constructor that initialises the repositories with the given
	 * data source and properties.
	 *
	 * @param props the properties that will be used to initialise the 
	 * repository
	 * @param ds the data source
	 * @param logger the message logger
	 */ 
	public MessageFilterRuleEngine(Properties props, DataSource ds, 
								   Logger logger)
		throws ObjectRepositoryInitializationException
	{
		this.props = props;
		this.logger = logger;
		// initialise the message repository
		mrepos = createMessageRepository(props, ds);
		// initialise the message property repository
		msgPropRepos = new MessagePropertyRepositoryBean();
		((MessagePropertyRepositoryBean)msgPropRepos).
			initialize(ds, props, logger);
		// Each table name falls back to its default when the property is absent. All three are
		// handed to every unparser.
		msgPropsTabName = props.getProperty(
				"welredex.qa.db.repository.msgprop", 
				"ml_qa_repository_props");
		msgReposTabName = props.getProperty(
				"welredex.qa.db.repository.message", 
				"ml_qa_messages");
		globalPropsTabName = props.getProperty(
				"welredex.qa.db.repository.globalprop", 
				"ml_qa_global_props");
	}

	/**
	 * Examine all messages that match cached predicates and return the
	 * number of the messages that match the given criteria
	 *
	 * @param rgid the rules group id
	 * @param rules the rules vector containing {@link MessagePropertySQLRule} rules
	 * @return the number of matching messages
	 */
	protected int countFilteredMessages(RuleGroupId rgid, Vector rules, String from, Object[] params, int blackList)
	   		throws ObjectRepositoryException
	{
        String sqlcond = prepareCondition(rgid, rules, from, params, blackList);
		// Null means a black list with no rules. The count is then 0 and no query runs.
		if (sqlcond == null)
			return 0;
		logger.debug(MessageResources.Keys.EVALUATING_RULE.toString
					 (rgid.getName(), sqlcond));
		return mrepos.countByCondition(sqlcond, params);
	}
	/**
	 * Examine all messages that match cached predicates and return true if any of
	 * the messages that match the given criteria
	 *
	 * @param rgid the rules group id
	 * @param rules the rules vector containing {@link MessagePropertySQLRule} rules
	 * @param from the from condition string
	 * @param params the parameters of the from condition
	 * @return true if any matching messages
	 */
	protected boolean existsFilteredMessages(RuleGroupId rgid, Vector rules, String from, Object[] params, int blackList)
	   		throws ObjectRepositoryException
	{
        String sqlcond = prepareCondition(rgid, rules, from, params, blackList);
		// Null means a black list with no rules, so the answer is false and no query runs.
		if (sqlcond == null)
			return false;
		logger.debug(MessageResources.Keys.EVALUATING_RULE.toString
					 (rgid.getName(), sqlcond));
		return mrepos.existsByCondition(sqlcond, params);
	}
	/**
	 * Unparse the rules into a valid SQL condition.
	 */
	private String groupRules(Vector rules, 
									SQLExpressionNodeUnparser unparser,
									HashSet extPropRefs)
	{
		// The first loop appends the first usable rule with no separator. The second loop
		// continues on the same iterator and prefixes " or ". Rules A, one with no source, and B
		// give "A or B". If no rule is usable, the result is empty.
		StringBuffer sb = new StringBuffer();
		Iterator iter = rules.iterator();

		// determine the extra property(s) from the given conditions
		while(iter.hasNext())
		{
			MessagePropertySQLRule propRule = 
				(MessagePropertySQLRule)iter.next();
			if (prepareRule(propRule, unparser, extPropRefs))
			{
				sb.append(propRule.sqlCondition);
				break;
			}
		}
		while(iter.hasNext())
        {
            MessagePropertySQLRule propRule = (MessagePropertySQLRule)iter.next();
            if (prepareRule(propRule, unparser, extPropRefs))
            {
                sb.append(" or ");
                sb.append(propRule.sqlCondition);
            }
        }
		return sb.toString();
	}
	/**
	 * Validate and convert the given rule into a SQL condition.
	 */
	private boolean prepareRule(MessagePropertySQLRule rule, 
							  SQLExpressionNodeUnparser unparser,
							  HashSet extPropRefs)
	{
		// The unparsed condition is cached on the rule, so each rule is unparsed once and later
		// calls reuse its condition and references. A rule with neither a condition nor a source
		// is skipped.
		if (rule.sqlCondition == null)
		{
			if (rule.source == null)
				return false;
			rule.sqlCondition = unparser.unparse
								   (rule.source);
			rule.propRefs = unparser.getPropertyReferences();
			// References are cleared after each unparse so the next rule does not inherit them.
			unparser.clearPropertyReferences();
		}
		// Cached rules also add their references to the shared set.
		if (rule.propRefs != null)
			extPropRefs.addAll(rule.propRefs);
		return true;
	}
	/**
	 * Validate and process the rules, to return a SQL condition.
	 */
	protected String prepareCondition(RuleGroupId rgid, Vector rules, String from, Object[] params, int blackList)
	   		throws ObjectRepositoryException
    {
        StringBuffer sb = null;
        String sqlcond = null;
        // With blackList 1 and no rules, null tells callers to skip the query. For other values,
        // an empty vector yields the from condition, or "" when from is empty.
        if ((rules == null || rules.size() == 0) && blackList == 1)
        {
            // no SQL rule has been specified for a black list
            return null;
        }
    	// convert the given rule into a SQL predicate
		if (rules != null)
		{
			SQLExpressionNodeUnparser unparser = 
				new SQLExpressionNodeUnparser(msgPropsTabName, msgReposTabName, 
									  	      globalPropsTabName, 
									  	      rgid.getName(), props);
			HashSet extPropRefs = new HashSet();
			sb = new StringBuffer();
			// Gives "F and (A or B )": the from condition is ANDed with the OR of the rule
			// conditions.
			if (from != null && from.length() > 0)
			{
				sb.append(from);
				String extraProps = groupRules(rules, unparser, extPropRefs);
				if (extraProps.length() > 0)
				{
					sb.append(" and (");
					sb.append(extraProps);
					sb.append(" )");
				}
			}
			else
			{
				String extraProps = groupRules(rules, unparser, extPropRefs);
				if (extraProps.length() > 0)
					sb.append(extraProps);
			}
			// examine message properties for messages that match from 
			// predicate
			if (extPropRefs.size() > 0)
				populateMessagePropertiesRepository(from, params, extPropRefs);
			sqlcond = sb.toString();
		}
		else
			sqlcond = from;
        return sqlcond;
    }
	/**
	 * Retrieve the message properties according to the given condition, and
	 * store them into the message properties repository.
	 */
	private void populateMessagePropertiesRepository(String sqlcond, 
													 Object[] params,
													 HashSet extPropRefs)
	   		throws ObjectRepositoryException
	{
		MessageBean[] mbeans = mrepos.getByCondition(sqlcond, params, null, -1);
		// A null result means there are no messages to load.
		if (mbeans == null)
			return;
		for (int i = 0; i < mbeans.length; i++)
			msgPropRepos.add(mbeans[i], extPropRefs, null);
	}
	protected MessageBeanRepository createMessageRepository(Properties props, DataSource ds)
				throws ObjectRepositoryInitializationException
	{
		MessageBeanRepositoryBean msgRepos;
		msgRepos = new LightMessageRepository();
		msgRepos.initialize(ds, props, logger);
		return msgRepos;
	}
}
