package welredex.message.admin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class TableUI$3
extends AbstractAction {
    private final TableUI owner;

    /**
     * Delegates to deleteElements on the owning TableUI; name becomes the label.
     */
    public final void actionPerformed( ActionEvent event ) {
        owner.deleteElements();
    }

    TableUI$3( TableUI tableUI, String name ) {
        super( name );
        owner = tableUI;
    }
}
