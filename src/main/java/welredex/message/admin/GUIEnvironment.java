package welredex.message.admin;

import welredex.common.Logger;
import welredex.message.repository.MessageEnvironment;
import welredex.message.server.MLEnvironment;
import welredex.ml.script.ServerContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The admin window's parts and the views' access to the message store: a tree of the clients,
 * the connectors and the message search on the left, the selected view on the right, an Actions
 * menu that follows the view, and a status line that shows the errors the views log.
 */
public class GUIEnvironment implements TreeSelectionListener
{
	private MessageEnvironment env;
	DefaultTreeModel treeModel;
	JTree tree;
	JSplitPane pane;
	JPanel panel = new JPanel(new BorderLayout());
	JMenuBar menuBar = new JMenuBar();
	private JMenu actionsMenu = new JMenu("Actions");
	JLabel statusLine = new JLabel(" ");

	GUIEnvironment(MessageEnvironment env) throws InitializationException
	{
		this.env = env;
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(
			env.getProperties().getProperty("welredex.qa.server.id", "welredex.server"));
		root.add(new ClientsNode(this, "Clients", false));
		root.add(new ClientsNode(this, "Connectors", true));
		root.add(new DefaultMutableTreeNode(new MessageSearchPanel(this), false) {
			public String toString()
			{
				return "Message search";
			}
		});
		treeModel = new DefaultTreeModel(root);
		tree = new JTree(treeModel);
		tree.addTreeSelectionListener(this);
		pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JPanel());
		pane.setDividerLocation(220);
		panel.add(pane, BorderLayout.CENTER);
		panel.add(statusLine, BorderLayout.SOUTH);
		menuBar.add(actionsMenu);
		setActions(null);

		env.getLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent event)
			{
				if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
					statusLine.setText(event.getRenderedMessage());
				}
			}
			public boolean requiresLayout()
			{
				return false;
			}
			public void close()
			{
			}
		});
	}

	MessageEnvironment getMessageEnvironment()
	{
		return env;
	}

	Logger getLogger()
	{
		return env.getLogger();
	}

	/**
	 * Shows the view on the right, with its actions in the menu.
	 */
	void showObject(Component view)
	{
		pane.setRightComponent(view);
		setActions(view instanceof ActionsAssociation ? (ActionsAssociation)view : null);
	}

	/**
	 * Fills the Actions menu: Action items and separators.
	 */
	void setActions(ActionsAssociation association)
	{
		actionsMenu.removeAll();
		Vector actions = association == null ? new Vector() : association.getActions();
		for (Iterator i = actions.iterator(); i.hasNext();) {
			Object item = i.next();
			if (item instanceof Action) {
				actionsMenu.add((Action)item);
			}
			else if (item instanceof JSeparator) {
				actionsMenu.addSeparator();
			}
		}
		actionsMenu.setEnabled(actionsMenu.getItemCount() > 0);
	}

	/**
	 * A leaf shows its view; a node with actions (the lists) gives them to the menu.
	 */
	public void valueChanged(TreeSelectionEvent e)
	{
		Object node = e.getPath().getLastPathComponent();
		if (node instanceof DefaultMutableTreeNode) {
			node = ((DefaultMutableTreeNode)node).getUserObject();
		}
		if (node instanceof Component) {
			showObject((Component)node);
		}
		else {
			setActions(node instanceof ActionsAssociation ? (ActionsAssociation)node : null);
		}
	}

	/**
	 * Opens the window against the database that the settings name: the file given as the first
	 * argument (config/server.properties by default), with the welredex.* system properties over
	 * it.
	 */
	public static void main(String[] args) throws Exception
	{
		Properties props = new Properties();
		InputStream in = new FileInputStream(args.length > 0 ? args[0] : "config/server.properties");
		props.load(in);
		in.close();
		for (Iterator i = System.getProperties().keySet().iterator(); i.hasNext();) {
			String name = (String)i.next();
			if (name.startsWith("welredex.")) {
				props.setProperty(name, System.getProperty(name));
			}
		}
		GUIEnvironment genv = new GUIEnvironment(new MessageEnvironment(
			new MLEnvironment(props, new ServerContext(props)), true));
		JFrame frame = new JFrame("Message server administration");
		frame.setJMenuBar(genv.menuBar);
		frame.getContentPane().add(genv.panel);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(900, 600);
		frame.setVisible(true);
	}
}
