/*
 * Menu action that prompts for a new connector name and passes it to ConnectorUI.renameConnector.
 */
package welredex.message.admin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

final class RenameAction extends AbstractAction
{
	 final private ConnectorUI connector;

	 public final void actionPerformed(ActionEvent p_evt)
	 {
		  String l_newName;

		  l_newName = JOptionPane.showInputDialog(connector.thiz,
												  "Enter the new Connector name",
												  "Rename Connector",
												  JOptionPane.QUESTION_MESSAGE);
		  // A cancelled dialog returns null and skips the rename; an empty string is still sent.
		  if (l_newName != null) {
			   connector.renameConnector(l_newName);
		  }
	 }

	 RenameAction(ConnectorUI p_connector, String p_name)
	 {
		  super(p_name);
		  connector = p_connector;
	 }
};
