/*
 * Loads build information once, from a classpath properties resource, when the class initializes,
 * and returns the version, build date and build number. If the resource is missing,
 * getResourceAsStream yields null and load throws. That is only logged at WARNING, and the getters
 * then return "1.0" or empty strings.
 */
package com.soltevo.mobius.server.util;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VersionUtil
{
    private static final Logger logger = Logger.getLogger(VersionUtil.class.getName());

    private final static String versionPropertiesFile = "/com/soltevo/mobius/server/BuildInfoBundle.properties";

    private static Properties versionProperties = new Properties();

    static
    {
        try (InputStream in = VersionUtil.class.getResourceAsStream(versionPropertiesFile))
        {
            versionProperties.load(in);
        }
        catch (Exception e)
        {
            logger.log(Level.WARNING, "Unable to load version information.", e);
        }
    }

    public static String getVersion()
    {
        // Falls back to "1.0" when the property is absent, so callers always get a non-null
        // version.
        return versionProperties.getProperty("buildVersion", "1.0");
    }

    public static String getBuildDate()
    {
        return versionProperties.getProperty("buildDate", "");
    }

    public static String getBuildNumber()
    {
        return versionProperties.getProperty("buildNumber", "");
    }
}
