package welredex.common;

import java.io.Serializable;

/**
 * A user that an Authenticator has logged in.
 */
public interface AuthenticatedUser extends Serializable {

    void logout();


    /**
     * A user with a name, a password and a key, and no authenticator behind it.
     */
    public static class AuthenticatedUserImpl extends AbstractAuthenticatedUser {
        public AuthenticatedUserImpl(String name, String password, Object key) {
            super(name, password, key, false);
        }

        public Authenticator getAuthenticator() {
            return null;
        }
    }
}
