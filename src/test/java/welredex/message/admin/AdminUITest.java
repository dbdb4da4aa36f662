/*
 * Drives the admin views headless against the database that FreshDatabase supplies. setUp builds
 * one message environment, its property repository and one GUI environment, and every test shares
 * them. Helpers send text messages, read back the newest stored message of an originator, read
 * single properties and run one-row SQL counts; find walks a Swing component tree for a component
 * of a given type. Tests give client, address and originator names a nanosecond suffix so rows
 * left by other tests do not collide. Views are exercised by invoking their Action objects or
 * methods directly, then checking both the widgets and the stored rows.
 */
package welredex.message.admin;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

import welredex.FreshDatabase;
import welredex.message.MessageBean;
import welredex.message.admin.client.SynchronizationRepositoryImpl;
import welredex.message.msg.BytesMessageMA;
import welredex.message.msg.TextMessageMA;
import welredex.message.repository.MessageEnvironment;
import welredex.message.repository.PropertyBean;
import welredex.message.repository.PropertyRepository;
import welredex.message.server.MLEnvironment;
import welredex.message.server.TestServer;
import welredex.ml.script.ServerContext;

/**
 * The admin views on the shipped schema, driven headless through their actions.
 */
public class AdminUITest {

	/**
	 * These fields are built once in setUp and shared by all tests, which leave their rows behind;
	 * hence the unique names.
	 */
	static MessageEnvironment env;
	static PropertyRepository props;
	static GUIEnvironment genv;

	@BeforeClass
	public static void setUp() throws Exception {
		// Set before any GUI class is created, since AWT reads the headless setting when its
		// graphics environment starts.
		System.setProperty("java.awt.headless", "true");
		Properties p = FreshDatabase.serverProperties();
		env = new MessageEnvironment(new MLEnvironment(p, new ServerContext(p)), true);
		props = env.getPropertyRepository();
		genv = new GUIEnvironment(env);
	}

	static String unique(String s) {
		// Appends the nanosecond clock, so "tree" becomes "tree" followed by a long digit string,
		// which gives new names on each run against the same database.
		return s + System.nanoTime();
	}

	/** Sends a text message with the property color=red, as the server sends its own. */
	static MessageBean send(String address, String originator, String text) throws Exception {
		TextMessageMA m = new TextMessageMA();
		m.setText(text);
		m.setStringProperty("color", "red");
		env.sendMessage(m, address, originator, 0);
		return latest(originator);
	}

	static MessageBean latest(String originator) throws Exception {
		// Ordering by seqno puts the newest row last. The originator must have at least one
		// message, or the index below becomes -1.
		MessageBean[] b = env.getMessageRepository().getByCondition("originator = ?",
			new Object[] { originator }, new String[] { "seqno" }, -1);
		return b[b.length - 1];
	}

	static String value(String client, String name) throws Exception {
		PropertyBean b = props.getByName(client, name);
		// Returns null when the property is not set, which the tests use to check that a property
		// was removed.
		return b == null ? null : b.getValue();
	}

	static int count(String sql) throws Exception {
		try (Connection c = FreshDatabase.connect(); Statement s = c.createStatement();
			 ResultSet r = s.executeQuery(sql)) {
			// Meant for single-row queries such as count(*); the first column of the first row is
			// returned.
			r.next();
			return r.getInt(1);
		}
	}

	/**
	 * Searches depth-first in child order and returns null when nothing matches. A direct child of
	 * the wanted type is returned at once; otherwise the first matching component inside a child's
	 * subtree is returned.
	 */
	static Component find(Container c, Class type) {
		for (int i = 0; i < c.getComponentCount(); i++) {
			Component x = c.getComponent(i);
			if (type.isInstance(x))
				return x;
			if (x instanceof Container && find((Container) x, type) != null)
				return find((Container) x, type);
		}
		return null;
	}

	/**
	 * Passes a null event, which works only for actions that do not read it.
	 */
	static void run(Object action) {
		((Action) action).actionPerformed(null);
	}

	@Test
	public void windowTreeShowsViewsAndTheirActions() throws Exception {
		String client = unique("tree");
		props.set(client, "p", "v");
		// the message store's sequence counter (##) is no client
		send(unique("to"), "tester", "x");
		// Picks root children by index: 0 holds clients, 1 connectors and 2 the search view, as
		// the later selections assume.
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) genv.treeModel.getRoot();
		ClientsNode clients = (ClientsNode) root.getChildAt(0);
		// Runs the clients node's first action, after which the client given a property above must
		// appear among its children.
		run(clients.getActions().get(0));
		DefaultMutableTreeNode leaf = null;
		for (int i = 0; i < clients.getChildCount(); i++) {
			// The sequence counter must not show as a client node.
			assertNotEquals("##", clients.getChildAt(i).toString());
			if (client.equals(clients.getChildAt(i).toString()))
				leaf = (DefaultMutableTreeNode) clients.getChildAt(i);
		}
		assertNotNull(leaf);

		// Selecting a node shows its user object in the right pane and fills the first menu with
		// that view's actions, here beginning with Delete Client.
		genv.tree.setSelectionPath(new TreePath(new Object[] { root, clients, leaf }));
		assertSame(leaf.getUserObject(), genv.pane.getRightComponent());
		assertEquals("Delete Client", genv.menuBar.getMenu(0).getItem(0).getText());

		genv.tree.setSelectionPath(new TreePath(new Object[] { root, root.getChildAt(2) }));
		assertTrue(genv.pane.getRightComponent() instanceof MessageSearchPanel);
		// The search view brings no actions, so the first menu is disabled.
		assertFalse(genv.menuBar.getMenu(0).isEnabled());

		// a connector of the store, and one that the server opened from its file (only its state is stored)
		String address = unique("conn"), file = unique("file");
		props.set(address, "welredex.connector.address", address);
		props.set(address, "welredex.connector.id", "Connector " + address);
		props.set(file, "welredex.connector.state", "1");
		ClientsNode connectors = (ClientsNode) root.getChildAt(1);
		run(connectors.getActions().get(0));
		int found = 0;
		for (int i = 0; i < connectors.getChildCount(); i++) {
			Object view = ((DefaultMutableTreeNode) connectors.getChildAt(i)).getUserObject();
			// Counts only the two names created here, since the shared store may hold other
			// connectors: the stored one appears under its id, the file one under its address.
			if (view instanceof ConnectorUI && (("Connector " + address).equals(view.toString()) || file.equals(view.toString())))
				found++;
		}
		assertEquals(2, found);
	}

	@Test
	public void clientViewListsEditsForwardsAndDeletes() throws Exception {
		String client = unique("c"), other = unique("o");
		// from is a message this client originated; to is one addressed to this client's queue.
		String from = send(other + "\\q", client, "from").getMsgId();
		String to = send(client + "\\q", other, "to").getMsgId();
		props.set(client, "p", "v");
		ClientUI ui = new ClientUI(genv, client);
		// Tab 0 is a header whose second component is the name label. Tab 1 lists the client's
		// sent messages, tab 2 its received ones, tab 3 its properties and tab 4 its rules.
		assertEquals(client, ((JLabel) ((Container) ui.getComponentAt(0)).getComponent(1)).getText());
		assertEquals(from, ((MessagesUI) ui.getComponentAt(1)).tableModel.getValueAt(0, 0));
		assertEquals(1, ((MessagesUI) ui.getComponentAt(2)).tableModel.getRowCount());
		assertEquals(to, ((MessagesUI) ui.getComponentAt(2)).tableModel.getValueAt(0, 0));

		PropertiesUI properties = (PropertiesUI) ui.getComponentAt(3);
		// After q=w is added and the first action runs, the table holds two rows: the existing p
		// and the new q.
		properties.addElement("q", "w");
		run(properties.getActions().get(0));
		assertEquals(2, properties.table.getRowCount());
		properties.table.setRowSelectionInterval(0, 0);
		// With row 0 selected, the fourth action removes p from the store while q stays.
		run(properties.getActions().get(3));
		assertNull(value(client, "p"));
		assertEquals("w", value(client, "q"));
		StringWriter w = new StringWriter();
		properties.export(w);
		// The export writes XML with one column element per cell.
		assertTrue(w.toString(), w.toString().contains("<column name=\"Value\">w</column>"));

		RulesUI rules = (RulesUI) ui.getComponentAt(4);
		// Each rule is a schedule plus a condition. Deleting row 0, the auto rule, leaves one
		// rule, stored in a single property as a "schedule = condition" line ended by a newline.
		rules.addElement("auto", "ias_Priority > 5");
		rules.addElement("start time '08:00:00' every 1 hours", "ias_Priority < 2");
		rules.refresh();
		rules.table.setRowSelectionInterval(0, 0);
		rules.deleteElements();
		assertEquals("start time '08:00:00' every 1 hours = ias_Priority < 2\n",
			value(client, "welredex.qa.server.rules"));
		assertEquals("ias_Priority < 2", rules.table.getValueAt(0, 1));

		// Records how many system messages are already queued for the server, so the checks below
		// measure only what forwarding adds: two on start and one more on stop.
		int system = count("select count(*) from ml_qa_delivery where address = 'Qwelredex.server\\system'");
		// The target other\native is split at the backslash, giving forwardClient other and
		// forwardAddress native.
		ui.forwardClientToAddress(other + "\\native");
		assertEquals(other, value(client, "welredex.qa.forwardClient"));
		assertEquals("native", value(client, "welredex.qa.forwardAddress"));
		assertEquals("welredex.message.connector.forward.ForwardConnector",
			value(client, "welredex.connector.nativeConnection"));
		assertEquals("Forwarding " + client, value(client, "welredex.connector.id"));
		assertEquals(system + 2, count("select count(*) from ml_qa_delivery where address = 'Qwelredex.server\\system'"));
		ui.stopForwarding();
		assertNull(value(client, "welredex.qa.forwardClient"));
		assertNull(value(client, "welredex.connector.address"));
		assertEquals(system + 3, count("select count(*) from ml_qa_delivery where address = 'Qwelredex.server\\system'"));

		// Deleting the client removes every property stored under its name.
		ui.deleteClient();
		assertEquals(0, props.getByClient(client).length);
	}

	@Test
	public void connectorViewShowsAndChangesItsProperties() throws Exception {
		String address = unique("conn"), moved = unique("moved");
		props.set(address, "welredex.connector.address", address);
		props.set(address, "welredex.connector.state", "2");
		// Stored state 2 shows as Not running and 3 as Paused; choosing Manual stores startupType
		// 2.
		ConnectorUI ui = new ConnectorUI(genv, address, "Old");
		JTextField state = (JTextField) find((Container) ui.getComponentAt(0), JTextField.class);
		assertEquals("Not running", state.getText());
		((JComboBox) find((Container) ui.getComponentAt(0), JComboBox.class)).setSelectedItem("Manual");
		assertEquals("2", value(address, "welredex.connector.startupType"));

		props.set(address, "welredex.connector.state", "3");
		// The changed stored state reaches the field through refreshState.
		ui.refreshState();
		assertEquals("Paused", state.getText());
		ui.renameConnector("New");
		assertEquals("New", value(address, "welredex.connector.id"));
		assertEquals("New", ui.toString());

		// Moving the connector puts its properties under the new address, id included, and removes
		// them from the old one.
		ui.changeConnectorAddress(moved);
		assertEquals(moved, value(moved, "welredex.connector.address"));
		assertEquals("New", value(moved, "welredex.connector.id"));
		assertNull(value(address, "welredex.connector.id"));
		ui.deleteClient();
		assertEquals(0, props.getByClient(moved).length);
	}

	@Test
	public void connectorActionsAreCarriedOutByTheRunningServer() throws Exception {
		String address = unique("fwd");
		props.set(address, "welredex.connector.nativeConnection", "welredex.message.connector.forward.ForwardConnector");
		props.set(address, "welredex.connector.address", address);
		props.set(address, "welredex.qa.forwardClient", unique("to"));
		props.set(address, "welredex.connector.startupType", "2");
		File rules = File.createTempFile("rules", ".ini");
		rules.deleteOnExit();
		// Set only while the server is built and cleared right after, so the 200 ms poll applies
		// to this server and leaks into no later test.
		System.setProperty("welredex.connector.pollingFrequency", "200");
		TestServer server;
		// If the constructor throws, the finally block still clears the property and the test
		// fails before server is used.
		try {
			server = new TestServer(new Properties[0], rules.getPath());
		} finally {
			System.clearProperty("welredex.connector.pollingFrequency");
		}
		try {
			ConnectorUI ui = new ConnectorUI(genv, address, address);
			JTextField state = (JTextField) find((Container) ui.getComponentAt(0), JTextField.class);
			// Each action is carried out by the running server, and the state field is checked
			// once the call returns.
			ui.startConnector();
			assertEquals("Running", state.getText());
			ui.pauseConnector();
			assertEquals("Paused", state.getText());
			ui.resumeConnector();
			assertEquals("Running", state.getText());
			// Resets the stored state to 0 before the restart, which must still end in Running.
			props.set(address, "welredex.connector.state", "0");
			ui.restartConnector();
			assertEquals("Running", state.getText());
			ui.stopConnector();
			assertEquals("Not running", state.getText());
		} finally {
			// Runs even when an assertion fails, so the server's threads stop before other tests
			// run.
			server.context.shutdown();
		}
	}

	@Test
	public void searchShowsMatchesAndReportsMalformedConditions() throws Exception {
		String orig = unique("s");
		send(unique("t") + "\\q", orig, "x");
		MessageSearchPanel panel = new MessageSearchPanel(genv);
		AbstractButton search = (AbstractButton) find(panel, AbstractButton.class);
		// Enables the field by hand before setting its text. The condition mixes the
		// ias_Originator header with the color property set by send.
		panel.conditionText.setEnabled(true);
		panel.conditionText.setText("ias_Originator = '" + orig + "' and color = 'red'");
		search.doClick();
		MessagesUI found = (MessagesUI) genv.pane.getRightComponent();
		assertEquals(1, found.tableModel.getRowCount());

		// Blanks the status line first, so any longer text after the malformed search can only be
		// its error report; the right pane must keep the earlier results.
		genv.statusLine.setText(" ");
		panel.conditionText.setText("ias_Originator = = 'x'");
		search.doClick();
		assertSame(found, genv.pane.getRightComponent());
		assertTrue(genv.statusLine.getText(), genv.statusLine.getText().length() > 1);
	}

	@Test
	public void messagesListActionsAndLinks() throws Exception {
		String orig = unique("m"), target = unique("t");
		MessageBean bean = send(target + "\\q", orig, "one");
		MessagesUI ui = new MessagesUI(genv, "ias_Originator = '" + orig + "'", null);
		ui.table.setRowSelectionInterval(0, 0);
		// The syncstatus value is read through count, which returns the first column of the first
		// row.
		String syncstatus = "select syncstatus from ml_qa_delivery where msgid = '" + bean.getMsgId() + "'";
		// Action 4 sets the delivery's syncstatus to 4 and action 5 sets it back to 0; the row is
		// selected again before each action.
		run(ui.getActions().get(4));
		assertEquals(4, count(syncstatus));
		ui.table.setRowSelectionInterval(0, 0);
		run(ui.getActions().get(5));
		assertEquals(0, count(syncstatus));

		ui.table.setRowSelectionInterval(0, 0);
		// Forwarding adds the copy to this list, taking it from 1 to 2 rows, and stores one
		// message at the new queue address with status 1.
		ui.forwardMessages(target + "\\other");
		assertEquals(2, ui.tableModel.getRowCount());
		assertEquals(1, count("select count(*) from ml_qa_messages where originator = '" + orig
			+ "' and address = 'Q" + target + "\\other' and status = 1"));

		ui.table.setRowSelectionInterval(0, 0);
		String cancelled = (String) ui.tableModel.getValueAt(0, 0);
		// Action 6 cancels the selected message, which shows as status 40 in the store.
		run(ui.getActions().get(6));
		assertEquals(1, count("select count(*) from ml_qa_messages where msgid = '" + cancelled + "' and status = 40"));

		String first = (String) ui.tableModel.getValueAt(0, 0);
		// Editing a cell navigates instead of editing: column 0 opens the message, column 1 its
		// target client and column 2 its originator, and the table ends up out of editing mode.
		ui.table.editCellAt(0, 0);
		assertEquals(first, ((MessageUI) genv.pane.getRightComponent()).msg.getMsgId());
		ui.table.editCellAt(0, 1);
		assertEquals(target, ((ClientUI) genv.pane.getRightComponent()).clientName);
		ui.table.editCellAt(0, 2);
		assertEquals(orig, ((ClientUI) genv.pane.getRightComponent()).clientName);
		assertFalse(ui.table.isEditing());

		StringWriter w = new StringWriter();
		ui.export(w);
		assertTrue(w.toString(), w.toString().contains("<messages>\n    <message>\n"));
		assertTrue(w.toString(), w.toString().contains("<id>" + first + "</id>"));

		// With both rows selected, action 7 followed by action 0 must leave the list empty.
		ui.table.setRowSelectionInterval(0, 1);
		run(ui.getActions().get(7));
		run(ui.getActions().get(0));
		assertEquals(0, ui.tableModel.getRowCount());
	}

	@Test
	public void messageViewShowsAndExportsTheMessage() throws Exception {
		String orig = unique("v");
		MessageUI text = new MessageUI(genv, send(unique("t") + "\\q", orig, "hello"));
		assertEquals("Properties", text.getTitleAt(1));
		assertEquals("red", ((JTable) ((JScrollPane) text.getComponentAt(1)).getViewport().getView()).getValueAt(0, 1));
		assertEquals("hello", ((JTextArea) ((JScrollPane) text.getComponentAt(2)).getViewport().getView()).getText());
		assertEquals(1, ((DeliveriesUI) text.getComponentAt(3)).table.getRowCount());
		// the Actions menu follows the selected tab: the history's Refresh and Export after the message's Export
		genv.showObject(text);
		// With the deliveries tab (3) selected the menu has three items; with the message tab (0)
		// it has one.
		text.setSelectedIndex(3);
		assertEquals(3, genv.menuBar.getMenu(0).getItemCount());
		assertEquals("Refresh", genv.menuBar.getMenu(0).getItem(1).getText());
		text.setSelectedIndex(0);
		assertEquals(1, genv.menuBar.getMenu(0).getItemCount());
		StringWriter w = new StringWriter();
		text.export(w);
		assertTrue(w.toString(), w.toString().contains("<textContent>hello</textContent>"));
		assertTrue(w.toString(), w.toString().contains("<name>color</name>"));

		BytesMessageMA bytes = new BytesMessageMA();
		// The bytes 1, 2 and 255 show as hex 01 02 ff; the text is lower-cased first, so either
		// hex case passes.
		bytes.writeBytes(new byte[] { 1, 2, (byte) 255 });
		env.sendMessage(bytes, unique("t") + "\\q", orig, 0);
		MessageUI binary = new MessageUI(genv, latest(orig));
		String hex = ((JTextArea) ((JScrollPane) binary.getComponentAt(2)).getViewport().getView()).getText();
		assertTrue(hex, hex.toLowerCase().contains("01 02 ff"));
		// the export reads the body again after the Content tab read it
		w = new StringWriter();
		binary.export(w);
		assertTrue(w.toString(), w.toString().toLowerCase().contains("<binarycontent>01 02 ff"));
	}

	@Test
	public void synchronizationStatusIsReadFromTheClientTables() throws Exception {
		try (Connection c = FreshDatabase.connect()) {
			// Inserts the row directly into the client table; the repository reads it once
			// initialize has run.
			FreshDatabase.execute(c, "insert into ml_qa_user_group.ml_qaagent_sync_status (ml_user, sync_status) values ('agent', 1)");
		}
		SynchronizationRepositoryImpl repository = new SynchronizationRepositoryImpl();
		repository.initialize(env);
		assertEquals("agent", repository.get().getMl_user());
		assertEquals(1, repository.get().getSync_status());
	}
}
