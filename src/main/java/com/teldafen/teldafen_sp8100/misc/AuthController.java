/*
 * Holds one lazily created, process-wide authorisation level and a read-only flag derived from it.
 */
package com.teldafen.teldafen_sp8100.misc;

public class AuthController {
    public static  final String INTENT_EXTRA_LOGIN    = "login";
    public static  final String BUNDLE_READONLY       = "readonly";

    public static final int AUTH_NONE = 0;
    public static final int AUTH_READ = AUTH_NONE + 1;
    public static final int AUTH_RES  = AUTH_READ + 1;

    private static AuthController instance = null;

    /**
     * Starts at 10 with readOnly false; only setAuthLevel ties the two together.
     */
    private int authLevel = 10;
    private boolean readOnly = false;

    public static AuthController getInstance() {
        if(instance == null) {
            instance = new AuthController();
        }
        return instance;
    }

    public int getAuthLevel() {
        return authLevel;
    }

    public void setAuthLevel(int authLevel) {
        this.authLevel = authLevel;
        // Any level other than zero turns read-only on, so AUTH_READ and AUTH_RES both give true
        // and only AUTH_NONE clears it.
        setReadOnly(authLevel!=0);
    }

    public boolean getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
}
