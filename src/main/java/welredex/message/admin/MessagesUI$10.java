package welredex.message.admin;

import welredex.message.MessageBean;

import java.awt.Component;

final class MessagesUI$10
extends MessagesUI.HyperLinkCellEditor {
    private final MessagesUI owner;

    /**
     * Opens a ClientUI for the originator of the message in the clicked row.
     */
    protected final Component getGUIComponent( MessageBean bean ) {
        return new ClientUI( owner.genv, bean.getOriginator() );
    }

    MessagesUI$10( MessagesUI messagesUI ) {
        // HyperLinkCellEditor is an inner class of MessagesUI, so its constructor needs the
        // enclosing instance given explicitly.
        messagesUI.super();
        owner = messagesUI;
    }
}
