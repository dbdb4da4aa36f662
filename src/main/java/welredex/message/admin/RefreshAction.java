/*
 * A Swing action that asks the ClientsNode it was given to reload its children each time it fires.
 */
package welredex.message.admin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class RefreshAction extends AbstractAction
{
	private final ClientsNode node;

	public final void actionPerformed(ActionEvent ae)
	{
		node.refreshChildren();
	}

	RefreshAction(ClientsNode node, String name)
	{
		super(name);
		this.node = node;
	}
}
