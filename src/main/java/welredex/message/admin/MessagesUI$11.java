package welredex.message.admin;

import welredex.message.MessageBean;
import welredex.message.qa.QAAddress;

import java.awt.Component;

final class MessagesUI$11
extends MessagesUI.HyperLinkCellEditor {
    private final MessagesUI owner;

    /**
     * Opens a ClientUI for the message's destination address with its first character dropped. An
     * empty address makes substring throw.
     */
    protected final Component getGUIComponent( MessageBean bean ) {
        QAAddress address = QAAddress.unflatten( bean.getAddress() );
        return new ClientUI( owner.genv, address.getAddress().substring( 1 ) );
    }

    MessagesUI$11( MessagesUI messagesUI ) {
        // The superclass is inner to MessagesUI and needs this enclosing instance.
        messagesUI.super();
        owner = messagesUI;
    }
}
