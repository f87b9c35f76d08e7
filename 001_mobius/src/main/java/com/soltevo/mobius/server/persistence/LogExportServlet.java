package com.soltevo.mobius.server.persistence;

import com.google.inject.Singleton;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the zip of the logs that the export action made, found by the key it was given.
 */
@Singleton
public class LogExportServlet extends HttpServlet {
	private static final long serialVersionUID = -3050392342657254512L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String key = req.getParameter("key");
		// The key is the time the zip was made, so it is digits only.
		if (key == null || !key.matches("[0-9]+")) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing or invalid key");
			return;
		}
		File zip = new File("/tmp/vsc_logs_" + key + ".zip");
		if (!zip.isFile()) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No exported logs for key " + key);
			return;
		}
		resp.setContentType("application/zip");
		resp.setHeader("Content-Disposition", "attachment; filename=\"" + zip.getName() + "\"");
		resp.setContentLength((int) zip.length());
		Files.copy(zip.toPath(), resp.getOutputStream());
	}
}
