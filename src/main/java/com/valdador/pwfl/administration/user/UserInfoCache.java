package com.valdador.pwfl.administration.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Information kept per user between requests; a user's entry is dropped when his groups change.
 */
public final class UserInfoCache {

    private static final UserInfoCache INSTANCE = new UserInfoCache();

    private final Map<String, Object> entries = new ConcurrentHashMap<>();

    public static UserInfoCache get() {
        return INSTANCE;
    }

    public void clear(String userName) {
        entries.remove(userName);
    }
}
