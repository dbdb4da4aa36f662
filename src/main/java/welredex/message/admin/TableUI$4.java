package welredex.message.admin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class TableUI$4
extends AbstractAction {
    private final TableUI owner;

    /**
     * Delegates to createElement on the owning TableUI; name becomes the label.
     */
    public final void actionPerformed( ActionEvent event ) {
        owner.createElement();
    }

    TableUI$4( TableUI tableUI, String name ) {
        super( name );
        owner = tableUI;
    }
}
