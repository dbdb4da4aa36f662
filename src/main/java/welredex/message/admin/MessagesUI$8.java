package welredex.message.admin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class MessagesUI$8
extends AbstractAction {
    private final MessagesUI owner;

    /**
     * Delegates to deleteMessages on the owning MessagesUI; name becomes the label.
     */
    public final void actionPerformed( ActionEvent event ) {
        owner.deleteMessages();
    }

    MessagesUI$8( MessagesUI messagesUI, String name ) {
        super( name );
        owner = messagesUI;
    }
}
