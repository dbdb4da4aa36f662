/*
 * Keeps a logged-in user's attributes in one map keyed by name, with the login name required at
 * construction and kept after logout. Whether an attribute may change is decided by a per-user
 * flag, then by the authenticator the subclass returns from getAuthenticator, then by a list of
 * individually locked names. setAttribute lets that authenticator replace each new value before
 * storing it. prepareForSerialization strips values that are not Serializable or that canSerialize
 * rejects.
 */
package welredex.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class AbstractAuthenticatedUser implements AuthenticatedUser {
    private boolean _isValid = true;
    private boolean _readOnly;
    private Map     _attributes = new HashMap();
    private List    _roList;

    /**
     * Copies every entry of the map. A null map, or one without a login name, fails with
     * NullPointerException, so getName never starts out null.
     */
    protected AbstractAuthenticatedUser(Map map, boolean forceReadOnly) {
        if (map == null || map.get(Authenticator.LOGIN_NAME) == null)
            throw new NullPointerException();
        _readOnly = forceReadOnly;
        _attributes.putAll(map);
    }

    /**
     * Only the name must be non-null. Password and key may be null and are stored as such, the key
     * under "key" where getKey reads it.
     */
    protected AbstractAuthenticatedUser(String name, String password, Object key, boolean forceReadOnly) {
        if (name == null)
            throw new NullPointerException();
        _readOnly = forceReadOnly;
        _attributes.put(Authenticator.LOGIN_NAME,     name);
        _attributes.put(Authenticator.LOGIN_PASSWORD, password);
        _attributes.put("key",                        key);
    }

    /**
     * The default accepts every Serializable value; a subclass can return false to have
     * prepareForSerialization drop the named attribute.
     */
    protected boolean canSerialize(String name, Object value) {
        return true;
    }

    public abstract Authenticator getAuthenticator();

    public synchronized Object getAttribute(String name) {
        return _attributes.get(name);
    }

    /**
     * The lock covers only creating the iterator, which runs over the live key set rather than a
     * copy.
     */
    public synchronized Iterator getAttributeNames() {
        return _attributes.keySet().iterator();
    }

    public String getAttributeString(String name) {
        Object val = getAttribute(name);
        return val != null ? val.toString() : null;
    }

    public Object getKey() {
        return getAttribute("key");
    }

    public String getName() {
        return getAttributeString(Authenticator.LOGIN_NAME);
    }

    public String getPassword() {
        return getAttributeString(Authenticator.LOGIN_PASSWORD);
    }

    public boolean isReadOnly() {
        if (_readOnly)
            return true;

        Authenticator authenticator = getAuthenticator();
        return authenticator != null ? authenticator.isReadOnly() : false;
    }

    /**
     * A null or empty name and the login name are always read-only, so setAttribute can never
     * rename the user.
     */
    public synchronized boolean isReadOnly(String name) {
        if (name == null || name.length() == 0 || name.equals(Authenticator.LOGIN_NAME))
            return true;
        if (isReadOnly())
            return true;
        return _roList != null && _roList.contains(name);
    }

    public boolean isValid() {
        return _isValid;
    }

    /**
     * Keeps only the login name so getName and toString still work; a second call finds _isValid
     * false and does nothing.
     */
    public synchronized void logout() {
        if (_isValid) {
            String name = getAttributeString(Authenticator.LOGIN_NAME);
            _attributes.clear();
            _attributes.put(Authenticator.LOGIN_NAME, name);
            _isValid = false;
        }
    }

    /**
     * Names are gathered first and removed afterwards, because removing from the map while
     * iterating its key set would throw ConcurrentModificationException. Null values are kept.
     */
    public synchronized void prepareForSerialization() {
        Iterator it = _attributes.keySet().iterator();
        List remove = new LinkedList();
        while (it.hasNext()) {
            String name = (String)it.next();
            Object value = _attributes.get(name);
            if (value == null)
                continue;
            if (value instanceof Serializable) {
                if (!canSerialize(name, value))
                    remove.add(name);
            }
            else {
                remove.add(name);
            }
        }

        // Remove attributes that cannot be serialized.
        it = remove.iterator();
        while (it.hasNext())
            _attributes.remove((String)it.next());
    }

    /**
     * throwException always throws, so the authenticator and the store run only when every check
     * passes. If the authenticator throws, the map is unchanged.
     */
    public synchronized Object setAttribute(String name, Object value) throws AuthenticatorException {
        if (name == null || name.length() == 0)
            throwException("invalid attribute");
        else if (isReadOnly())
            throwException("all attributes are read-only");
        else if (isReadOnly(name))
            throwException("attribute " + name + " is read-only");

        Authenticator authenticator = getAuthenticator();
        if (authenticator != null)
            value = authenticator.setAuthenticatedUserAttribute(this, name, value);
        _attributes.put(name, value);
        return value;
    }

    protected void setReadOnly(boolean readOnly) {
        _readOnly = readOnly;
    }

    /**
     * The list is created on the first lock and never holds a name twice, so one remove is enough
     * to unlock it.
     */
    protected synchronized void setReadOnly(String name, boolean readOnly) {
        if (readOnly) {
            if (_roList == null) {
                _roList = new LinkedList();
                _roList.add(name);
            }
            else if (!_roList.contains(name)) {
                _roList.add(name);
            }
        }
        else {
            if (_roList != null)
                _roList.remove(name);
        }
    }

    /**
     * For a user named u1 and the message "invalid attribute", the text is "User u1: invalid
     * attribute".
     */
    protected void throwException(String msg) throws AuthenticatorException {
        throw new AuthenticatorException("User " + getName() + ": " + msg);
    }

    public String toString() {
        return getName();
    }
}
