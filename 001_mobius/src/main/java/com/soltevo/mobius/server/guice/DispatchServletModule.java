package com.soltevo.mobius.server.guice;

import com.google.inject.servlet.ServletModule;
import com.soltevo.mobius.LogFormatter;
import com.soltevo.mobius.server.persistence.LogExportServlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.log4j.Level;
import org.apache.log4j.PropertyConfigurator;

/**
 * Bind servlets & filters.
 *
 */
public class DispatchServletModule extends ServletModule {

	@Override
	public void configureServlets() {
		// load the logging configuration from the application's context
		InputStream loggingProps = getServletContext().getResourceAsStream("/logging.properties");

		// Set the JUL log manager
		try (InputStream propsStream = loggingProps) {
			// logging.properties is read from the web application root and replaces the whole JUL
			// configuration.
			LogManager.getLogManager().readConfiguration(loggingProps);
			// the log file get built from the logging.properties "java.util.logging.FileHandler.pattern" variable with substitutions
			String logLoc = LogManager.getLogManager().getProperty("java.util.logging.FileHandler.pattern");
			// Drops the %u, %t and %g placeholders and expands %h to get the log file path. For
			// example, "%h/logs/app%g.log" with home /root becomes /root/logs/app.log, and
			// /root/logs is then created so the file handler can open its file.
			logLoc = logLoc.replace("%u", "").replace("%t", "").replace("%g", "");
			URI uri = URI.create("file://" + logLoc.replace("%h", System.getProperty("user.home")));
			File file = new File(uri.getPath());
			file.getParentFile().mkdirs();

			// Register the log formatter with JUL
			Logger logger = Logger.getLogger("com.soltevo");
			LogFormatter formatter = new LogFormatter();
			Logger parentLogger;
			// Walks up to the nearest ancestor logger that has handlers. If none has any, no
			// formatter is set.
			for (parentLogger = logger.getParent();
					parentLogger != null && parentLogger.getHandlers().length == 0;
					parentLogger = parentLogger.getParent())
			{
				//Do nothing
			}
			if (parentLogger != null) {
				for (Handler handler : parentLogger.getHandlers()) {
					handler.setFormatter(formatter);
				}
			}

			// Set up the Log4j subsystem for offtap
			String offtapLevel = LogManager.getLogManager().getProperty("com.soltevo.offtap.level");
			Properties properties = new Properties();
			// The log4j root logger takes its level from com.soltevo.offtap.level and writes to an
			// appender that forwards to JUL. Level.toLevel falls back to DEBUG for a name it does
			// not recognize.
			properties.setProperty("log4j.rootLogger", offtapLevel+", Log4jToJULAppender");
			properties.setProperty("log4j.appender.Log4jToJULAppender", "com.soltevo.mobius.Log4jToJULAppender");
			PropertyConfigurator.configure(properties);
			org.apache.log4j.Logger rootLogger = org.apache.log4j.LogManager.getRootLogger();
			rootLogger.setLevel(Level.toLevel(offtapLevel));
		} catch (SecurityException | IOException | NullPointerException e) {
			// A logging setup failure is only printed, and the servlets below are still
			// registered.
			e.printStackTrace();
		}

		// Route all requests for RPC services to the injected DispatchServlet.
		serve("/dispatch/").with(MyRemoteServiceServlet.class);		
		serve("/logs").with(LogExportServlet.class);
	}
}
