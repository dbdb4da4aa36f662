/*
 * Menu action that asks for confirmation before deleting the connector shown by its ConnectorUI.
 */
package welredex.message.admin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

final class DeleteAction extends AbstractAction
{
	 final private ConnectorUI connector;

	 public final void actionPerformed(ActionEvent p_evt)
	 {
		  int l_opt;

		  l_opt = JOptionPane.showConfirmDialog(connector.thiz,
												"Do you want to delete this connector?",
												"Delete Connector",
												JOptionPane.YES_NO_OPTION,
												JOptionPane.QUESTION_MESSAGE);
		  // Only an explicit Yes deletes; No or closing the dialog leaves the connector in place.
		  if (l_opt == JOptionPane.YES_OPTION) {
			   connector.deleteClient();
		  }
	 }

	 DeleteAction(ConnectorUI p_connector, String p_name)
	 {
		  super(p_name);
		  connector = p_connector;
	 }
};
