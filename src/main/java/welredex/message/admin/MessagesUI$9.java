package welredex.message.admin;

import welredex.message.MessageBean;

import java.awt.Component;

final class MessagesUI$9
extends MessagesUI.HyperLinkCellEditor {
    private final MessagesUI owner;

    /**
     * Opens a MessageUI showing the bean of the clicked row.
     */
    protected final Component getGUIComponent( MessageBean bean ) {
        return new MessageUI( owner.genv, bean );
    }

    MessagesUI$9( MessagesUI messagesUI ) {
        messagesUI.super();
        owner = messagesUI;
    }
}
