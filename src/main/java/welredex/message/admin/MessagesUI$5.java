package welredex.message.admin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class MessagesUI$5
extends AbstractAction {
    private final MessagesUI owner;

    /**
     * Delegates to pauseMessages on the owning MessagesUI; name becomes the label.
     */
    public final void actionPerformed( ActionEvent event ) {
        owner.pauseMessages();
    }

    MessagesUI$5( MessagesUI messagesUI, String name ) {
        super( name );
        owner = messagesUI;
    }
}
