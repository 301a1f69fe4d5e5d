package model;

/**
 * What happens after a guest account is linked: log in with the new account, log out, or nothing.
 */
public enum LoginMode {
    NONE,
    AUTO_LOGIN,
    LOGOUT
}
