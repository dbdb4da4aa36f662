package welredex.message.connector;

import welredex.common.DefaultResourceBundle;

/**
 * A gateway component could not be set up, mostly because of a missing or invalid connector
 * property.
 */
public class GatewayInitializationException extends GatewayException
{
    public GatewayInitializationException( Throwable cause )
    {
        super( cause );
    }

    public GatewayInitializationException( DefaultResourceBundle.LocalizableMessage lmsg )
    {
        super( lmsg );
    }

    public GatewayInitializationException( DefaultResourceBundle.LocalizableMessage lmsg, Throwable cause )
    {
        super( lmsg, cause );
    }
}
