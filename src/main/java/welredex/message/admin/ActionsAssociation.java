package welredex.message.admin;

import java.util.Vector;

/**
 * A view or tree node with actions for the window's Actions menu and the context menus. The list
 * holds Action items and JSeparator entries.
 */
public interface ActionsAssociation
{
	Vector getActions();
}
