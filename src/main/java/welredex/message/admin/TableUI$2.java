package welredex.message.admin;

import java.awt.event.ActionEvent;
import java.io.IOException;

import javax.swing.AbstractAction;

final class TableUI$2
extends AbstractAction {
    private final TableUI owner;

    /**
     * Writes the table out through StandardExporter. An IOException is logged, not rethrown, so
     * the event thread never sees it.
     */
    public final void actionPerformed( ActionEvent event ) {
        try {
            StandardExporter.export( ((TableUI)owner).thiz );
        }
        catch ( IOException e ) {
            ((TableUI)owner).thiz.genv.getLogger().error( e );
        }
    }

    TableUI$2( TableUI tableUI, String name ) {
        super( name );
        owner = tableUI;
    }
}
