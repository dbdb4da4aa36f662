/*
 * Base panel for list views whose elements a subclass reads and stores. refresh() calls the
 * subclass's getElements, keeps the result in elements and fires the model, whose cells come from
 * the subclass's getValueAt; Export writes those same cells as XML. New asks for two texts and
 * hands them to addElement, and Delete hands each selected element to deleteElement; both then
 * refresh. The base versions of those two methods do nothing, so a subclass that passes
 * changeable=true overrides them for the actions to store anything.
 */
package welredex.message.admin;

import welredex.message.xml.XMLHelper;
import welredex.objrepos.ObjectRepositoryException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A read-only table of elements (properties, rules, deliveries) with Refresh and Export actions,
 * New and Delete when the elements can be changed, and a context menu. Subclasses read the
 * elements, give the cells and store the changes; they call refresh() once they are set up.
 */
public abstract class TableUI extends JPanel implements ActionsAssociation, Exporter
{
	GUIEnvironment genv;
	TableUI thiz = this;
	Vector actions = new Vector();
	/**
	 * Starts empty, so the table can be built before the subclass has read anything. A row index
	 * is an index into this array.
	 */
	Object[] elements = new Object[0];
	JTable table;
	private String[] columns;
	private ElementsTableModel tableModel = new ElementsTableModel();

	TableUI(GUIEnvironment genv, String[] columns, boolean changeable)
	{
		this.genv = genv;
		this.columns = columns;
		// columns is assigned before this line because the JTable asks the model for its column
		// count and names while it is built.
		table = new JTable(tableModel);
		table.addMouseListener(new ActionsPopupListener(this));
		setLayout(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);

		actions.add(new RefreshElementsAction(this, "Refresh"));
		actions.add(new ExportElementsAction(this, "Export"));
		// Only changeable views get New and Delete.
		if (changeable) {
			actions.add(new CreateElementAction(this, "New..."));
			actions.add(new DeleteElementsAction(this, "Delete"));
		}
	}

	/**
	 * May return null, which refresh treats as no elements.
	 */
	protected abstract Object[] getElements() throws ObjectRepositoryException;

	protected abstract Object getValueAt(Object element, int column);

	/**
	 * Stores a new element from the texts of the first two columns.
	 */
	void addElement(String key, String value)
	{
	}

	void deleteElement(Object element) throws ObjectRepositoryException
	{
	}

	public Vector getActions()
	{
		return actions;
	}

	/**
	 * Subclasses call this once their own fields are set, since getElements reads them. On failure
	 * the old elements stay and the table is still refired.
	 */
	void refresh()
	{
		try {
			Object[] read = getElements();
			elements = read == null ? new Object[0] : read;
		}
		catch (ObjectRepositoryException e) {
			genv.getLogger().error(e);
		}
		tableModel.fireTableDataChanged();
	}

	void createElement()
	{
		// The prompts are labelled with the first two column titles. Cancelling either prompt
		// stores nothing.
		String key = JOptionPane.showInputDialog(this, columns[0], "New", JOptionPane.QUESTION_MESSAGE);
		if (key == null) {
			return;
		}
		String value = JOptionPane.showInputDialog(this, columns[1], "New", JOptionPane.QUESTION_MESSAGE);
		if (value == null) {
			return;
		}
		// The caller reads the elements again after the store, so the new row shows.
		addElement(key, value);
		refresh();
	}

	void deleteElements()
	{
		// elements is reloaded only after the loop, so each selected index still points at its
		// element while earlier ones are deleted.
		int[] rows = table.getSelectedRows();
		try {
			for (int i = 0; i < rows.length; i++) {
				deleteElement(elements[rows[i]]);
			}
		}
		catch (ObjectRepositoryException e) {
			genv.getLogger().error(e);
		}
		refresh();
	}

	/**
	 * Exporter: the rows as &lt;table&gt;&lt;row&gt;&lt;column name="..."&gt;value...
	 */
	public void export(Writer w) throws IOException
	{
		// Each cell becomes a column element named by its column title. A PropertiesUI row, for
		// example, gives two column elements, one named Name and one named Value.
		try {
			TransformerHandler handler = XMLHelper.createTransformerHandler(w);
			AttributesImpl none = new AttributesImpl();
			handler.startDocument();
			handler.startElement("", "", "table", none);
			for (int row = 0; row < elements.length; row++) {
				handler.startElement("", "", "row", none);
				for (int column = 0; column < columns.length; column++) {
					// A new attribute set is built for each cell, because the name differs per
					// column.
					AttributesImpl name = new AttributesImpl();
					name.addAttribute("", "", "name", "CDATA", columns[column]);
					Object value = getValueAt(elements[row], column);
					XMLHelper.tagData(handler, "column", name, value == null ? "" : value.toString());
				}
				handler.endElement("", "", "row");
			}
			handler.endElement("", "", "table");
			handler.endDocument();
		}
		catch (SAXException e) {
			// Only the SAX message is kept, so export callers deal with IOException alone.
			throw new IOException(e.getMessage());
		}
	}

	class ElementsTableModel extends AbstractTableModel
	{
		public int getRowCount()
		{
			return elements.length;
		}

		public int getColumnCount()
		{
			return columns.length;
		}

		public String getColumnName(int column)
		{
			return columns[column];
		}

		public Object getValueAt(int row, int column)
		{
			// The qualified call reaches the outer abstract getValueAt, which this method's same
			// name would otherwise hide.
			return TableUI.this.getValueAt(elements[row], column);
		}
	}

	static final class ExportElementsAction
	extends AbstractAction {
		private final TableUI owner;

		public final void actionPerformed( ActionEvent event ) {
			try {
				StandardExporter.export( owner.thiz );
			}
			catch ( IOException e ) {
				owner.thiz.genv.getLogger().error( e );
			}
		}

		ExportElementsAction( TableUI tableUI, String name ) {
			super( name );
			owner = tableUI;
		}
	}

	static final class DeleteElementsAction
	extends AbstractAction {
		private final TableUI owner;

		public final void actionPerformed( ActionEvent event ) {
			owner.deleteElements();
		}

		DeleteElementsAction( TableUI tableUI, String name ) {
			super( name );
			owner = tableUI;
		}
	}

	static final class CreateElementAction
	extends AbstractAction {
		private final TableUI owner;

		public final void actionPerformed( ActionEvent event ) {
			owner.createElement();
		}

		CreateElementAction( TableUI tableUI, String name ) {
			super( name );
			owner = tableUI;
		}
	}

	static final class RefreshElementsAction
	extends AbstractAction {
		private final TableUI owner;

		public final void actionPerformed( ActionEvent event ) {
			owner.refresh();
		}

		RefreshElementsAction( TableUI tableUI, String name ) {
			super( name );
			owner = tableUI;
		}
	}

	static final class ActionsPopupListener
	extends MouseAdapter {
		private final TableUI owner;

		/**
		 * The popup trigger comes with the press on some systems and with the release on others.
		 */
		public final void mousePressed( MouseEvent event ) {
			// Both press and release go through the trigger check below, so the popup opens on
			// either kind of system.
			mouseReleased( event );
		}

		public final void mouseReleased( MouseEvent event ) {
			// A fresh menu is built from the action vector on each trigger, sharing the Action
			// objects with the Actions menu.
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
				popupMenu.show( event.getComponent(), event.getX(), event.getY() );
			}
		}

		ActionsPopupListener( TableUI tableUI ) {
			owner = tableUI;
		}
	}
}
