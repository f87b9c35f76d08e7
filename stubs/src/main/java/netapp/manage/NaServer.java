// Replacement for the controller client SDK's connection (netapp.manage), written from its
// callers in 003_com and 001_mobius. invokeElem posts the request, in the envelope and to the
// URL that RawHttpZAPIInvoker uses, with Basic auth over http (transport type 1) or https
// (type 2, any certificate trusted), and returns the reply's "results" element when its status
// is "passed". Server type 1 is a controller, 4 a DFM server; both use the same URL.
package netapp.manage;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.xml.sax.SAXException;

public class NaServer {
	private final String host;
	private int majorVersion;
	private int minorVersion;
	private int port = -1;
	private int transportType = 1;
	private int serverType = 1;
	private String user;
	private String password;
	private String vfiler;
	private boolean keepAlive;
	private int timeoutSeconds;

	public NaServer(String serverName) throws UnknownHostException {
		this(serverName, 1, 0);
	}

	public NaServer(String serverName, int majorVersion, int minorVersion) throws UnknownHostException {
		InetAddress.getByName(serverName); // an unknown host name fails here
		this.host = serverName;
		setApiVersion(majorVersion, minorVersion);
	}

	public NaServer(InetAddress serverAddr) {
		this(serverAddr, 1, 0);
	}

	public NaServer(InetAddress serverAddr, int majorVersion, int minorVersion) {
		this.host = serverAddr.getHostAddress();
		setApiVersion(majorVersion, minorVersion);
	}

	public void setApiVersion(int majorVersion, int minorVersion) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	public void setAdminUser(String login, String password) {
		this.user = login;
		this.password = password;
	}

	/** Names the vfiler or vserver the requests go to; null sends them to the server itself. */
	public void setVfilerTunneling(String vfiler) {
		this.vfiler = vfiler;
	}

	/** Port 80 for http and 443 for https unless one was set. */
	public int getPort() {
		return port > 0 ? port : (transportType == 2 ? 443 : 80);
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getTransportType() {
		return transportType;
	}

	public void setTransportType(int transportType) {
		this.transportType = transportType;
	}

	public int getServerType() {
		return serverType;
	}

	public void setServerType(int serverType) {
		this.serverType = serverType;
	}

	/** Has no effect: requests always carry the user and password by Basic auth. */
	public void setStyle(int style) {
	}

	public void setKeepAliveEnabled(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	/** Connect and read timeout in seconds; 0 waits without limit. */
	public void setTimeout(int seconds) {
		this.timeoutSeconds = seconds;
	}

	/** Holds no connection between requests, so there is nothing to release. */
	public void close() {
	}

	/**
	 * Names the server the requests go to: transport, user, host, port and vfiler (no password),
	 * so that two connections to the same target give the same text, as the callers' caches key on.
	 */
	@Override
	public String toString() {
		return (transportType == 2 ? "https://" : "http://") + user + "@" + host + ":" + getPort()
				+ (vfiler == null ? "" : "/" + vfiler);
	}

	public NaElement invokeElem(NaElement request)
			throws NaAuthenticationException, NaAPIFailedException, NaProtocolException {
		StringBuilder body = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>"
				+ "<!DOCTYPE netapp SYSTEM 'file:/etc/netapp_filer.dtd'>"
				+ "<netapp xmlns=\"http://www.soltevo.com/filer/admin\" ");
		if (vfiler != null) {
			body.append(" vfiler=\"").append(vfiler.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append("\" ");
		}
		body.append("version=\"").append(majorVersion).append('.').append(minorVersion).append("\">");
		body.append(request).append("</netapp>");

		String reply;
		try {
			String h = host.contains(":") ? "[" + host + "]" : host;
			URL url = new URL((transportType == 2 ? "https://" : "http://") + h + ":" + getPort()
					+ "/servlets/netapp.servlets.admin.XMLrequest_filer");
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			if (conn instanceof HttpsURLConnection) {
				((HttpsURLConnection) conn).setSSLSocketFactory(trustAll());
				((HttpsURLConnection) conn).setHostnameVerifier((name, session) -> true);
			}
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(timeoutSeconds * 1000);
			conn.setReadTimeout(timeoutSeconds * 1000);
			conn.setRequestProperty("Connection", keepAlive ? "keep-alive" : "close");
			conn.setRequestProperty("Content-Type", "text/xml");
			String auth = (user == null ? "" : user) + ":" + (password == null ? "" : password);
			conn.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			int code = conn.getResponseCode();
			if (code == 401) {
				throw new NaAuthenticationException("Authorization failed");
			}
			if (code != 200) {
				throw new NaProtocolException("Unexpected HTTP response: " + code);
			}
			try (InputStream in = conn.getInputStream()) {
				StringWriter sw = new StringWriter();
				new InputStreamReader(in, StandardCharsets.UTF_8).transferTo(sw);
				reply = sw.toString();
			}
		} catch (IOException e) {
			throw new NaProtocolException(e.getMessage(), e);
		}

		NaElement netapp;
		try {
			netapp = NaParser.parseTree(new StringReader(reply));
		} catch (SAXException | IOException e) {
			throw new NaProtocolException("Malformed XML", e);
		}
		NaElement results = netapp == null ? null : netapp.getChildByName("results");
		if (results == null) {
			throw new NaProtocolException("Output from server doesn't contain <results> element.");
		}
		if ("passed".equals(results.getAttr("status"))) {
			return results;
		}
		int errno = 13114; // the generic error, as RawHttpZAPIInvoker takes it
		try {
			errno = Integer.parseInt(results.getAttr("errno"));
		} catch (NumberFormatException e) {
			// no or no numeric errno: keep the generic one
		}
		throw new NaAPIFailedException(errno, results.getAttr("reason"));
	}

	private static SSLSocketFactory trustAll() throws IOException {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, new SecureRandom());
			return ctx.getSocketFactory();
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}
}
