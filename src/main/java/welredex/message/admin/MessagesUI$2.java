package welredex.message.admin;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class MessagesUI$2
extends AbstractAction {
    private final MessagesUI owner;

    /**
     * Reloads the data before notifying the table, so the repaint sees the new rows.
     */
    public final void actionPerformed( ActionEvent event ) {
        owner.refreshData();
        owner.tableModel.fireTableDataChanged();
    }

    MessagesUI$2( MessagesUI messagesUI, String name ) {
        super( name );
        owner = messagesUI;
    }
}
