package welredex.message.admin;

import welredex.message.repository.PropertyBean;
import welredex.message.repository.PropertyRepository;
import welredex.objrepos.ObjectRepositoryException;

import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The tree node that lists the clients that have properties, or the connectors (the clients
 * with a connector address or a stored connector state, but the server itself), each as a leaf
 * holding its view. The children are read when the node is first opened and again on Refresh.
 */
public class ClientsNode extends AbstractMutableTreeNode implements ActionsAssociation
{
	private GUIEnvironment genv;
	private String name;
	private boolean connectors;
	private boolean made;
	private Vector actions = new Vector();

	ClientsNode(GUIEnvironment genv, String name, boolean connectors)
	{
		this.genv = genv;
		this.name = name;
		this.connectors = connectors;
		actions.add(new RefreshAction(this, "Refresh"));
	}

	public String toString()
	{
		return name;
	}

	public Vector getActions()
	{
		return actions;
	}

	/**
	 * The repository gives the properties ordered by client, so each client comes once.
	 */
	protected void makeChildren()
	{
		if (made) {
			return;
		}
		made = true;
		try {
			PropertyRepository propRepos = genv.getMessageEnvironment().getPropertyRepository();
			PropertyBean[] properties = propRepos.getByClient(null);
			String server = genv.getMessageEnvironment().getProperties().getProperty("welredex.qa.server.id", "welredex.server");
			String last = null;
			for (int i = 0; properties != null && i < properties.length; i++) {
				String client = properties[i].getClient();
				String property = properties[i].getName();
				// ## holds the message store's sequence counter: no client
				if (client.equals(last) || client.equals("##") || connectors && (client.equals(server)
					|| !property.equals("welredex.connector.address") && !property.equals("welredex.connector.state"))) {
					continue;
				}
				last = client;
				ClientUI view;
				if (connectors) {
					PropertyBean id = propRepos.getByName(client, "welredex.connector.id");
					view = new ConnectorUI(genv, client, id == null ? client : id.getValue());
				}
				else {
					view = new ClientUI(genv, client);
				}
				insert(new DefaultMutableTreeNode(view, false), children.size());
			}
		}
		catch (ObjectRepositoryException e) {
			genv.getLogger().error(e);
		}
	}

	void refreshChildren()
	{
		removeAll();
		made = false;
		genv.treeModel.nodeStructureChanged(this);
	}
}
