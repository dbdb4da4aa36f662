/*
 * Lets subclasses implement only the map-based login and validate: the three-argument forms pack
 * name, password and context into a fresh map under LOGIN_NAME, LOGIN_PASSWORD and LOGIN_CONTEXT
 * and delegate. Also holds an optional parent authenticator and a read-only flag that only
 * subclasses can set.
 */
package welredex.common;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractAuthenticator implements Authenticator {
    private Authenticator _authenticator;
    private boolean       _isReadOnly;

    protected AbstractAuthenticator() {
    }

    protected Authenticator getAuthenticator() {
        return _authenticator;
    }

    public boolean isReadOnly() {
        return _isReadOnly;
    }

    /**
     * Final, so every login through this class reaches login(Map); null arguments become null
     * entries, which the subclass must handle.
     */
    public final AuthenticatedUser login(String name, String password, Object context) {
        Map map = new HashMap();
        map.put(LOGIN_NAME,     name);
        map.put(LOGIN_PASSWORD, password);
        map.put(LOGIN_CONTEXT,  context);
        return login(map);
    }

    public abstract AuthenticatedUser login(Map map);

    protected void setAuthenticator(Authenticator parent) {
        _authenticator = parent;
    }

    protected void setReadOnly(boolean readOnly) {
        _isReadOnly = readOnly;
    }

    public abstract Object setAuthenticatedUserAttribute(AuthenticatedUser user, String name, Object value) throws AuthenticatorException;

    public final boolean validate(AuthenticatedUser user, String name, String password, Object context) {
        Map map = new HashMap();
        map.put(LOGIN_NAME,     name);
        map.put(LOGIN_PASSWORD, password);
        map.put(LOGIN_CONTEXT,  context);
        return validate(user, map);
    }

    public abstract boolean validate(AuthenticatedUser user, Map map);

    public abstract void logout(AuthenticatedUser user);
}
