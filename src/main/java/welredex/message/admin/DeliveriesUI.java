package welredex.message.admin;

import welredex.message.DeliveryBean;
import welredex.message.repository.MessageStateHelper;
import welredex.objrepos.ObjectRepositoryException;

/**
 * The delivery history of one message: a row for each status it had at each address.
 */
public class DeliveriesUI extends TableUI
{
	private String msgId;

	DeliveriesUI(GUIEnvironment genv, String msgId)
	{
		super(genv, new String[] { "Status", "Status time", "Address", "Client" }, false);
		this.msgId = msgId;
		refresh();
	}

	protected Object[] getElements() throws ObjectRepositoryException
	{
		return genv.getMessageEnvironment().getDeliveryRepository().getByMessage(msgId);
	}

	protected Object getValueAt(Object element, int column)
	{
		DeliveryBean delivery = (DeliveryBean)element;
		switch (column) {
		case 0:
			return MessageStateHelper.stateToString(delivery.getStatus());
		case 1:
			return delivery.getStatusTime();
		case 2:
			// Without the leading type character.
			return delivery.getAddress().substring(1);
		default:
			return delivery.getClient();
		}
	}
}
