package welredex.message.admin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class MessagesUI$6
extends AbstractAction {
    private final MessagesUI owner;

    /**
     * Delegates to resumeMessages on the owning MessagesUI; name becomes the label.
     */
    public final void actionPerformed( ActionEvent event ) {
        owner.resumeMessages();
    }

    MessagesUI$6( MessagesUI messagesUI, String name ) {
        super( name );
        owner = messagesUI;
    }
}
