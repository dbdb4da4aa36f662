/*
 * Keeps log messages in memory as strings until they are read, cleared or replayed into another
 * Loggable. Every method synchronizes on the instance. copyTo also locks the destination, so a
 * replay is not interleaved with other calls on either object.
 */
package welredex.common;

import java.util.Vector;

public class MemoryLog
	implements Loggable
{
	public synchronized void clear() {
		_log.removeAllElements();
	}

	/**
	 * Replays the messages in order into dst and then empties this log. Copying to itself is
	 * skipped, because the loop would append to the list it is reading and then clear it.
	 */
	public synchronized void copyTo( final Loggable dst ) {
		if ( dst != this ) {
		    synchronized( dst ) {
			    final int  length = _log.size();
			    for ( int i = 0 ; i < length ; ++i )
				    dst.log((String)_log.elementAt(i));
			    _log.removeAllElements();
		    }
	    }
	}

	public synchronized int getCount() {
		return _log.size();
	}

	public synchronized String[] getStrings() {
		final int        count = _log.size();
		final String[]  array = new String[count];
		if ( count > 0 )
			_log.copyInto(array);
		return array;
	}

	public synchronized void log(final String message) {
		// A null message is stored as an empty string, so getStrings and toString never see null
		// entries.
		_log.addElement((message != null) ? message : "");
	}

	public synchronized void log(final Throwable t) {
		_log.addElement(t.toString());
	}

	/**
	 * Adds two entries, first the message and then the throwable's toString().
	 */
	public synchronized void log(final Throwable t, final String message) {
		log(message);
		log(t);
	}

	public synchronized String toString() {
		final StringBuffer  buffer = new StringBuffer();
		for ( int i = 0, count = _log.size() ; i < count ; ++i ) {
			buffer.append((String)_log.elementAt(i));
			buffer.append( '\n');
		}
		return buffer.toString();
	}

	private Vector  _log = new Vector();
}
