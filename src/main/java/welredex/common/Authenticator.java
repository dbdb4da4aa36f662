/*
 * Defines how users are logged in, validated, changed and logged out, with login data passed as a
 * map under the three LOGIN_ keys. NullAuthenticator implements it without any credential store:
 * one variant accepts everyone, the other no one, and getInstance hands out a shared instance of
 * each.
 */
package welredex.common;

import java.io.Serializable;
import java.util.Map;

public interface Authenticator extends Serializable {
    public final static String LOGIN_NAME     = "name";
    public final static String LOGIN_PASSWORD = "password";
    public final static String LOGIN_CONTEXT  = "context";

    boolean isReadOnly();

    AuthenticatedUser login(String name, String password, Object context);
    AuthenticatedUser login(Map map);

    boolean validate(AuthenticatedUser user, String name, String password, Object context);
    boolean validate(AuthenticatedUser user, Map map);

    Object setAuthenticatedUserAttribute(AuthenticatedUser user, String name, Object value) throws AuthenticatorException;

    void logout(AuthenticatedUser user);


    public static class NullAuthenticator extends AbstractAuthenticator {

        private static final NullAuthenticator _singletonAllowAll  = new NullAuthenticator(true);
        private static final NullAuthenticator _singletonAllowNone = new NullAuthenticator(false);

        public static NullAuthenticator getInstance(boolean allowAll) {
            return allowAll ? _singletonAllowAll : _singletonAllowNone;
        }

        private boolean _allowAll;

        public NullAuthenticator() {
            this(false);
        }

        public NullAuthenticator(boolean allowAll) {
            _allowAll = allowAll;
        }

        /**
         * Name and password are taken from the map unchecked; a refused login is reported as null,
         * not as an exception.
         */
        public AuthenticatedUser login(Map map) {
            if (_allowAll) {
                String name     = (String)map.get(LOGIN_NAME);
                String password = (String)map.get(LOGIN_PASSWORD);
                return new AuthenticatedUser.AuthenticatedUserImpl(name, password, null);
            }
            return null;
        }

        /**
         * The map is ignored, so any non-null user passes on an allow-all instance and none passes
         * otherwise.
         */
        public boolean validate(AuthenticatedUser user, Map map) {
            return (_allowAll && user != null);
        }

        /**
         * Always throws, so any attribute change routed through this authenticator fails.
         */
        public Object setAuthenticatedUserAttribute(AuthenticatedUser user, String name, Object value) throws AuthenticatorException {
            throw new AuthenticatorException("setAuthenticatedUserAttribute is not supported by NullAuthenticator");
        }

        public void logout(AuthenticatedUser user) {
            if (user != null)
                user.logout();
        }
    }
}
