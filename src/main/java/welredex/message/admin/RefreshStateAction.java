package welredex.message.admin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu item that drops the cached connector state and shows the value now held in the repository.
 */
final class RefreshStateAction extends AbstractAction
{
	 /**
     * The Connector associated with this menu item
	 */
	 final private ConnectorUI connector;

	 /**
     * Invoked when user clicks on a menu
     */
	 public final void actionPerformed(ActionEvent p_evt)
	 {
		  connector.refreshState();
	 }

	 /**
     * Constructor
     * @param p_connector the connector
     * @param p_name the menu item title
     */
	 RefreshStateAction(ConnectorUI p_connector, String p_name)
	 {
		  super(p_name);
		  connector = p_connector;
	 }
};
