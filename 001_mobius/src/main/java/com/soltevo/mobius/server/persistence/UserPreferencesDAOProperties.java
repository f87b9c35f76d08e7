/*
 * Persists UserPreferences as a Java properties file, keyed by field name, copying by reflection
 * each field that carries a PreferenceBool, PreferenceInt or PreferenceString annotation.
 * initialize resolves the file path once through getFileName, then either loads the file or writes
 * a fresh UserPreferences when none exists. The result is cached in prefs and handed out by
 * getPreferences. Both save and load validate with the Default and ServerGroup groups and reset
 * each violating field to the default held in its annotation. save replaces the cached instance
 * only after the file has been written without error.
 */
package com.soltevo.mobius.server.persistence;

import com.soltevo.mobius.shared.PreferenceBool;
import com.soltevo.mobius.shared.PreferenceInt;
import com.soltevo.mobius.shared.PreferenceString;
import com.soltevo.mobius.shared.UserPreferences;
import com.soltevo.mobius.shared.util.Utils;
import com.soltevo.mobius.shared.validation.ServerGroup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.groups.Default;

public class UserPreferencesDAOProperties implements UserPreferencesDAO {

    /**
     * Preferences directory, used by getFileName only when it already exists on disk; with a "/"
     * separator it reads "/usr/local/vsc/".
     */
    public static final String DEFAULT_PREFS_DIR = File.separator + "usr" + File.separator + "local"
            + File.separator + "vsc" + File.separator;

    public static final String DEFAULT_PREFS_FILENAME = "user-preferences.properties";
    /**
     * Resolved path, null until the first getFileName call and then fixed for the life of this
     * object.
     */
    private String filename;

    private static final String className = Utils.getSimpleName(UserPreferencesDAOProperties.class.getName());

    private static final Logger logger = Logger.getLogger(UserPreferencesDAOProperties.class.getName());

    /**
     * load writes parsed values into this same instance, so a field missing from the file keeps
     * whatever value it already held here.
     */
    private UserPreferences prefs = new UserPreferences();

    private Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    @Override
    public void initialize() {
        logger.entering(className, "initialize", "preferences file = " + getFileName());

        File prefsFile = new File(getFileName());
        // If an existing file cannot be read, defaults are used in memory and the unreadable file
        // is left as it is.
        if (prefsFile.exists()) {
            try {
                prefs = load();
            } catch (IOException e) {
                prefs = new UserPreferences();
                e.printStackTrace();
            }
        } else {
            prefs = new UserPreferences();
            // Passing false means any violation in the new defaults is repaired instead of thrown,
            // so startup never fails on validation.
            save(prefs, false);
        }

        logger.exiting(className, "initialize");
    }

    private String getFileName() {
        // The directory test runs once; creating the directory later does not move the file until
        // a new DAO is built.
        if (filename == null) {
            File prefsDir = new File(DEFAULT_PREFS_DIR);
            if (prefsDir.exists()) {
                filename = DEFAULT_PREFS_DIR + DEFAULT_PREFS_FILENAME;
            } else {
                filename = "." + File.separator + DEFAULT_PREFS_FILENAME;
            }
        }
        return filename;
    }

    @Override
    public void save(UserPreferences prefs, boolean throwOnViolation) {
        logger.entering(className, "save",
                new Object[] { super.toString(), prefs, Boolean.valueOf(throwOnViolation) });

        File prefsFile = new File(getFileName());

        Set<ConstraintViolation<UserPreferences>> violations = validator.validate(prefs, Default.class,
                ServerGroup.class);
        if (!violations.isEmpty()) {
            // Throwing here happens before any field is reset or the file is opened, so a rejected
            // save leaves both disk and cache unchanged.
            if (throwOnViolation) {
                throw new IllegalArgumentException("Invalid user preferences: " + violations);
            }
            for (ConstraintViolation<UserPreferences> cv : violations) {
                Class<UserPreferences> clazz = UserPreferences.class;
                try {
                    // The property path is used directly as a field name, so only top-level fields
                    // of UserPreferences are matched; the caller's object is changed in place.
                    Field f = clazz.getDeclaredField(cv.getPropertyPath().toString());
                    f.setAccessible(true);
                    setToDefaultValue(f, prefs);
                } catch (NoSuchFieldException | SecurityException e) {
                    e.printStackTrace();
                }
            }
        }

        Properties userPrefs = new Properties();
        // The file is opened with append false, so each save truncates it and rewrites every
        // annotated field.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(prefsFile, false))) {

            Field[] fields = UserPreferences.class.getDeclaredFields();
            for (Field f : fields) {
                if (f.getAnnotation(PreferenceBool.class) != null
                        || f.getAnnotation(PreferenceInt.class) != null
                        || f.getAnnotation(PreferenceString.class) != null) {
                    f.setAccessible(true);
                    userPrefs.put(f.getName(), f.get(prefs).toString());
                }
            }

            // A null comment makes store write only its timestamp header, and key order follows
            // the Properties table rather than field order.
            userPrefs.store(writer, null);
            writer.close();

            this.prefs = prefs;
        } catch (IOException | IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }

        logger.exiting(className, "save");
    }

    @Override
    public UserPreferences load() throws IOException {
        File prefsFile = new File(getFileName());
        // A missing file is created from defaults and those defaults are returned, so callers
        // never receive null.
        if (!prefsFile.exists()) {
            System.err.println("Preferences file doesn't exist, creating default...");
            setPreferences(new UserPreferences());
            save(prefs, false);
            return prefs;
        }

        Properties userPrefs = new Properties();
        // The reader is closed in the finally block, and any IOException from parsing propagates
        // to the caller; initialize catches it.
        BufferedReader reader = new BufferedReader(new FileReader(prefsFile));
        try {
            userPrefs.load(reader);
        } finally {
            reader.close();
        }

        try {
            @SuppressWarnings("rawtypes")
            Iterator i = userPrefs.keySet().iterator();
            Field f = null;
            String key = null;
            // A key that names no field only logs a warning, and a key naming an unannotated field
            // is skipped silently; for example an int field set to "42x" logs a warning and keeps
            // its earlier value.
            while (i.hasNext()) {
                key = i.next().toString();
                try {
                    f = UserPreferences.class.getDeclaredField(key);
                    if (f.getAnnotation(PreferenceBool.class) != null
                            || f.getAnnotation(PreferenceInt.class) != null
                            || f.getAnnotation(PreferenceString.class) != null) {
                        f.setAccessible(true);
                        setPreferenceValue(f, key, userPrefs, prefs);
                    }
                } catch (NoSuchFieldException e) {
                    logger.warning("Ignoring invalid key " + key + " found in user preferences file.");
                } catch (NumberFormatException e) {
                    logger.warning("Ignoring invalid value for key " + key + " found in user preferences file.");
                }
            }
        } catch (SecurityException | IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }

        // Validation runs after parsing, so a value that parsed but is out of range is replaced by
        // its annotation default rather than rejected.
        Set<ConstraintViolation<UserPreferences>> violations = validator.validate(prefs, Default.class,
                ServerGroup.class);
        if (!violations.isEmpty()) {
            for (ConstraintViolation<UserPreferences> cv : violations) {
                Class<UserPreferences> clazz = UserPreferences.class;
                try {
                    Field f = clazz.getDeclaredField(cv.getPropertyPath().toString());
                    f.setAccessible(true);
                    setToDefaultValue(f, prefs);
                } catch (NoSuchFieldException | SecurityException e) {
                    e.printStackTrace();
                }
            }
        }

        reader.close();

        return prefs;
    }

    /**
     * Replaces the cached instance without validating it or writing it to the file.
     */
    public void setPreferences(UserPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public UserPreferences getPreferences() {
        return prefs;
    }

    /**
     * Applies the value of whichever preference annotation the field carries; a field whose Java
     * type does not match that annotation makes the setter throw, and the exception is only
     * printed.
     */
    private void setToDefaultValue(Field f, UserPreferences prefs) {
        Annotation[] annotations = f.getAnnotations();
        try {
            System.err.println("Setting default value for '" + f.getName() + "'");
            for (Annotation annotation : annotations) {
                if (annotation instanceof PreferenceBool) {
                    f.setBoolean(prefs, ((PreferenceBool) annotation).value());
                } else if (annotation instanceof PreferenceInt) {
                    f.setInt(prefs, ((PreferenceInt) annotation).value());
                } else if (annotation instanceof PreferenceString) {
                    f.set(prefs, ((PreferenceString) annotation).value());
                }
            }
        } catch (IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Boolean.parseBoolean returns false for any text other than "true" in any case, so "yes"
     * becomes false with no warning, while Integer.parseInt throws NumberFormatException, which
     * load catches per key.
     */
    private void setPreferenceValue(Field f, String key, Properties userPrefs, UserPreferences prefs)
            throws IllegalArgumentException, IllegalAccessException {
        Annotation[] annotations = f.getAnnotations();
        for (Annotation annotation : annotations) {
            if (annotation instanceof PreferenceBool) {
                f.setBoolean(prefs, Boolean.parseBoolean(userPrefs.getProperty(key)));
            } else if (annotation instanceof PreferenceInt) {
                f.setInt(prefs, Integer.parseInt(userPrefs.getProperty(key)));
            } else if (annotation instanceof PreferenceString) {
                f.set(prefs, (userPrefs.getProperty(key)));
            }
        }
    }
}
