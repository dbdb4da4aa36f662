package welredex.message.rules;

import welredex.common.Logger;
import welredex.message.connector.Connector;
import welredex.message.connector.ConnectorRepository;
import welredex.message.server.NotifyUserRepositoryBean;
import welredex.objrepos.ObjectRepositoryException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * Notifies the clients that have messages waiting that their rules let through.
 * A client is notified by its row in the notification repository, which the
 * host's notifier watches; a connector's address is notified by waking the
 * connector's sender.
 */
public class NotifierSQLRuleEngine extends MessageFilterRuleEngine
{
	private NotifyUserRepositoryBean notifyRepos;
	private ConnectorRepository connectors;

	/**
	 * While set, initiateNotification does nothing and the clients found wait for
	 * the next call.
	 */
	private volatile boolean disableNotifier;

	/**
	 * The clients found with messages waiting, not yet notified.
	 */
	private HashSet pendingUsers = new HashSet();

	public NotifierSQLRuleEngine(Properties props, DataSource ds, Logger logger,
								 ConnectorRepository connectors)
		throws ObjectRepositoryException
	{
		super(props, ds, logger);
		this.connectors = connectors;
		notifyRepos = new NotifyUserRepositoryBean();
		notifyRepos.initialize(ds, props, logger);
	}

	/**
	 * Notifies the group's client if a pending message, not yet synchronized,
	 * matches the rules.
	 */
	public void evaluateRules(RuleGroupId rgid, Collection rules, int filterPolicy)
		throws RuleProcessingException
	{
		String user = rgid.getName();
		try
		{
			if (!existsFilteredMessages(rgid, toVector(rules),
					"client = ? and status < 10 and syncstatus = 0",
					new Object[] { user }, filterPolicy))
				return;
		}
		catch (ObjectRepositoryException e)
		{
			throw new RuleProcessingException(e);
		}
		synchronized (pendingUsers)
		{
			pendingUsers.add(user);
		}
		initiateNotification();
	}

	public void setDisableNotifier(boolean disable)
	{
		disableNotifier = disable;
	}

	/**
	 * Notifies the clients found since the last call.
	 */
	public void initiateNotification()
	{
		if (disableNotifier)
			return;
		Object[] users;
		synchronized (pendingUsers)
		{
			users = pendingUsers.toArray();
			pendingUsers.clear();
		}
		for (int i = 0; i < users.length; i++)
		{
			String user = (String)users[i];
			try
			{
				Connector[] conns = connectors.getByAddress(user);
				if (conns.length > 0)
				{
					for (int j = 0; j < conns.length; j++)
						conns[j].notifySender();
				}
				else if (notifyRepos.update(user) == 0)
					notifyRepos.add(user);
			}
			catch (ObjectRepositoryException e)
			{
				logger.error(e);
			}
		}
	}

	/**
	 * Removes the client's notification, once it has synchronized.
	 */
	public void clearNotificationForUser(String user)
		throws ObjectRepositoryException
	{
		notifyRepos.remove(user);
	}
}
