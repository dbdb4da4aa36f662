package welredex.message.connector;

public class IDInfo {
    protected String nativeID;

    public IDInfo(String pNativeID) {
        nativeID = pNativeID;
    }

    public final String getNativeID() {
        return nativeID;
    }

    /**
     * Equal only to another IDInfo whose native ID string matches; objects of any other type are
     * never equal.
     */
    public boolean equals(Object pOther) {
        if (pOther instanceof IDInfo) {
            return ((IDInfo) pOther).nativeID.equals(nativeID);
        } else {
            return false;
        }
    }

    /**
     * The native ID string's hash, so equal IDs find each other in hashed maps and sets.
     */
    public int hashCode() {
        return (nativeID == null) ? 0 : nativeID.hashCode();
    }

    public String toString() {
        return nativeID;
    }
}
