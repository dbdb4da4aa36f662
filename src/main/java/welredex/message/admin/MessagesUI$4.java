package welredex.message.admin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class MessagesUI$4
extends AbstractAction {
    private final MessagesUI owner;

    /**
     * Delegates to forwardMessages on the owning MessagesUI; name becomes the label.
     */
    public final void actionPerformed( ActionEvent event ) {
        owner.forwardMessages();
    }

    MessagesUI$4( MessagesUI messagesUI, String name ) {
        super( name );
        owner = messagesUI;
    }
}
