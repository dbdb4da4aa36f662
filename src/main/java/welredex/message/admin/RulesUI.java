package welredex.message.admin;

import welredex.message.repository.PropertyBean;
import welredex.objrepos.ObjectRepositoryException;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The transmission rules of one client: the lines "schedule = condition" of the client's rules
 * property, which the server reads as the client's section of the rules file.
 */
public class RulesUI extends TableUI
{
	private String client;
	private String propertyName;
	/** The lines of the property as read last, changed by New and Delete. */
	private Vector rules = new Vector();

	RulesUI(GUIEnvironment genv, String client, String propertyName)
	{
		super(genv, new String[] { "Schedule", "Condition" }, true);
		this.client = client;
		this.propertyName = propertyName;
		refresh();
	}

	protected Object[] getElements() throws ObjectRepositoryException
	{
		PropertyBean property = genv.getMessageEnvironment().getPropertyRepository()
			.getByName(client, propertyName);
		rules = new Vector();
		if (property != null && property.getValue() != null) {
			StringTokenizer lines = new StringTokenizer(property.getValue(), "\r\n");
			while (lines.hasMoreTokens()) {
				String line = lines.nextToken().trim();
				if (line.length() > 0) {
					rules.add(line);
				}
			}
		}
		return rules.toArray();
	}

	/**
	 * A line without '=' (a comment) shows in the condition column.
	 */
	protected Object getValueAt(Object element, int column)
	{
		String line = (String)element;
		int equals = line.indexOf('=');
		if (column == 0) {
			return equals == -1 ? "" : line.substring(0, equals).trim();
		}
		return line.substring(equals + 1).trim();
	}

	void addElement(String schedule, String condition)
	{
		rules.add(schedule + " = " + condition);
		store();
	}

	void deleteElement(Object element)
	{
		rules.remove(element);
		store();
	}

	private void store()
	{
		StringBuffer value = new StringBuffer();
		for (int i = 0; i < rules.size(); i++) {
			value.append(rules.get(i)).append('\n');
		}
		ClientUI.setProperty(genv.getMessageEnvironment(), client, propertyName, value.toString());
	}
}
