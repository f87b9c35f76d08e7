package com.soltevo.mobius.server.persistence;

import com.soltevo.mobius.shared.UserPreferences;

import java.io.IOException;

/**
 * Loads and stores the user preferences.
 */
public interface UserPreferencesDAO {

    /**
     * Loads the stored preferences, or stores the defaults when there are none.
     */
    void initialize();

    /**
     * Stores the preferences; values that break a constraint are refused with throwOnViolation,
     * else reset to their defaults.
     */
    void save(UserPreferences prefs, boolean throwOnViolation);

    UserPreferences load() throws IOException;

    UserPreferences getPreferences();
}
