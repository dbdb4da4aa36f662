/*
 * Menu action that restarts its connector by sending a close, then an open, in one XML message to
 * the server.
 */
package welredex.message.admin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class RestartAction extends AbstractAction
{
	 final private ConnectorUI connector;

	 public final void actionPerformed(ActionEvent p_evt)
	 {
		  connector.restartConnector();
	 }

	 RestartAction(ConnectorUI p_connector, String p_name)
	 {
		  super(p_name);
		  connector = p_connector;
	 }
};
