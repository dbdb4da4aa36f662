package welredex.message.admin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu item that opens the connector. The click returns only after the connector is running or 60
 * s pass.
 */
final class StartAction extends AbstractAction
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
		  connector.startConnector();
	 }

	 /**
     * Constructor
     * @param p_connector the connector
     * @param p_name the menu item title
     */
	 StartAction(ConnectorUI p_connector, String p_name)
	 {
		  super(p_name);
		  connector = p_connector;
	 }
};
