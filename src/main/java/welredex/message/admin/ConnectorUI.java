/*
 * Shows one connector in the admin GUI as a summary panel of name, state and startup type, plus a
 * menu of actions that drive it. Lifecycle actions send a system or XML message to the server,
 * then poll the property repository until the connector's state property matches. They cache that
 * value in state and show it in stateField. Startup type, rename and address changes write
 * directly to the repository. initSummary must run before any lifecycle or refresh call, since
 * those write to stateField, which it creates.
 */
package welredex.message.admin;

import welredex.message.connector.ConnectorStartupType;
import welredex.message.connector.ConnectorState;
import welredex.message.connector.GatewayParameterNames;
import welredex.message.repository.MessageEnvironment;
import welredex.message.repository.PropertyBean;
import welredex.message.repository.PropertyRepository;
import welredex.message.server.ServerActionTags;
import welredex.objrepos.ObjectRepositoryException;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ConnectorUI extends ClientUI
    implements
		GatewayParameterNames,
		ServerActionTags,
		ConnectorState,
		ConnectorStartupType
{
	 private Action renameAction;
	 private Action changeAddrAction;
	 /**
	  * Connector-specific menu entries; holds both Action objects and a JSeparator, so consumers
	  * must handle both types.
	  */
	 private Vector actions = new Vector();
	 private JTextField stateField;
	 /**
	  * Cached connector state; 0 means not read yet, and getStateStr then loads it from the
	  * repository.
	  */
	 private int state;

	 ConnectorUI(GUIEnvironment p_env, String p_address, String p_id)
	 {
		  super(p_env, p_address, p_id);
		  // Lifecycle actions come first in the menu, in this order, followed by a separator and
		  // the rename and address actions, nine entries in all.
		  Action l_actions[] = {
			   new StartAction(this, "Start"),
			   new StopAction(this, "Stop"),
			   new PauseAction(this, "Pause"),
			   new ResumeAction(this, "Resume"),
			   new RestartAction(this, "Restart"),
			   new RefreshStateAction(this, "Refresh state"),
		  };

		  renameAction = new RenameAction(this, "Rename Connector");
		  changeAddrAction = new ChangeAddressAction(this, "Change Address");
		  for (int l_ii = 0; l_ii < l_actions.length; l_ii++)
			   actions.add(l_actions[l_ii]);
		  actions.add(new JSeparator());
		  actions.add(renameAction);
		  actions.add(changeAddrAction);
	 }
	 /**
     * Return list of connector actions
     */
	 public Vector getActions()
	 {
		  // Connector entries always come first; the inherited ones follow a separator only when
		  // the base class returns a list. Example: with a base list of 3 entries the result has 9
		  // + 1 + 3 = 13.
		  Vector l_actions = super.getActions();
		  Vector l_results = new Vector();

		  l_results.addAll(actions);
		  if (l_actions != null) {
			   l_results.add(new JSeparator());
			   l_results.addAll(l_actions);
		  }
		  return l_results;
	 }

	 /**
     * Return "delete connector" action
     */
	 protected Action createDeleteAction()
	 {
		  return new DeleteAction(this, "Delete Connector");
	 }

	 /**
	  * Builds a combo box showing the connector's startup type from the repository property and
	  * writes the chosen type back on each selection. Stored values map 1 to Automatic, 2 to
	  * Manual and 3 to Disabled.
	  */
	 static JComboBox getStartupTypeCombo(final MessageEnvironment env,
										  final String connectorName)
	 {
		  // Stays 0 when the property value is not a number or the repository fails; no case
		  // matches then, and the combo keeps its default first item.
		  int startupType = 0;
		  final JComboBox typeCombo;
		  String[] types = { "Automatic", "Manual", "Disabled" };

		  typeCombo = new JComboBox(types);
		  try {
			   PropertyRepository repository = env.getPropertyRepository();
			   PropertyBean property =
				repository.getByName(connectorName,
									 "welredex.connector.startupType");

			   if (property != null) {
				startupType = Integer.parseInt(property.getValue());
			   } else {
				// A connector with no startup property is shown as Automatic.
				startupType = 1;
			   }
		  } catch (NumberFormatException nfe) {
			   env.getLogger().error(nfe);
		  } catch (ObjectRepositoryException ore) {
			   env.getLogger().error(ore);
		  }

		  switch (startupType) {
		  case 1:
			   typeCombo.setSelectedItem("Automatic");
			   break;

		  case 2:
			   typeCombo.setSelectedItem("Manual");
			   break;

		  case 3:
			   typeCombo.setSelectedItem("Disabled");
			   break;
		  }

		  // The listener is attached only after the initial selection, so setting it above does
		  // not write the property back to the repository.
		  typeCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				 JComboBox combo = (JComboBox)e.getSource();
				 String choice = (String)combo.getSelectedItem();

				 if (choice == null) {
					  return;
				 }

				 if (choice.equals("Automatic")) {
					  ClientUI.setProperty(env,
										   connectorName,
										   "welredex.connector.startupType",
										   "1");
				 } else if (choice.equals("Manual")) {
					  ClientUI.setProperty(env,
										   connectorName,
										   "welredex.connector.startupType",
										   "2");
				 } else if (choice.equals("Disabled")) {
					  ClientUI.setProperty(env,
										   connectorName,
										   "welredex.connector.startupType",
										   "3");
				 }
			}
		  });
		  return typeCombo;
	 }

	 /**
     * Initialize the summary for the connector
     */
	 protected void initSummary()
	 {
		  // Lays out three label and value rows in a two-column grid; the value column takes spare
		  // width through weightx 1.
		  GridBagLayout layout = new GridBagLayout();
		  GridBagConstraints c = new GridBagConstraints();
		  JPanel summary = new JPanel(layout);
		  c.anchor = GridBagConstraints.NORTHWEST;
		  c.insets = new Insets(5, 5, 5, 5);

		  c.gridx = 0;
		  c.gridy = 0;
		  c.weightx = 0;
		  c.gridwidth = GridBagConstraints.RELATIVE;
		  c.fill = GridBagConstraints.NONE;
		  summary.add(new JLabel("<html><b>Connector name</b></html>",
								 JLabel.LEFT), c);

		  c.gridx = 1;
		  c.weightx = 1;
		  c.gridwidth = GridBagConstraints.REMAINDER;
		  c.fill = GridBagConstraints.HORIZONTAL;
		  summary.add(new JLabel(clientName), c);

		  c.gridy = 1;
		  c.gridx = 0;
		  c.weightx = 0;
		  c.gridwidth = GridBagConstraints.RELATIVE;
		  c.fill = GridBagConstraints.NONE;
		  summary.add(new JLabel("<html><b>State</b></html>", JLabel.LEFT), c);

		  c.gridx = 1;
		  c.weightx = 1;
		  c.gridwidth = GridBagConstraints.REMAINDER;
		  c.fill = GridBagConstraints.HORIZONTAL;
		  // Read-only state display; creating it here is what lets the lifecycle and refresh
		  // methods update it later.
		  stateField = new JTextField(20);
		  stateField.setEditable(false);
		  stateField.setText(getStateStr());
		  summary.add(stateField, c);

		  c.gridy = 2;
		  c.gridx = 0;
		  c.weightx = 0;
		  c.gridwidth = GridBagConstraints.RELATIVE;
		  c.fill = GridBagConstraints.NONE;
		  summary.add(new JLabel("<html><b>Startup Type</b></html>", JLabel.LEFT), c);

		  c.gridx = 1;
		  c.weightx = 1;
		  c.gridwidth = GridBagConstraints.RELATIVE;
		  c.fill = GridBagConstraints.NONE;
		  summary.add(getStartupTypeCombo(env, clientName), c);

		  c.gridy = 3;
		  c.gridx = 0;
		  c.weightx = 0;
		  // This empty filler row takes all spare height through weighty 1, keeping the rows above
		  // pinned to the top.
		  c.weighty = 1;
		  c.gridwidth = GridBagConstraints.REMAINDER;
		  c.gridheight = GridBagConstraints.REMAINDER;
		  c.fill = GridBagConstraints.BOTH;
		  summary.add(new JLabel(" "), c);

		  add("Summary", summary);
	 }

	 private String getStateStr()
	 {
		  String stateStr;

		  // A zero cache forces a repository read; if that read also yields 0, the switch falls to
		  // Unknown unless a state constant equals 0.
		  if (state == 0) {
			   state = getConnectorStateFromRepository();
		  }
		  switch (state) {
		  case CONNECTOR_RUNNING:
			   stateStr = "Running";
			   break;

		  case CONNECTOR_NOT_RUNNING:
			   stateStr = "Not running";
			   break;

		  case CONNECTOR_PAUSED:
			   stateStr = "Paused";
			   break;

		  default:
			   stateStr = "Unknown";
		  };
		  return stateStr;
	 };

	 private int getConnectorStateFromRepository()
	 {
		  // Returns 0 when the property is missing, not numeric or the repository throws, so
		  // callers treat 0 as unknown.
		  int curState = 0;

		  try {
			   PropertyRepository repository = env.getPropertyRepository();
			   PropertyBean property =
				repository.getByName(clientName,
									 "welredex.connector.state");

			   if (property != null) {
				curState = Integer.parseInt(property.getValue());
			   }
		  } catch (NumberFormatException nfe) {
			   env.getLogger().error(nfe);
		  } catch (ObjectRepositoryException ore) {
			   env.getLogger().error(ore);
		  }
		  return curState;
	 }

	 final void startConnector()
	 {
		  env.sendServerSystemMessage("OpenConnector", clientName);
		  waitForStateChange(CONNECTOR_RUNNING);
	 }

	 final void stopConnector()
	 {
		  env.sendServerSystemMessage("CloseConnector", clientName);
		  waitForStateChange(CONNECTOR_NOT_RUNNING);
	 }

	 final void pauseConnector()
	 {
		  env.sendServerSystemMessage("PauseConnector", clientName);
		  waitForStateChange(CONNECTOR_PAUSED);
	 }

	 final void resumeConnector()
	 {
		  env.sendServerSystemMessage("ResumeConnector", clientName);
		  waitForStateChange(CONNECTOR_RUNNING);
	 }

	 final void restartConnector()
	 {
		  try {
			   StringWriter writer = new StringWriter();
			   TransformerHandler transformer;

			   try {
					StreamResult streamResult =
						 new StreamResult(writer);

					// The default factory is cast to SAXTransformerFactory to get a handler that
					// serializes SAX events to indented text in writer.
					transformer = ((SAXTransformerFactory)TransformerFactory.newInstance()).newTransformerHandler();
					transformer.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
					transformer.setResult(streamResult);
			   } catch (TransformerConfigurationException ex) {
					// Wrapped as IOException so configuration and write failures share one logged
					// early return.
					throw new IOException(ex.getMessage());
			   }

			   ContentHandler serializer = transformer;

			   serializer.startDocument();
			   AttributesImpl atts = new AttributesImpl();

			   // Builds a single message holding both commands in order, for example
			   // <actions><CloseConnector>name</CloseConnector><OpenConnector>name</OpenConnector></actions>,
			   // with clientName as each element's text.
			   serializer.startElement("", "", "actions", atts);
		 	   serializer.startElement("", "", "CloseConnector", atts);
			   char[] charID = clientName.toCharArray();
			   serializer.characters(charID, 0, charID.length);
			   serializer.endElement("", "", "CloseConnector");
		 	   serializer.startElement("", "", "OpenConnector", atts);
			   charID = clientName.toCharArray();
			   serializer.characters(charID, 0, charID.length);
			   serializer.endElement("", "", "OpenConnector");
			   serializer.endElement("", "", "actions");
			   serializer.endDocument();
			   env.sendServerXMLMessage(writer.toString());
		  } catch (SAXException se) {
			   env.getLogger().error(se);
			   // On any build or send failure the method returns without polling, so the displayed
			   // state is not touched.
			   return;
		  } catch (IOException ioe) {
			   env.getLogger().error(ioe);
			   return;
		  }

		  // Only the final running state is awaited, since the close and open travel together in
		  // one message.
		  waitForStateChange(CONNECTOR_RUNNING);
	 }

	 final void renameConnector(String p_newName)
	 {
		  // id is swapped before the repository write and restored if it throws, so the view keeps
		  // the old name on failure.
		  String l_oldName = id;

		  try {
			   PropertyRepository l_propRep = env.getPropertyRepository();
			   id = p_newName;
			   // set also adds the property to a connector that has none yet.
			   l_propRep.set(clientName, "welredex.connector.id", p_newName);
		  } catch (ObjectRepositoryException ore) {
			   env.getLogger().error(ore);
			   id = l_oldName;
		  }
	 }

	 final void changeConnectorAddress(String p_newAddr)
	 {
		  // The address property is updated first, then the repository's client entry moves from
		  // the old to the new address, and only then does the view switch via setClient.
		  String l_oldAddr = clientName;

		  try {
			   PropertyRepository l_propRep = env.getPropertyRepository();
			   PropertyBean l_propBean =
				l_propRep.getByName(clientName,
									"welredex.connector.address");
			   l_propBean.setValue(p_newAddr);
			   l_propRep.update(l_propBean);
			   l_propRep.updateClient(l_oldAddr, p_newAddr);
			   setClient(p_newAddr);
		  } catch (ObjectRepositoryException ore) {
			   env.getLogger().error(ore);
			   clientName = l_oldAddr;
		  }
	 }

	 /**
     * Polls the repository until the connector reaches the expected state
     * or the attempts run out, then shows the current state
     */
	 private void waitForStateChange(int p_expected)
	 {
		  // Polls at most 12 times with a 5 second sleep after each miss, blocking the calling
		  // thread for up to about a minute.
		  boolean l_changed = false;
		  int curState;
		  int     count = 0;

		  while (count < 12) {
			   curState = getConnectorStateFromRepository();
			   if (curState ==  p_expected) {
				   l_changed = true;
				   break;
			   }

			   try {
					Thread.sleep(5000);
					count++;
			   } catch (InterruptedException ie) {
					env.getLogger().error(ie);
					// An interruption stops polling and leaves both state and the display as they
					// were.
					return;
			   }
		  }

		  // On timeout the cache keeps its previous value, so the field shows that value, or a
		  // fresh read if it was 0.
		  if (l_changed) {
			   state = p_expected;
		  }
		  stateField.setText(getStateStr());
	}

	final void refreshState()
	{
		// Clearing the cache makes getStateStr reread the state from the repository.
		state = 0;
		stateField.setText(getStateStr());
	}

	/**
	 * Self reference that the action classes use as the parent component of their dialogs.
	 */
	ConnectorUI thiz = this;
}
