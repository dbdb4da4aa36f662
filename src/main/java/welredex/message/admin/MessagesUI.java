/*
 * Lists stored messages that match an optional condition and lets the user act on the selected
 * rows. The constructor turns the condition into SQL once, loads the matching beans into the
 * messages array, and builds a JTable whose model reads each cell straight from that array. The
 * first three columns get link editors that open a MessageUI or ClientUI through the
 * GUIEnvironment. Each action on the selection maps the selected row indices onto messages, calls
 * a repository, logs any repository failure and then reloads and refires the table, so that rows
 * and array stay in step. The same action vector feeds the window's Actions menu and a right-click
 * popup.
 */
package welredex.message.admin;

import welredex.common.HyperLink;
import welredex.message.MessageBean;
import welredex.message.msg.MessageMA;
import welredex.message.qa.QAAddress;
import welredex.message.qa.QAMessageException;
import welredex.message.qarepository.QAMessageHelper;
import welredex.message.repository.MessageBeanRepository;
import welredex.message.repository.MessageEnvironment;
import welredex.message.repository.MessageStateHelper;
import welredex.message.rules.ConditionParser;
import welredex.message.rules.Parser;
import welredex.message.rules.SQLExpressionNodeUnparser;
import welredex.message.xml.XMLHelper;
import welredex.objrepos.ObjectRepositoryException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.Writer;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A list of the messages that match a condition in the rules' condition language (all messages
 * when there is none), with actions on the selected ones. The message id, address and originator
 * cells open the message or the client.
 */
public class MessagesUI extends JPanel implements ActionsAssociation, Exporter
{
	/** Column titles, and the element names of the export in the same order. */
	private static final String[] COLUMNS = {
		"Message ID", "Address", "Originator", "Status", "Status time", "Priority", "Expires"
	};
	/**
	 * Must keep the length and order of COLUMNS, because export pairs TAGS[column] with
	 * tableModel.getValueAt(row, column); index 4, for example, puts the Status time value in a
	 * statusTime element.
	 */
	private static final String[] TAGS = {
		"id", "address", "originator", "status", "statusTime", "priority", "expires"
	};

	/**
	 * Used by the actions and editors to log errors and to put opened views in the right pane.
	 */
	GUIEnvironment genv;
	/**
	 * The nested action classes reach the panel and its genv through this field when they export.
	 */
	MessagesUI thiz = this;
	/**
	 * Holds Action items and JSeparator markers in menu order; GUIEnvironment.setActions and the
	 * popup listener both turn them into menu entries and skip any other object.
	 */
	Vector actions = new Vector();
	MessagesTableModel tableModel = new MessagesTableModel();
	private MessageEnvironment env;
	/** The condition in SQL, or null for all messages. */
	private String condition;
	/** The message properties that the condition names. */
	private HashSet propRefs;
	/**
	 * Bound into the condition's SQL on every load, so refreshes reuse the same values.
	 */
	private Object[] parameters;
	/**
	 * Never null once loadMessages has run. A table row index is an index into this array, so the
	 * array is only ever replaced as a whole and the model must be told afterwards.
	 */
	private MessageBean[] messages;
	JTable table;

	/**
	 * The condition is turned into SQL over the message table as the rule engines do it. A
	 * malformed condition, like a failing query, throws.
	 */
	MessagesUI(GUIEnvironment genv, String condition, Object[] parameters)
		throws ObjectRepositoryException
	{
		this.genv = genv;
		this.env = genv.getMessageEnvironment();
		this.parameters = parameters;
		// With a null condition, both condition and propRefs stay null, so loadMessages skips the
		// property step and reads all messages.
		if (condition != null) {
			Properties props = env.getProperties();
			// Each of the three table names comes from the settings and falls back to its default.
			SQLExpressionNodeUnparser unparser = new SQLExpressionNodeUnparser(
				props.getProperty("welredex.qa.db.repository.msgprop", "ml_qa_repository_props"),
				props.getProperty("welredex.qa.db.repository.message", "ml_qa_messages"),
				props.getProperty("welredex.qa.db.repository.globalprop", "ml_qa_global_props"),
				"", props);
			try {
				// The unparser collects the property names while it writes the SQL, so
				// getPropertyReferences is only filled after unparse has run.
				this.condition = unparser.unparse(new ConditionParser().parseCondition(condition));
				propRefs = unparser.getPropertyReferences();
			}
			catch (Parser.ParserException e) {
				// Wraps a parse failure so that callers handle one exception type, the same one a
				// failing query throws.
				throw new ObjectRepositoryException(e);
			}
		}
		// Loads before the table exists, so the model already has rows when the JTable first asks
		// for them.
		loadMessages();

		// Columns 0 to 2 get link editors; this matches MessagesTableModel.isCellEditable, which
		// allows editing only for column < 3.
		table = new JTable(tableModel);
		setLink(0, new MessageLinkEditor(this));
		setLink(1, new AddressLinkEditor(this));
		setLink(2, new OriginatorLinkEditor(this));
		// The context menu offers the same actions as the Actions menu.
		table.addMouseListener(new ActionsPopupListener(this));
		setLayout(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);

		// The order of these adds is the menu order; the separator sets Refresh and Export apart
		// from the actions that change messages.
		actions.add(new RefreshMessagesAction(this, "Refresh"));
		actions.add(new ExportMessagesAction(this, "Export"));
		actions.add(new JSeparator());
		actions.add(new ForwardMessagesAction(this, "Forward..."));
		actions.add(new PauseMessagesAction(this, "Pause"));
		actions.add(new ResumeMessagesAction(this, "Resume"));
		actions.add(new CancelMessagesAction(this, "Cancel"));
		actions.add(new DeleteMessagesAction(this, "Delete"));
	}

	/**
	 * The same object serves as renderer and editor, so the cell is drawn as a link and a click on
	 * it reaches getTableCellEditorComponent.
	 */
	private void setLink(int column, HyperLinkCellEditor link)
	{
		TableColumn tc = table.getColumnModel().getColumn(column);
		tc.setCellRenderer(link);
		tc.setCellEditor(link);
	}

	public Vector getActions()
	{
		return actions;
	}

	/**
	 * Rereads the list. When the condition names properties, it first stores those properties for
	 * every message, then runs the filtered query.
	 */
	private void loadMessages() throws ObjectRepositoryException
	{
		MessageBeanRepository msgRepos = env.getMessageRepository();
		if (propRefs != null && propRefs.size() > 0) {
			// As the rule engines do: the properties the condition names are stored where its
			// SQL reads them.
			MessageBean[] all = msgRepos.getByCondition(null, null, null, -1);
			// A null result counts as no messages.
			for (int i = 0; all != null && i < all.length; i++) {
				env.getMessagePropertyRepository().add(all[i], propRefs, null);
			}
		}
		// The filtered query uses the SQL and parameters kept from construction.
		MessageBean[] beans = msgRepos.getByCondition(condition, parameters, null, -1);
		// A null result becomes an empty array, so getRowCount and export never meet null.
		messages = beans == null ? new MessageBean[0] : beans;
	}

	/**
	 * Reads the messages again; the caller tells the table.
	 */
	void refreshData()
	{
		// On failure the error is logged and the previous messages array stays, so the table still
		// shows the older rows.
		try {
			loadMessages();
		}
		catch (ObjectRepositoryException e) {
			genv.getLogger().error(e);
		}
	}

	/**
	 * Every action that changes messages ends here, so the table shows the stored state
	 * afterwards.
	 */
	private void refreshTable()
	{
		refreshData();
		tableModel.fireTableDataChanged();
	}

	void forwardMessages()
	{
		// The dialog returns null when cancelled, and then nothing is sent.
		String address = JOptionPane.showInputDialog(this,
			"Send a copy of the selected messages to the address (client\\queue)",
			"Forward", JOptionPane.QUESTION_MESSAGE);
		if (address != null) {
			forwardMessages(address);
		}
	}

	/**
	 * Sends a copy of each selected message, from its originator, to the address.
	 */
	void forwardMessages(String address)
	{
		// The selected rows are read before any reload, so each one indexes the messages array
		// that the table shows.
		MessageBeanRepository msgRepos = env.getMessageRepository();
		int[] rows = table.getSelectedRows();
		// A failure stops the loop at that message. Copies already sent stay sent, and the table
		// is refreshed either way.
		try {
			for (int i = 0; i < rows.length; i++) {
				// Reads the bean again by id, so the copy is built from the stored message and not
				// from the row's bean.
				MessageBean bean = msgRepos.get(messages[rows[i]].getMsgId());
				// The copy goes out with the message's own originator as sender.
				env.sendMessage((MessageMA)QAMessageHelper.toMessage(bean, false), address,
					bean.getOriginator(), 0);
			}
		}
		catch (ObjectRepositoryException e) {
			genv.getLogger().error(e);
		}
		catch (QAMessageException e) {
			genv.getLogger().error(e);
		}
		refreshTable();
	}

	void pauseMessages()
	{
		int[] rows = table.getSelectedRows();
		try {
			for (int i = 0; i < rows.length; i++) {
				// Pause and resume go through the delivery repository by message id; cancel and
				// delete below pass the bean to the message repository.
				env.getDeliveryRepository().pause(messages[rows[i]].getMsgId());
			}
		}
		catch (ObjectRepositoryException e) {
			genv.getLogger().error(e);
		}
		refreshTable();
	}

	void resumeMessages()
	{
		int[] rows = table.getSelectedRows();
		try {
			for (int i = 0; i < rows.length; i++) {
				env.getDeliveryRepository().resume(messages[rows[i]].getMsgId());
			}
		}
		catch (ObjectRepositoryException e) {
			genv.getLogger().error(e);
		}
		refreshTable();
	}

	void cancelMessages()
	{
		int[] rows = table.getSelectedRows();
		try {
			for (int i = 0; i < rows.length; i++) {
				// Sets the state through the message repository's updateState, with the fixed
				// state code given here.
				env.getMessageRepository().updateState(messages[rows[i]], 40);
			}
		}
		catch (ObjectRepositoryException e) {
			genv.getLogger().error(e);
		}
		refreshTable();
	}

	void deleteMessages()
	{
		int[] rows = table.getSelectedRows();
		try {
			// The messages array is reloaded only after the loop, so later row indices still point
			// at the right beans while earlier ones are removed.
			for (int i = 0; i < rows.length; i++) {
				env.getMessageRepository().remove(messages[rows[i]]);
			}
		}
		catch (ObjectRepositoryException e) {
			genv.getLogger().error(e);
		}
		refreshTable();
	}

	/**
	 * Exporter: the listed messages as &lt;messages&gt;&lt;message&gt;&lt;id/&gt;...
	 */
	public void export(Writer w) throws IOException
	{
		// Writes the array read last, without reading it again. Each message element holds one
		// TAGS child per column, whose text is the value the table shows, and a null value gets
		// empty text.
		try {
			TransformerHandler handler = XMLHelper.createTransformerHandler(w);
			AttributesImpl attributes = new AttributesImpl();
			handler.startDocument();
			handler.startElement("", "", "messages", attributes);
			for (int row = 0; row < messages.length; row++) {
				handler.startElement("", "", "message", attributes);
				for (int column = 0; column < TAGS.length; column++) {
					Object value = tableModel.getValueAt(row, column);
					XMLHelper.tagData(handler, TAGS[column], attributes, value == null ? "" : value.toString());
				}
				handler.endElement("", "", "message");
			}
			handler.endElement("", "", "messages");
			handler.endDocument();
		}
		catch (SAXException e) {
			// Only the SAX message is kept, so that callers such as ExportMessagesAction deal with
			// IOException alone.
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * The rows are the messages read last.
	 */
	class MessagesTableModel extends AbstractTableModel
	{
		public int getRowCount()
		{
			// Follows the messages array, which is why the model has to be refired after each
			// reload.
			return messages.length;
		}

		public int getColumnCount()
		{
			return COLUMNS.length;
		}

		public String getColumnName(int column)
		{
			return COLUMNS[column];
		}

		/**
		 * Only the link cells, whose editor opens a view.
		 */
		public boolean isCellEditable(int row, int column)
		{
			// Editing a link cell opens a view and leaves the data unchanged.
			return column < 3;
		}

		public Object getValueAt(int row, int column)
		{
			MessageBean msg = messages[row];
			switch (column) {
			case 0:
				return msg.getMsgId();
			case 1:
				// Without the leading type character.
				return msg.getAddress().substring(1);
			case 2:
				return msg.getOriginator();
			case 3:
				return MessageStateHelper.stateToString(msg.getStatus());
			case 4:
				return msg.getStatusTime();
			case 5:
				// Boxed so the JTable receives an object.
				return new Integer(msg.getPriority());
			default:
				// Covers column 6, Expires.
				return msg.getExpires();
			}
		}
	}

	/**
	 * Shows a cell as a link. A plain left click, which starts the editing, opens the component
	 * that getGUIComponent gives for the row's message instead; no editor stays.
	 */
	abstract class HyperLinkCellEditor extends AbstractCellEditor
		implements TableCellEditor, TableCellRenderer
	{
		/**
		 * One label is reused for every cell, because the renderer only paints one cell at a time.
		 */
		private HyperLink link = new HyperLink("");

		protected abstract Component getGUIComponent(MessageBean bean);

		public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
		{
			link.setText(value == null ? "" : value.toString());
			return link;
		}

		/**
		 * Decides which events start the "edit", which here means opening a view.
		 */
		public boolean isCellEditable(EventObject e)
		{
			if (!(e instanceof MouseEvent)) {
				// Events other than mouse events, such as keys, also open the view.
				return true;
			}
			MouseEvent me = (MouseEvent)e;
			// Ctrl and Shift clicks are left to the table, so they can extend the selection
			// without opening a view.
			return SwingUtilities.isLeftMouseButton(me) && !me.isControlDown() && !me.isShiftDown();
		}

		public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column)
		{
			// The row is taken as an index into messages, and showObject replaces the right pane
			// and the Actions menu with the opened view.
			genv.showObject(getGUIComponent(messages[row]));
			return null;
		}

		public Object getCellEditorValue()
		{
			// Nothing is written back to the model.
			return null;
		}
	}

	static final class RefreshMessagesAction
	extends AbstractAction {
		private final MessagesUI owner;

		public final void actionPerformed( ActionEvent event ) {
			// Does the same as refreshTable: reload, then fire.
			owner.refreshData();
			owner.tableModel.fireTableDataChanged();
		}

		RefreshMessagesAction( MessagesUI messagesUI, String name ) {
			super( name );
			owner = messagesUI;
		}
	}

	static final class ExportMessagesAction
	extends AbstractAction {
		private final MessagesUI owner;

		public final void actionPerformed( ActionEvent event ) {
			try {
				// StandardExporter asks for a file first; when the user cancels, nothing is
				// written.
				StandardExporter.export( owner.thiz );
			}
			catch ( IOException e ) {
				// I/O errors go to the logger, whose error-level messages GUIEnvironment shows in
				// the status line.
				owner.thiz.genv.getLogger().error( e );
			}
		}

		ExportMessagesAction( MessagesUI messagesUI, String name ) {
			super( name );
			owner = messagesUI;
		}
	}

	static final class ForwardMessagesAction
	extends AbstractAction {
		private final MessagesUI owner;

		public final void actionPerformed( ActionEvent event ) {
			// Prompts for the address first.
			owner.forwardMessages();
		}

		ForwardMessagesAction( MessagesUI messagesUI, String name ) {
			super( name );
			owner = messagesUI;
		}
	}

	static final class PauseMessagesAction
	extends AbstractAction {
		private final MessagesUI owner;

		public final void actionPerformed( ActionEvent event ) {
			owner.pauseMessages();
		}

		PauseMessagesAction( MessagesUI messagesUI, String name ) {
			super( name );
			owner = messagesUI;
		}
	}

	static final class ResumeMessagesAction
	extends AbstractAction {
		private final MessagesUI owner;

		public final void actionPerformed( ActionEvent event ) {
			owner.resumeMessages();
		}

		ResumeMessagesAction( MessagesUI messagesUI, String name ) {
			super( name );
			owner = messagesUI;
		}
	}

	static final class CancelMessagesAction
	extends AbstractAction {
		private final MessagesUI owner;

		public final void actionPerformed( ActionEvent event ) {
			owner.cancelMessages();
		}

		CancelMessagesAction( MessagesUI messagesUI, String name ) {
			super( name );
			owner = messagesUI;
		}
	}

	static final class DeleteMessagesAction
	extends AbstractAction {
		private final MessagesUI owner;

		public final void actionPerformed( ActionEvent event ) {
			owner.deleteMessages();
		}

		DeleteMessagesAction( MessagesUI messagesUI, String name ) {
			super( name );
			owner = messagesUI;
		}
	}

	static final class MessageLinkEditor
	extends MessagesUI.HyperLinkCellEditor {
		private final MessagesUI owner;

		protected final Component getGUIComponent( MessageBean bean ) {
			// Each click builds a new MessageUI for the row's bean.
			return new MessageUI( owner.genv, bean );
		}

		MessageLinkEditor( MessagesUI messagesUI ) {
			// HyperLinkCellEditor is an inner class, so this qualified super() call binds it to
			// this panel; its genv and messages then belong to that panel.
			messagesUI.super();
			owner = messagesUI;
		}
	}

	static final class OriginatorLinkEditor
	extends MessagesUI.HyperLinkCellEditor {
		private final MessagesUI owner;

		protected final Component getGUIComponent( MessageBean bean ) {
			return new ClientUI( owner.genv, bean.getOriginator() );
		}

		OriginatorLinkEditor( MessagesUI messagesUI ) {
			messagesUI.super();
			owner = messagesUI;
		}
	}

	static final class AddressLinkEditor
	extends MessagesUI.HyperLinkCellEditor {
		private final MessagesUI owner;

		protected final Component getGUIComponent( MessageBean bean ) {
			// Unflattens the stored address and drops the first character of its address part to
			// get the client name passed to ClientUI.
			QAAddress address = QAAddress.unflatten( bean.getAddress() );
			return new ClientUI( owner.genv, address.getAddress().substring( 1 ) );
		}

		AddressLinkEditor( MessagesUI messagesUI ) {
			messagesUI.super();
			owner = messagesUI;
		}
	}

	static final class ActionsPopupListener
	extends MouseAdapter {
		private final MessagesUI owner;

		/**
		 * The popup trigger comes with the press on some systems and with the release on others.
		 */
		public final void mousePressed( MouseEvent event ) {
			mouseReleased( event );
		}

		public final void mouseReleased( MouseEvent event ) {
			// Builds a new menu on each trigger from the current action vector. The items share
			// the Action objects with the Actions menu, so their names and enabled states are the
			// same.
			if ( true == event.isPopupTrigger() ) {
				JMenu menu = new JMenu();
				Iterator iterator = owner.actions.iterator();
				while ( iterator.hasNext() ) {
					Object item = iterator.next();
					if (item instanceof Action) {
						menu.add( (Action)item );
						continue;
					}
					if ( !(item instanceof JSeparator) ) {
						continue;
					}
					menu.addSeparator();
				}
				JPopupMenu popupMenu = menu.getPopupMenu();
				// Opens the popup at the click point, relative to the table.
				popupMenu.show( event.getComponent(), event.getX(), event.getY() );
			}
		}

		ActionsPopupListener( MessagesUI messagesUI ) {
			owner = messagesUI;
		}
	}
}
