package welredex.message.connector;

import welredex.common.DefaultResourceBundle;

/**
 * A failure inside a gateway. Like StatusResult, its text comes from a localizable message when
 * one is set, with the cause's message appended.
 */
public class GatewayException extends Exception
{
    private DefaultResourceBundle.LocalizableMessage lmsg;

    public GatewayException( Throwable cause )
    {
        this( null, cause );
    }

    public GatewayException( DefaultResourceBundle.LocalizableMessage lmsg )
    {
        this( lmsg, null );
    }

    public GatewayException( DefaultResourceBundle.LocalizableMessage lmsg, Throwable cause )
    {
        super( (cause == null) ? null : cause.getMessage(), cause );
        this.lmsg = lmsg;
    }

    public String getMessage()
    {
        if ( lmsg == null )
            return super.getMessage();
        String nested = super.getMessage();
        return (nested == null) ? lmsg.toString() : lmsg.toString() + ": " + nested;
    }
}
