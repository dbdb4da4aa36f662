package welredex.message.admin;

import welredex.message.repository.PropertyBean;
import welredex.objrepos.ObjectRepositoryException;

/**
 * The properties of one client (the global properties table), by name. New stores a property,
 * or sets the value of one the client has.
 */
public class PropertiesUI extends TableUI
{
	private String client;

	PropertiesUI(GUIEnvironment genv, String client)
	{
		super(genv, new String[] { "Name", "Value" }, true);
		this.client = client;
		refresh();
	}

	protected Object[] getElements() throws ObjectRepositoryException
	{
		return genv.getMessageEnvironment().getPropertyRepository().getByClient(client);
	}

	protected Object getValueAt(Object element, int column)
	{
		PropertyBean property = (PropertyBean)element;
		return column == 0 ? property.getName() : property.getValue();
	}

	void addElement(String name, String value)
	{
		ClientUI.setProperty(genv.getMessageEnvironment(), client, name, value);
	}

	void deleteElement(Object element) throws ObjectRepositoryException
	{
		genv.getMessageEnvironment().getPropertyRepository().remove((PropertyBean)element);
	}
}
