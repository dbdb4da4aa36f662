package welredex.message.admin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class TableUI$5
extends AbstractAction {
    private final TableUI owner;

    /**
     * Delegates to refresh on the owning TableUI; name becomes the label.
     */
    public final void actionPerformed( ActionEvent event ) {
        owner.refresh();
    }

    TableUI$5( TableUI tableUI, String name ) {
        super( name );
        owner = tableUI;
    }
}
