/*
 * Builds a tabbed admin view of one messaging client, with a summary, messages from and to it, its
 * properties and its rules, and offers actions to delete the client or to set up and stop
 * forwarding. Forwarding works by writing per-client properties into the property repository
 * through setProperty, then sending CloseConnector and OpenConnector system messages for the
 * client. The init methods build the tab content, and setClient reruns them after clearing the
 * tabs when the shown client changes. A tab change listener hands this view to genv.setActions,
 * and getActions combines the fixed actions with those of the selected tab.
 */
package welredex.message.admin;

import welredex.message.MessageResources;
import welredex.message.connector.GatewayParameterNames;
import welredex.message.qa.QAAddress;
import welredex.message.repository.MessageEnvironment;
import welredex.message.repository.PropertyBean;
import welredex.message.repository.PropertyRepository;
import welredex.message.server.ServerActionTags;
import welredex.message.server.ServerConfigProperties;
import welredex.objrepos.ObjectNotInRepositoryException;
import welredex.objrepos.ObjectRepositoryException;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ClientUI extends JTabbedPane
		implements MessageResources.Keys, ActionsAssociation,
			   ServerConfigProperties, GatewayParameterNames, ServerActionTags
{
	protected GUIEnvironment genv;
	/**
	 * Taken from genv once in the constructor; repository access and server system messages go
	 * through it.
	 */
	protected MessageEnvironment env;
	/**
	 * Key for every repository query and message filter built here; setClient changes it, but id
	 * keeps its constructed value.
	 */
	protected String clientName;
	protected String id;

	/**
	 * Lets the anonymous listeners and actions pass this view as dialog parent and to
	 * genv.setActions.
	 */
	ClientUI thiz = this;

	/**
	 * Holds the four fixed actions in constructor order: delete, forward to client, forward to
	 * address, stop forwarding.
	 */
	private Vector actions = new Vector();
	private Action deleteClientAction;
	// Publishes the actions on a tab change; setClient replaces it.
	private ChangeListener tabListener;

	/**
	 * Uses the client name as the id, so toString shows the name.
	 */
	ClientUI(GUIEnvironment genv, String clientName)
	{
		this(genv, clientName, clientName);
	}

	ClientUI(GUIEnvironment genv, String clientName, String id)
	{
		this.genv = genv;
		this.clientName = clientName;
		this.id = id;
		env = genv.getMessageEnvironment();

		init();

		deleteClientAction = createDeleteAction();

		Action forwardClientAction = new AbstractAction("Forward to client...") {
			public final void actionPerformed(ActionEvent ae)
			{
				String result = JOptionPane.showInputDialog(thiz,
					"Set the forwarding client name used for messages sent to client " + 
					thiz.clientName, "Forward to client", JOptionPane.QUESTION_MESSAGE);
				// A null result means the dialog was cancelled; an empty string is still passed
				// on.
				if (result != null) {
					forwardClientToClient(result);
				}
			}
		};
		Action forwardAddressAction = new AbstractAction("Forward to address...") {
			public final void actionPerformed(ActionEvent ae)
			{
				String result = JOptionPane.showInputDialog(thiz,
					"Set the forwarding address used for messages sent to client " + 
					thiz.clientName, "Forward to address", JOptionPane.QUESTION_MESSAGE);
				if (result != null) {
					forwardClientToAddress(result);
				}
			}
		};
		Action stopForwardingAction = new AbstractAction("Stop forwarding") {
			public final void actionPerformed(ActionEvent ae)
			{
				stopForwarding();
			}
		};

		actions.add(deleteClientAction);
		actions.add(forwardClientAction);
		actions.add(forwardAddressAction);
		actions.add(stopForwardingAction);
	}

	public String toString()
	{
		return id;
	}

	/**
	 * When the selected tab has no actions of its own, this returns the internal vector itself, so
	 * changes to the result reach this view's actions. Otherwise it returns a fresh vector with
	 * the fixed actions first.
	 */
	public Vector getActions()
	{
		Component c = getSelectedComponent();
		if (c instanceof ActionsAssociation) {
			Vector composite = new Vector();
			composite.addAll(actions);
			composite.addAll(((ActionsAssociation)c).getActions());
			return composite;
		}
		else {
			return actions;
		}
	}

	/**
	 * Removes all stored properties of the client; repository errors are logged rather than
	 * thrown, and the tabs are left as they are.
	 */
	protected void deleteClient()
	{
		try {
			env.getPropertyRepository().removeByClient(clientName);
		}
		catch (ObjectRepositoryException e) {
			env.getLogger().error(e);
		}
	}

	/**
	 * Factory for the delete action, called once from the constructor; the action deletes only
	 * when the user answers Yes.
	 */
	protected Action createDeleteAction()
	{
		return new AbstractAction("Delete Client") {
			public final void actionPerformed(ActionEvent ae)
			{
				int result = JOptionPane.showConfirmDialog(thiz,
									   "Do you want to delete this client?",
									   "Delete Client",
									   JOptionPane.YES_NO_OPTION,
									   JOptionPane.QUESTION_MESSAGE);
				if (result == JOptionPane.YES_OPTION) {
					deleteClient();
				}
			}
		};
	}

	private void init()
	{
		initSummary();
		initMessagesFromClient();
		initMessagesToClient();
		initClientProperties();
		initClientRules();

		// Registered after all tabs are added, so the selection change from adding the first tab
		// does not reach genv.setActions.
		addChangeListener(tabListener = new ChangeListener() {
			public final void stateChanged(ChangeEvent ce)
			{
				genv.setActions(thiz);
			}
		});
	}

	protected void initSummary()
	{
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		JPanel panel = new JPanel(gridbag);

		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(5, 5, 5, 5);

		// First row
		c.gridx = 0; c.gridy = 0;
		c.weightx = 0.0;
		c.gridwidth = GridBagConstraints.RELATIVE;
		c.fill = GridBagConstraints.NONE;
		JLabel label = new JLabel("<html><b>Name</b></html>", JLabel.LEFT);
		panel.add(label, c);
		c.gridx = 1;
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
		label = new JLabel(clientName);
		panel.add(label, c);

		// Second row
		c.gridy = 1; c.gridx = 0;
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.BOTH;
		label = new JLabel(" ");
		panel.add(label, c);

		add("Summary", panel);
	}

	// Doubles single quotes so the name stays inside the quoted filter literal.
	private static String escapeQuotes(String s)
	{
		// For example, a'b becomes a''b; null stays null and would appear as the text null in the
		// filter.
		return s == null ? null : s.replace("'", "''");
	}

	private void initMessagesFromClient()
	{
		try {
			MessagesUI messages;
			// If MessagesUI throws, the error is logged and the tab is left out, so the later tabs
			// shift position.
			messages = new MessagesUI(genv, "ias_Originator = '" + escapeQuotes(clientName) + "'", null);
			add("Messages from " + clientName, messages);
		}
		catch (ObjectRepositoryException e) {
			genv.getLogger().error(e);
		}
	}

	private void initMessagesToClient()
	{
		try {
			MessagesUI messages;
			// Matches addresses of the form Q, then the client name, then a backslash, then
			// anything. The escape clause keeps the backslash a plain character.
			messages = new MessagesUI(genv, "ias_Address like 'Q" + escapeQuotes(clientName) + "\\%' escape '!'", null);
			add("Messages to " + clientName, messages);
		}
		catch (ObjectRepositoryException e) {
			genv.getLogger().error(e);
		}

	}

	private void initClientProperties()
	{
		PropertiesUI properties = new PropertiesUI(genv, clientName);
		add("Properties", properties);
	}

	private void initClientRules()
	{
		RulesUI rules = new RulesUI(genv, clientName, "welredex.qa.server.rules");
		add("Rules", rules);
	}

	/**
	 * Rebuilds every tab for the new name in the same order as init, while id keeps its old value.
	 * The old listener is removed before the new one is added, so only one stays registered.
	 */
	protected void setClient(String clientName)
	{
		this.clientName = clientName;
		removeAll();
		initSummary();
		initMessagesFromClient();
		initMessagesToClient();
		initClientProperties();
		initClientRules();

		removeChangeListener(tabListener);
		addChangeListener(tabListener = new ChangeListener() {
			public final void stateChanged(ChangeEvent ce)
			{
				genv.setActions(thiz);
			}
		});
	}

	/**
	 * Works as an upsert: it tries update first and adds the property only when the repository
	 * reports it missing. Other repository errors are logged and the value is not stored.
	 */
	static void setProperty(MessageEnvironment env, String client, String name, String value)
	{
		try {
			PropertyRepository propRepos = env.getPropertyRepository();
			PropertyBean property = new PropertyBean();
			property.setClient(client);
			property.setName(name);
			property.setModifiers(1);
			property.setValue(value);
			try {
				propRepos.update(property);
			}
			catch (ObjectNotInRepositoryException e) {
				propRepos.add(property);
			}
		}
		catch (ObjectRepositoryException e) {
			env.getLogger().error(e);
		}
	}
	protected void setProperty(String name, String value)
	{
		setProperty(env, clientName, name, value);
	}

	/**
	 * A client name is parsed the same way as an address, so a name holding an unescaped backslash
	 * also sets a native address.
	 */
	final void forwardClientToClient(String client)
	{
		forwardClientToAddress(client);
	}

	/**
	 * Loaded on first use and shared by all instances.
	 */
	private static Class forwardConnectorClass;
	final void forwardClientToAddress(String address)
	{
		// This is a client address, so handle any embedded
		// server name/address separators in them.
		QAAddress forwardAddress = null;
		if (address != null) {
			// A backslash separates the client name from the native address; a doubled backslash
			// stands for a literal one in the client name.
			int sep = address.indexOf('\\');
			if (sep == -1) {
				forwardAddress = new QAAddress(address);
			}
			else {
				// Linear scan, looking for at least one unescaped
				// separator character to indicate the first separator
				// in the string.
				int esep = address.indexOf("\\\\");
				// The loop skips ahead pair by pair only when the first backslash begins a doubled
				// pair. For a\\b\c, sep and esep start at 1, the next search begins at 3, and it
				// finds sep 4 with no further pair.
				if (esep != -1 && esep == sep) {
					int limit = address.length();
					while (true) {
						int start = esep + 2;
						// A pair that ends the string leaves no separator. For example, a\\ gives
						// sep -1 and a client name of a\.
						if (start >= limit) {
							esep = -1;
							sep = -1;
							break;
						}
						sep = address.indexOf('\\', start);
						esep = address.indexOf("\\\\", start);
						if (sep == -1 || esep == -1 || esep != sep) break;
					}
				}
				if (sep == -1) {
					String cn = address.replaceAll("\\\\\\\\", "\\\\");
					forwardAddress = new QAAddress(cn);
				}
				else if (sep == 0) {
					// A leading separator gives an empty client name, with the rest used unchanged
					// as the native address.
					forwardAddress = new QAAddress("", address.substring(1));
				}
				else {
					// For a\\b\c with sep 4, the client part a\\b is unescaped to a\b and the
					// native address is c; the native part is never unescaped.
					String cn = address.substring(0, sep);
					String na = address.substring(sep + 1, address.length());
					cn = cn.replaceAll("\\\\\\\\", "\\\\");
					forwardAddress = new QAAddress(cn, na);
				}
			}
		}

		// First the client...
		setProperty("welredex.qa.forwardClient", forwardAddress.getAddress());

		// Next the native address, if any...
		String nativeAddress = forwardAddress.getNativeAddress();
		// Without this removal, a native address from an earlier forward would stay paired with
		// the new client.
		if (nativeAddress != null) {
			setProperty("welredex.qa.forwardAddress", nativeAddress);
		}
		else {
			// Remove the forward address property, if set.
			try {
				PropertyRepository propRepos = env.getPropertyRepository();
				PropertyBean property = propRepos.getByName(clientName, "welredex.qa.forwardAddress");
				if (property != null) {
					propRepos.remove(property);
				}
			}
			catch (ObjectRepositoryException e) {
				env.getLogger().error(e);
			}
		}
		
		// Next the connector...
		Class forwardConnector = forwardConnectorClass;
		if (forwardConnector == null) {
			forwardConnector = loadClass("welredex.message.connector.forward.ForwardConnector");
			forwardConnectorClass = forwardConnector;
		}
		// Points the client's connector at the forwarding connector class, addressed by this
		// client's own name.
		setProperty("welredex.connector.nativeConnection", forwardConnector.getName());
		setProperty("welredex.connector.address", clientName);
		setProperty("welredex.connector.id", "Forwarding " + clientName);

		// Finally restart the connector...
		env.sendServerSystemMessage("CloseConnector", clientName);
		env.sendServerSystemMessage("OpenConnector", clientName);
	}

	/**
	 * Undoes forwardClientToAddress, and does nothing when no forward client is stored.
	 */
	final void stopForwarding()
	{
		try {
			PropertyRepository propRepos = env.getPropertyRepository();
			PropertyBean property = propRepos.getByName(clientName, "welredex.qa.forwardClient");
			if (property == null) return;

			propRepos.remove(property);

			// The same bean, still holding this client, is renamed for each remaining removal. A
			// missing native address is ignored, since forwarding to a client alone never stores
			// one.
			try {
				property.setName("welredex.qa.forwardAddress");
				propRepos.remove(property);
			}
			catch (ObjectNotInRepositoryException e) {
			}
			property.setName("welredex.connector.nativeConnection");
			// Any other missing property ends the method through the outer catch, so the later
			// properties stay and the connector is not closed.
			propRepos.remove(property);

			property.setName("welredex.connector.address");
			propRepos.remove(property);

			property.setName("welredex.connector.id");
			propRepos.remove(property);

			// Only closes the connector; it is not reopened here.
			env.sendServerSystemMessage("CloseConnector", clientName);
		}
		catch (ObjectRepositoryException e) {
			env.getLogger().error(e);
		}
	}

	private static Class loadClass(String className)
	{
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			// Turns the checked exception into an error, so a missing forwarding connector class
			// aborts forwardClientToAddress after the forward properties are already written.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
