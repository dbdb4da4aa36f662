/*
 * Menu action that pauses its connector; the call blocks until the connector reports paused or
 * polling gives up.
 */
package welredex.message.admin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class PauseAction extends AbstractAction
{
	 final private ConnectorUI connector;

	 public final void actionPerformed(ActionEvent p_evt)
	 {
		  connector.pauseConnector();
	 }

	 PauseAction(ConnectorUI p_connector, String p_name)
	 {
		  super(p_name);
		  connector = p_connector;
	 }
};
