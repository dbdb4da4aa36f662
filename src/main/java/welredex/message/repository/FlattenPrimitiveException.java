package welredex.message.repository;

import welredex.common.DefaultResourceBundle;

/**
 * A value could not be written to or read from the flattened property format.
 */
public class FlattenPrimitiveException extends Exception
{
    public FlattenPrimitiveException(DefaultResourceBundle.LocalizableMessage message)
    {
        super(message.toString());
    }

    public FlattenPrimitiveException(DefaultResourceBundle.LocalizableMessage message, Throwable cause)
    {
        super(message.toString(), cause);
    }
}
