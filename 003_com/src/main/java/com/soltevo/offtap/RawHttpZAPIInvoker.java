/*
 * Sends a ZAPI request as XML over HTTP or HTTPS and turns the server's reply into its results
 * element. invokeZapi times two stages: invokeZapiViaRawHttp picks TLS or SSL per host from
 * hostTLSCache and calls callZapi, which posts the wrapped request with Basic authentication and
 * returns the raw body. processIntoNaElement then strips the DOCTYPE, parses the XML and either
 * returns results or throws the reported error. The trace-output element of each call is kept per
 * thread for getLastTraceOutput. The public static next* fields are one-shot overrides: whichever
 * call on any thread reaches them first consumes and resets them.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.utils.StatsCollector;
import com.soltevo.offtap.utils.StringUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.DatatypeConverter;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaElementFactory;
import netapp.manage.NaError;
import netapp.manage.NaProtocolException;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Invokes ZAPIs by posting the XML request directly over HTTP(S).
 * 
 */
public class RawHttpZAPIInvoker {

    private static Logger                                     logger             = Logger.getLogger(RawHttpZAPIInvoker.class);

    /**
     * Trace output of the last call made on the current thread.
     */
    private static ThreadLocal<NaElement>                     lastTraceOutput    = new ThreadLocal<NaElement>();

    /**
     * Both factories are built once when the class loads, and getSSLSocketFactory picks one per
     * call; either is null if makeSSLFactory could not obtain that protocol.
     */
    private static SSLSocketFactory                           sslSocketFactory   = makeSSLFactory("SSL");

    private static SSLSocketFactory                           tlsSocketFactory   = makeSSLFactory("TLS");

    /**
     * When set, this value replaces the HTTP status read in callZapi for one call and is then
     * cleared; being static rather than per thread, the first call from any thread to reach that
     * point consumes it.
     */
    public static Long                                        nextHttpCodeOverride           = null;

    /**
     * When set, processIntoNaElement parses this string instead of the received body for one call
     * and then clears it; the HTTP exchange itself still takes place.
     */
    public static String                                      nextHttpResponseOverride       = null;

    /**
     * When true, callZapi throws a connection-reset IOException after a successful status check
     * instead of reading the body, and clears the flag.
     */
    public static boolean                                     nextHttpConnectionResetOnRead  = false;

    /**
     * When true, callZapi throws a connection-reset IOException after opening the output stream
     * but before writing the request, and clears the flag. The TLS retry in invokeZapiViaRawHttp
     * does not apply because that exception has no SSLException cause.
     */
    public static boolean                                     nextHttpConnectionResetOnWrite = false;

    static final HostnameVerifier                             ACCEPT_ALL_HOSTNAME_VERIFIER   = new HostnameVerifier() {
                                                                                                 @Override
                                                                                                 public boolean verify(
                                                                                                         String urlHostName,
                                                                                                         SSLSession session) {
                                                                 return true;
                                                             }
                                                                                             };

    /**
     * Maps the host string given to invokeZapiViaRawHttp to whether the TLS factory is used. A
     * host missing from the map starts with TLS and is switched to SSL after a TLS failure whose
     * message mentions bad_record_mac. A concurrent map is used because calls on different threads
     * read and write it.
     */
    private static Map<String, Boolean> hostTLSCache           = new ConcurrentHashMap<String, Boolean>();

    /**
     * Takes the raw body, or a pending response override, removes the DOCTYPE declaration and
     * parses the rest. It returns the results child when its status attribute is passed; otherwise
     * it throws NaAPIFailedException with the reported errno and reason.
     */
    private static NaElement processIntoNaElement(String body) throws NaProtocolException, NaAPIFailedException {

        NaElement xo = null;

        if (RawHttpZAPIInvoker.nextHttpResponseOverride != null) {
        	body = RawHttpZAPIInvoker.nextHttpResponseOverride;
            RawHttpZAPIInvoker.nextHttpResponseOverride = null;
        }
        
        // An empty body is treated as a protocol error rather than as an empty result.
        if (0 == body.length()) {
            throw new NaProtocolException("body of server response empty");
        }

        // pos1 locates the DOCTYPE declaration and pos2 the root element; the text between them is
        // what gets cut out below.
        int pos1 = body.indexOf("<!DOCTYPE");
        int pos2 = body.indexOf("<netapp");
        if (pos1 < 0) {
            throw new NaProtocolException("server response did not contain <!DOCTYPE>");
        }

        // Without a netapp element both branches throw; the second one quotes the body with the
        // DOCTYPE part removed.
        if (pos2 < 0) {
            pos2 = body.indexOf("<", pos1);
            if (pos2 < 0) {
                throw new NaProtocolException("Output from server doesn't contain <netapp> element.");
            } else {
                throw new NaProtocolException("Unexpected tag found: " + body.substring(0, pos1)
                        + body.substring(pos2));
            }
        }

        // Keeps what precedes the DOCTYPE and everything from netapp onward. For example "<?xml
        // version='1.0'?><!DOCTYPE netapp SYSTEM 'x.dtd'><netapp>..." becomes "<?xml
        // version='1.0'?><netapp>...", so the parser never sees the DTD reference.
        body = body.substring(0, pos1) + body.substring(pos2);

        // An I/O failure during parsing becomes NaError, while malformed XML becomes
        // NaProtocolException.
        try {
            xo = NaElementFactory.fromString(body);
        } catch (IOException e) {
            throw new NaError("I/O error during XML parsing", e);
        } catch (SAXException e) {
            throw new NaProtocolException("Malformed XML", e);
        }

        // The parsed root must be named netapp; any other root element is rejected.
        if (null == xo || (!xo.getName().equals("netapp"))) {
            throw new NaProtocolException("Output from server doesn't contain <netapp> element.");
        }

        final NaElement results = xo.getChildByName("results");
        final NaElement traceOutput = xo.getChildByName("trace-output");
        // The trace output is stored before the status check, so getLastTraceOutput returns it
        // even when this method goes on to throw.
        lastTraceOutput.set(traceOutput);
        if ("passed".equals(results.getAttr("status"))) {
            return results;
        } else {
            // A missing errno falls back to the default below. One that is present but not an
            // integer, such as "12x", makes the whole reply a protocol error instead of an API
            // failure.
            final String s = results.getAttr("errno");
            int errno = 13114; // generic default error
            if (null != s) {
                try {
                    errno = Integer.parseInt(s);
                } catch (NumberFormatException e) {
                    throw new NaProtocolException("Malformed errno code: " + s, e);
                }
            }
            throw new NaAPIFailedException(errno, results.getAttr("reason"));
        }
    }

    /**
     * Sends xi to hostname:port, optionally in the context of vServerName, and returns the parsed
     * results element. Network time and parsing time are added to two separate StatsCollector
     * counters; if a stage throws, its counter is not updated.
     */
    public NaElement invokeZapi(
            String username,
            String password,
            String hostname,
            String port,
            String vServerName,
            NaElement xi,
            int zapiConnectionTimeoutInSeconds,
            int zapiTimeoutInSeconds,
            boolean ssl) throws IOException, MalformedURLException, ProtocolException, UnsupportedEncodingException,
            NaAuthenticationException, NaProtocolException, NaProtocolException, NaAPIFailedException {

        final long startTime = System.currentTimeMillis();
        final String rawOutput = invokeZapiViaRawHttp(username, password, hostname, port, vServerName, xi,
                zapiConnectionTimeoutInSeconds, zapiTimeoutInSeconds, ssl);
        final long now = System.currentTimeMillis();
        // The network counter covers connecting, writing, waiting and reading the whole body,
        // including any TLS-to-SSL retry.
        StatsCollector.getInstance().addCounter("raw-invocation-network", now - startTime);

        NaElement retVal = processIntoNaElement(rawOutput);
        final long now2 = System.currentTimeMillis();
        StatsCollector.getInstance().addCounter("raw-invocation-xml", now2 - now);
        return retVal;
    }

    /**
     * Returns the trace-output element from the last call made on this thread, or null if that
     * call failed before its reply was parsed.
     */
    public static NaElement getLastTraceOutput() {
        return lastTraceOutput.get();
    }

    private static SSLSocketFactory getSSLSocketFactory(boolean useTLS) {
        return useTLS ? tlsSocketFactory : sslSocketFactory;
    }

    /**
     * @param protocol
     *            "SSL" or "TLS"
     * @return a socket factory accepting any server certificate, or null if the protocol is unavailable
     */
    private static SSLSocketFactory makeSSLFactory(String protocol) {
        X509TrustManager[] tm = new X509TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } };
        SSLContext ctx;
        try {
            ctx = SSLContext.getInstance(protocol);
            ctx.init(null, tm, new SecureRandom());
            return ctx.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
        } catch (KeyManagementException e) {
        }
        // Reached only when the protocol is unknown or context initialisation fails; the exception
        // is dropped and the caller gets null.
        return null;
    }

    /**
     * Sends the request over raw HTTP(S). If a TLS attempt fails with bad_record_mac, the host is remembered as
     * non-TLS and the call is retried once with SSL.
     * 
     * @param request
     * @throws IOException
     * @throws NaAuthenticationException
     */
    private static String invokeZapiViaRawHttp(
            String login,
            String passwd,
            String filer,
            String port,
            String vfiler,
            NaElement request,
            int connectionTimeoutInSeconds,
            int responseTimeoutInSeconds,
            boolean secure)
                    throws IOException, NaAuthenticationException, NaProtocolException {

        // The first call for a host stores TLS as its protocol, so later calls find an entry.
        Boolean useTLS = hostTLSCache.get(filer);
        if (useTLS == null) {
            useTLS = true;
            hostTLSCache.put(filer, useTLS);
        }

        try {
            return callZapi(login, passwd, filer, port, vfiler, request, connectionTimeoutInSeconds, responseTimeoutInSeconds, secure, useTLS);

        } catch (IOException e) {
            // Retries once, and only when the failed attempt used TLS, the IOException wraps an
            // SSLException and its message mentions bad_record_mac. The host is recorded as SSL
            // before the retry, so later calls skip TLS. Any other failure, or a failure of the
            // retry itself, propagates.
            if (useTLS && e.getCause() instanceof SSLException && StringUtils.contains(e.getMessage(), "bad_record_mac")) {
                useTLS = false;
                hostTLSCache.put(filer, useTLS);
                logger.trace(String.format("*** Failed TLSv1 attempt for server %s, trying SSLv3 ..", filer));
                return callZapi(login, passwd, filer, port, vfiler, request, connectionTimeoutInSeconds, responseTimeoutInSeconds, secure, useTLS);
            }
            throw e;
        }
    }

    /**
     * Performs one exchange with the chosen protocol and returns the response body as a string. A
     * 401 status and every other non-200 status are turned into exceptions before the body is
     * read.
     */
    private static String callZapi(String login,
            String passwd,
            String filer,
            String port,
            String vfiler,
            NaElement request,
            int connectionTimeoutInSeconds,
            int responseTimeoutInSeconds,
            boolean secure,
            boolean useTLS) throws IOException, NaAuthenticationException, NaProtocolException {

        logger.trace(String.format("Calling zapi on %s:%s, secure=%s, useTLS=%s", filer, port, secure, useTLS));

        // Cleared first so that a failure in this call does not leave the previous call's trace
        // visible to getLastTraceOutput.
        lastTraceOutput.set(null);

        // A null password yields the credentials "login:" rather than a failure.
        if (passwd == null)
            passwd = "";

        // Create URL string
        String protocol = "http://"; //$NON-NLS-1$
        if (secure)
            protocol = "https://"; //$NON-NLS-1$

        // Handle IPv6 addresses here
        if (filer.contains(":")) {
            logger.trace("Saw IPv6 address, need to format");
            filer = filer.replaceAll("\\[", "").replaceAll("\\]", "");
            filer = "[" + filer + "]";
        }

        // Every request goes to the same servlet path; only the scheme, host and port vary.
        final URL url = new URL(protocol + filer + ":" + port + "/servlets/netapp.servlets.admin.XMLrequest_filer");

        URLConnection connection = url.openConnection();

        // HttpsURLConnection extends HttpURLConnection, so an HTTPS connection passes both checks.
        // The second block also sets the socket factory for the chosen protocol and the hostname
        // verifier.
        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).setRequestMethod("POST");
        }
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setRequestMethod("POST");
            ((HttpsURLConnection) connection).setSSLSocketFactory(getSSLSocketFactory(useTLS));
            ((HttpsURLConnection) connection).setHostnameVerifier(ACCEPT_ALL_HOSTNAME_VERIFIER);
        }

        // Output must be enabled before getOutputStream is called below, or the request body
        // cannot be written.
        connection.setDoOutput(true);
        connection.setRequestProperty("Connection", "keep-alive");
        connection.setRequestProperty("Content-Type", "text/xml");

        // Seconds are converted to milliseconds, so 30 becomes 30000; a value of 0 leaves the
        // URLConnection timeout unlimited.
        connection.setConnectTimeout(connectionTimeoutInSeconds * 1000);
        connection.setReadTimeout(responseTimeoutInSeconds * 1000);

        final String authString = login + ":" + passwd;

        // The Basic credentials are the Base64 encoding of the UTF-8 bytes of login, a colon, and
        // the password.
        String header = "Basic " + DatatypeConverter.printBase64Binary(authString.getBytes("UTF-8"));

        connection.setRequestProperty("Authorization", header);

        // Opening the output stream starts the connection, so every request property must be set
        // before this point.
        OutputStream requestStream = new BufferedOutputStream(connection.getOutputStream());

        // The request element is wrapped in a netapp root that carries the namespace, an optional
        // vfiler attribute and version 1.0, and is preceded by the XML declaration and DOCTYPE.
        StringBuffer outgoing = new StringBuffer(
                "<?xml version='1.0' encoding='UTF-8'?><!DOCTYPE netapp SYSTEM 'file:/etc/netapp_filer.dtd'><netapp xmlns=\"http://www.soltevo.com/filer/admin\" ");

        // The ampersand is replaced first so that the entities added for < and " are not escaped
        // again; for example a&"b becomes a&amp;&quot;b.
        if (vfiler != null) {
            // Escape the name so it cannot break out of the attribute value
            String escapedVfiler = vfiler.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
            outgoing.append(" vfiler=\"" + escapedVfiler + "\" ");
        }
        outgoing.append("version=\"1.0\">");
        outgoing.append(request.toString());
        outgoing.append("</netapp>");

        Writer output = new OutputStreamWriter(requestStream, "UTF-8");

        if (RawHttpZAPIInvoker.nextHttpConnectionResetOnWrite) {
        	RawHttpZAPIInvoker.nextHttpConnectionResetOnWrite = false;
        	throw new IOException("Connection reset by peer");
        }
        
        // The whole envelope is copied as UTF-8 and flushed through both the writer and the
        // buffered stream; neither is closed here.
        copy( new StringReader( outgoing.toString() ), output );
        output.flush();

        // Read back the server's output.
        connection.connect();

        int responseCode = 0;

        try {
            // The connection is registered with MCCManager for this thread only while waiting for
            // the status code. It is removed in finally even if that wait throws.
            MCCManager.addConnectionForThread(connection);
            if (connection instanceof HttpURLConnection)
                responseCode = ((HttpURLConnection) connection).getResponseCode();
            if (connection instanceof HttpsURLConnection) {
                responseCode = ((HttpsURLConnection) connection).getResponseCode();
            }
        } finally {
            MCCManager.removeConnectionForThread();
        }

        if (RawHttpZAPIInvoker.nextHttpCodeOverride != null) {
            responseCode = RawHttpZAPIInvoker.nextHttpCodeOverride.intValue();
            RawHttpZAPIInvoker.nextHttpCodeOverride = null;
        }

        // Records the protocol that produced a response, keyed by the host after any IPv6
        // bracketing above.
        hostTLSCache.put(filer, useTLS);

        // A 401 becomes NaAuthenticationException. For any other non-200 status, the body is read
        // from the error stream, or from the input stream if there is none, and appended; a 500
        // with body oops gives "Unexpected HTTP response: 500 specifically oops". A failure to
        // read that body is ignored.
        if (401 == responseCode) {
            throw new NaAuthenticationException("Authorization failed"); //$NON-NLS-1$
        } else if (200 != responseCode) {

            String goodMessage = ""; //$NON-NLS-1$
            try {
                InputStream response = connection instanceof HttpURLConnection
                        ? ((HttpURLConnection) connection).getErrorStream() : null;
                if (response == null) {
                    response = connection.getInputStream();
                }
                goodMessage = toString(response);
            } catch (Exception e) {
                // Can happen if this error stream is not available.
            }

            String message = "Unexpected HTTP response: " + responseCode; //$NON-NLS-1$
            if (goodMessage != null) {
                message += " specifically " + goodMessage; //$NON-NLS-1$
            }
            throw new NaProtocolException(message);
        }

        if (RawHttpZAPIInvoker.nextHttpConnectionResetOnRead) {
        	RawHttpZAPIInvoker.nextHttpConnectionResetOnRead = false;
        	throw new IOException("Connection reset by peer");
        }

        // Only a 200 reply gets here; the full body is read as UTF-8.
        InputStream response = connection.getInputStream();
        return toString(response);
    }

    /**
     * Reads the stream to its end in 4096-character chunks, decoding UTF-8; the stream is not
     * closed.
     */
    private static String toString(InputStream is) throws IOException {
        StringWriter output = new StringWriter();
        InputStreamReader isr = new InputStreamReader(is, "UTF-8");
        char[] buffer = new char[4096];
        int n = 0;
        while (-1 != (n = isr.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.getBuffer().toString();
    }

    /**
     * Copies all characters from the reader to the writer. Neither is closed here.
     * 
     * @param inputStream
     * @param output
     * @throws IOException
     */

    private static void copy(Reader inputStream, Writer output) throws IOException {
        // Reads until the reader returns -1, so an empty input writes nothing.
        char buffer[] = new char[4096];
        int n = 0;

        while (-1 != (n = inputStream.read(buffer))) {
            output.write(buffer, 0, n);
        }
    }
}
