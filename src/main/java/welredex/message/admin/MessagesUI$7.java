package welredex.message.admin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class MessagesUI$7
extends AbstractAction {
    private final MessagesUI owner;

    /**
     * Delegates to cancelMessages on the owning MessagesUI; name becomes the label.
     */
    public final void actionPerformed( ActionEvent event ) {
        owner.cancelMessages();
    }

    MessagesUI$7( MessagesUI messagesUI, String name ) {
        super( name );
        owner = messagesUI;
    }
}
