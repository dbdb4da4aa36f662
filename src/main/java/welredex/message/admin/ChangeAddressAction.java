/*
 * Menu action that prompts for a new connector address and passes it to
 * ConnectorUI.changeConnectorAddress.
 */
package welredex.message.admin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

final class ChangeAddressAction extends AbstractAction
{
	 final private ConnectorUI connector;

	 public final void actionPerformed(ActionEvent p_evt)
	 {
		  String l_newAddr;

		  l_newAddr = JOptionPane.showInputDialog(connector.thiz,
												  "Enter the new Connector address",
												  "Change Connector address",
												  JOptionPane.QUESTION_MESSAGE);
		  // Cancel returns null, so the address is left unchanged; an empty entry is still passed
		  // on.
		  if (l_newAddr != null) {
			   connector.changeConnectorAddress(l_newAddr);
		  }
	 }

	 ChangeAddressAction(ConnectorUI p_connector, String p_name)
	 {
		  super(p_name);
		  connector = p_connector;
	 }
};
