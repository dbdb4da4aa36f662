package welredex.message.admin;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

final class MessagesUI$3
extends AbstractAction {
    private final MessagesUI owner;

    /**
     * Writes the view out through StandardExporter. An IOException is logged, not rethrown, so the
     * event thread never sees it.
     */
    public final void actionPerformed( ActionEvent event ) {
        try {
            StandardExporter.export( owner.thiz );
        }
        catch ( IOException e ) {
            owner.thiz.genv.getLogger().error( e );
        }
    }

    MessagesUI$3( MessagesUI messagesUI, String name ) {
        super( name );
        owner = messagesUI;
    }
}
