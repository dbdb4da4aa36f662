/*
 * Builds QAAddress values from configuration strings and from message headers.
 * extractAddressProperty splits a property value at its first single backslash, treating a doubled
 * backslash as an escaped one. getAddress reads addressing from a message, falls back to a default
 * when none is present, and reports a parse failure as a MALFORMED_MESSAGE status.
 */
package welredex.message.connector;

import welredex.message.MessageResources;
import welredex.message.StatusCodes;
import welredex.message.StatusResult;
import welredex.message.qa.QAAddress;
import welredex.message.qa.QAMessage;
import welredex.message.qa.QAMessageException;
import welredex.message.qa.QAMessageHelper;

import java.util.Properties;

public class AddressHelper
implements MessageResources.Keys {
    public static QAAddress extractAddressProperty( Properties props, String key, String default_str ) {
        // A missing key falls back to default_str; if that is null too, the method returns null.
        String value = props.getProperty( key, default_str );
        QAAddress address = null;
        if ( value != null ) {
            int sep = value.indexOf( '\\' );
            if ( sep == -1 ) {
                address = new QAAddress( value );
            } else {
                // skip escaped (doubled) backslashes to find the real separator
                int dsep = value.indexOf( "\\\\" );
                // Steps past each doubled pair that sits exactly at the current separator. For
                // a\\b\c, sep and dsep both start at 1; sep moves to 4 and dsep becomes -1, so the
                // split gives "a\b" and "c".
                while ( dsep != -1 && dsep == sep ) {
                    // A doubled pair that ends the string leaves no separator at all; with both
                    // set to -1 the loop condition fails and the loop exits.
                    if ( dsep + 2 >= value.length() ) {
                        dsep = -1;
                        sep = -1;
                        continue;
                    }
                    sep = value.indexOf( '\\', dsep + 2 );
                    dsep = value.indexOf( "\\\\", dsep + 2 );
                }
                if ( sep == -1 ) {
                    // With no separator, the whole value becomes a one-part address, with each
                    // doubled backslash reduced to one.
                    address = new QAAddress( value.replaceAll( "\\\\\\\\", "\\\\" ) );
                } else if ( sep == 0 ) {
                    // A leading single backslash gives an empty first part, and the rest of the
                    // string, unchanged, becomes the second part.
                    address = new QAAddress( "", value.substring( 1 ) );
                } else {
                    String prev_seg = value.substring( 0, sep ).replaceAll( "\\\\\\\\", "\\\\" );
                    // Only the first part is unescaped; doubled backslashes in the second part are
                    // kept as written.
                    String next_seg = value.substring( sep + 1, value.length() );
                    address = new QAAddress( prev_seg, next_seg );
                }
            }
        }
        return address;
    }

    public static QAAddress getAddress( QAMessage msg, String property_key, QAAddress default_addr ) throws StatusResult {
        try {
            QAAddress addr = QAMessageHelper.getAddressing( msg, property_key );
            if ( addr != null ) {
                return addr;
            }
        }
        catch ( QAMessageException qame ) {
            // The message names the bad property key, and the original exception is kept as the
            // cause; only a null result, not an exception, reaches the default.
            throw new StatusResult( StatusCodes.MALFORMED_MESSAGE, 0, MessageResources.Keys.INVALID_PROPERTY.toLocalizable( property_key ), qame );
        }
        return default_addr;
    }

}
