package welredex.message.connector;

import welredex.message.StatusResult;

/**
 * Told of each new status of a message, by its native id.
 */
public interface StatusListener {

    public void onStatusUpdate(StatusResult pStatus, IDInfo pNativeID);

}
