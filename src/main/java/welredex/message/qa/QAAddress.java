/*
 * Pairs an address with an optional native address and converts between that pair and a single
 * string. toString joins the two parts with a backslash. unflatten splits such a string at the
 * first backslash that is not part of a doubled pair, and collapses doubled backslashes in the
 * address part into one. Equality and hashing both cover the two parts, with a null native address
 * matching only another null one.
 */
package welredex.message.qa;

public class QAAddress
{
    protected String addr;
    protected String nativeAddr;

    protected QAAddress() {}

    /**
     * Only this constructor rejects a null address; the two-argument one stores both values as
     * given.
     */
    public QAAddress(String addr)
    {
        if (addr == null)
            throw new IllegalArgumentException();
        this.addr = addr;
    }

    public QAAddress(String addr, String nativeAddr)
    {
        this.addr = addr;
        this.nativeAddr = nativeAddr;
    }

    public String toString()
    {
        if (nativeAddr == null)
            return addr;
        return new StringBuffer(String.valueOf(addr)).append('\\').append(nativeAddr).toString();
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof QAAddress))
            return false;
        QAAddress addr2 = (QAAddress)o;
        if (!addr.equals(addr2.addr))
            return false;
        if (nativeAddr == null)
        {
            if (addr2.nativeAddr != null)
                return false;
        }
        else
        {
            if (!nativeAddr.equals(addr2.nativeAddr))
                return false;
        }

        return true;
    }
    
    public int hashCode()
    {
        if (nativeAddr != null)
            return addr.hashCode() ^ nativeAddr.hashCode(); 
        return addr.hashCode();
    }

    public String getAddress()
    {
        return addr;
    }

    public String getNativeAddress()
    {
        return nativeAddr;
    }

    public static QAAddress unflatten(String s)
    {
        if (s == null)
            return null;
        int iDelim = s.indexOf('\\');
        if (iDelim == -1)
            return new QAAddress(s);
        // skip escaped backslashes to find the real delimiter
        int iEsc = s.indexOf(ESCAPED_BACKSLASH);
        // When the first backslash starts a doubled pair, the search jumps two characters past
        // each pair. For the characters a, backslash, backslash, b, backslash, c it stops at index
        // 4, so the address becomes a, one backslash, b and the native address is c.
        if (iEsc != -1 && iEsc == iDelim)
            while (true)
            {
                // A pair that ends the string leaves no delimiter, so the whole string becomes the
                // address.
                if (iEsc + 2 >= s.length())
                {
                    iEsc = iDelim = -1;
                    break;
                }
                iDelim = s.indexOf('\\', iEsc + 2);
                iEsc = s.indexOf(ESCAPED_BACKSLASH, iEsc + 2);
                if (iDelim == -1 || iEsc == -1 || iEsc != iDelim)
                    break;
            }

        if (iDelim == -1)
            return new QAAddress(s.replaceAll("\\\\\\\\", "\\\\"));
        // A leading delimiter yields an empty address and the rest as the native address.
        if (iDelim == 0)
            return new QAAddress("", s.substring(1));
        else 
            return new QAAddress(s.substring(0, iDelim).replaceAll("\\\\\\\\", "\\\\"), s.substring(iDelim + 1, s.length()));
    }

    private static final String ESCAPED_BACKSLASH = "\\\\";
}
