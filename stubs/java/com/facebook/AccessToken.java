/*
 * Stand-in for the Facebook SDK's AccessToken (com.facebook), a sign-in service's client that is not
 * served (see FacebookSdk): the local sign-in's token, kept in memory while the app runs.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Set<String> declinedPermissions;
    private final String source;
    private final Date expires;
    private final Date lastRefresh;
    /** Set once the account took the app's permissions back (DELETE /me/permissions). */
    volatile boolean revoked;

    public AccessToken(String token, String userId, Collection<String> permissions, Collection<String> declinedPermissions,
                       String source, Date expires, Date lastRefresh) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new LinkedHashSet<>(permissions));
        this.declinedPermissions = Collections.unmodifiableSet(new LinkedHashSet<>(declinedPermissions));
        this.source = source;
        this.expires = expires;
        this.lastRefresh = lastRefresh;
    }

    /** The signed-in token, or null when nobody is signed in. */
    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public String getSource() {
        return source;
    }

    public Date getExpires() {
        return expires;
    }

    public Date getLastRefresh() {
        return lastRefresh;
    }
}
