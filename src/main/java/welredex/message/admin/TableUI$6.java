package welredex.message.admin;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

/**
 * Builds the context menu from owner.actions each time it is triggered, so it always matches the
 * current list.
 */
final class TableUI$6
extends MouseAdapter {
    private final TableUI owner;

    /**
     * The popup trigger comes with the press on some systems and with the release on others.
     */
    public final void mousePressed( MouseEvent event ) {
        mouseReleased( event );
    }

    public final void mouseReleased( MouseEvent event ) {
        if ( true == event.isPopupTrigger() ) {
            JMenu menu = new JMenu();
            Iterator iterator = owner.actions.iterator();
            while ( iterator.hasNext() ) {
                Object item = iterator.next();
                // Actions become menu items and JSeparator entries become separators. Any other
                // object in the list is skipped.
                if (item instanceof Action) {
                    menu.add( (Action)item );
                    continue;
                }
                if ( !(item instanceof JSeparator) ) {
                    continue;
                }
                menu.addSeparator();
            }
            // Showing the JMenu's own popup places it at the mouse position without adding the
            // menu to a menu bar.
            JPopupMenu popupMenu = menu.getPopupMenu();
            popupMenu.show( event.getComponent(), event.getX(), event.getY() );
        }
    }

    TableUI$6( TableUI tableUI ) {
        owner = tableUI;
    }
}
