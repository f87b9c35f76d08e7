/*
 * Stand-in for a clustered storage controller (a device that can't be had here), used by the
 * tests of 003_com and by the README example. It is not that device: it is a plain HTTP server
 * (and HTTPS, with a self-signed key made by the JDK's keytool at the first TLS connection) on one
 * address and port that answers the XML requests 003_com sends, as netapp.manage.NaServer and
 * RawHttpZAPIInvoker post them (a <netapp> envelope, its vfiler attribute naming the data vserver
 * a request is tunnelled to, Basic auth; HTTP 401 on wrong credentials), from in-memory state that
 * the requests change: a cluster seeded from a properties file (stubs/controller/cluster.properties
 * by default), with vservers, a node, aggregates, data interfaces, volumes, qtrees, export policies
 * and rules, unix users and groups. Each volume's files are real files under the data folder
 * given at its start, <data>/<vserver>/<volume>/..., so sizes and file requests act on them (a
 * renamed volume's folder is renamed, a truncated file is shorter, punched holes are zeros). A
 * volume move is done when its status is read; a deduplication run stays active until it is
 * stopped or SIS_RUN seconds have passed.
 * Requests are dispatched by name to small handlers (see register); a "-get-iter" request is
 * answered from a table of records, filtered by its query, cut to its desired-attributes and paged
 * by max-records and tag. Unknown requests fail with errno 13005.
 * Start: java -cp stubs.jar stubs.controller.ControllerStandIn PORT DATA_FOLDER [SEED_FILE [ADDRESS]]
 * (address 127.0.0.1 unless given); in-process: ControllerStandIn.start(port, dataFolder), stop().
 */
package stubs.controller;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import netapp.manage.NaElement;
import netapp.manage.NaParser;

public class ControllerStandIn {

	/** One request: its element, the data vserver it is tunnelled to (null: the cluster) and the reply. */
	static final class Call {
		final NaElement in;
		final String vserver;
		final NaElement out = new NaElement("results");

		Call(NaElement in, String vserver) {
			this.in = in;
			this.vserver = vserver;
		}

		String arg(String name) {
			return in.getChildContent(name);
		}

		String need(String name) {
			String value = arg(name);
			if (value == null || value.isEmpty()) {
				throw new Failure(13115, "Missing input: " + name);
			}
			return value;
		}

		void put(String name, Object value) {
			out.addNewChild(name, String.valueOf(value));
		}
	}

	/** A request the controller refuses: answered with status "failed", this errno and reason. */
	static final class Failure extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int errno;

		Failure(int errno, String reason) {
			super(reason);
			this.errno = errno;
		}
	}

	interface Handler {
		void handle(Call call) throws IOException;
	}

	/** Records answered by a -get-iter; owner is the path of a record's vserver name, or null. */
	static final class Table {
		final String owner;
		final List<NaElement> rows = new ArrayList<NaElement>();

		Table(String owner) {
			this.owner = owner;
		}
	}

	static final String PATH = "/servlets/netapp.servlets.admin.XMLrequest_filer";
	/** Seconds a deduplication run lasts unless it is stopped. */
	static final long SIS_RUN = 30;
	static final String ENVELOPE = "<?xml version='1.0' encoding='UTF-8'?>"
			+ "<!DOCTYPE netapp SYSTEM 'file:/etc/netapp_filer.dtd'>"
			+ "<netapp version='1.130' xmlns='http://www.soltevo.com/filer/admin'>";

	final Properties seed;
	final File data;
	private final String authorization;
	final Map<String, Handler> handlers = new HashMap<String, Handler>();
	final Map<String, Table> tables = new HashMap<String, Table>();
	/** The files whose space is reserved. */
	private final Set<Path> reserved = new java.util.HashSet<Path>();
	private ServerSocket listener;
	private ExecutorService pool;
	private static SSLContext tlsContext;
	private int nextId = 1;

	ControllerStandIn(Properties seed, File data) throws IOException {
		this.seed = seed;
		this.data = data;
		this.authorization = "Basic " + Base64.getEncoder().encodeToString(
				(seed.getProperty("user") + ":" + seed.getProperty("password")).getBytes(StandardCharsets.UTF_8));
		register();
		seedState();
	}

	/** Starts one on 127.0.0.1 with the default seed; port 0 takes a free port. */
	public static ControllerStandIn start(int port, File data) throws IOException {
		return start("127.0.0.1", port, data, null);
	}

	/** Starts one on the address and port, seeded from the file, or the default seed when null. */
	public static ControllerStandIn start(String address, int port, File data, File seedFile) throws IOException {
		Properties seed = new Properties();
		try (InputStream in = seedFile == null
				? ControllerStandIn.class.getResourceAsStream("/stubs/controller/cluster.properties")
				: new FileInputStream(seedFile)) {
			seed.load(in);
		}
		ControllerStandIn standIn = new ControllerStandIn(seed, data);
		standIn.listener = new ServerSocket(port, 50, InetAddress.getByName(address));
		standIn.pool = Executors.newCachedThreadPool();
		standIn.pool.execute(standIn::accept);
		return standIn;
	}

	public int getPort() {
		return listener.getLocalPort();
	}

	/** The user and password it accepts, as seeded. */
	public String getUser() {
		return seed.getProperty("user");
	}

	public String getPassword() {
		return seed.getProperty("password");
	}

	public void stop() {
		try {
			listener.close();
		} catch (IOException e) {
			// already closed
		}
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: ControllerStandIn PORT DATA_FOLDER [SEED_FILE [ADDRESS]]");
			System.exit(2);
		}
		ControllerStandIn standIn = start(args.length > 3 ? args[3] : "127.0.0.1", Integer.parseInt(args[0]),
				new File(args[1]), args.length > 2 ? new File(args[2]) : null);
		System.out.println("controller stand-in listening on port " + standIn.getPort());
	}

	private void accept() {
		while (!listener.isClosed()) {
			try {
				Socket socket = listener.accept();
				pool.execute(() -> converse(socket));
			} catch (IOException | RuntimeException e) {
				// closed by stop(), or a connection that failed before it was handed on
			}
		}
	}

	/** Answers the HTTP requests of one connection, over TLS when it opens with a TLS handshake. */
	private void converse(Socket socket) {
		try (Socket plain = socket) {
			int first = plain.getInputStream().read();
			if (first < 0) {
				return;
			}
			InputStream firstByte = new ByteArrayInputStream(new byte[] { (byte) first });
			Socket s = first == 0x16 ? tls().getSocketFactory().createSocket(plain, firstByte, true) : plain;
			InputStream in = new BufferedInputStream(s == plain ? new SequenceInputStream(firstByte, plain.getInputStream()) : s.getInputStream());
			OutputStream out = s.getOutputStream();
			String line;
			while ((line = readLine(in)) != null) {
				if (line.isEmpty()) {
					continue;
				}
				Map<String, String> headers = new HashMap<String, String>();
				for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
					int colon = header.indexOf(':');
					headers.put(header.substring(0, Math.max(0, colon)).trim().toLowerCase(), header.substring(colon + 1).trim());
				}
				// Only a Content-Length body is read here; a chunked request body is not decoded,
				// unlike an HTTP/1.1 server, which must accept chunked transfer coding.
				byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
				String[] request = line.split(" ");
				int status = 200;
				byte[] reply = new byte[0];
				if (request.length < 2 || !"POST".equals(request[0]) || !request[1].equals(PATH)) {
					status = 404;
				} else if (!authorization.equals(headers.get("authorization"))) {
					status = 401;
				} else {
					reply = answer(new String(body, StandardCharsets.UTF_8));
					status = reply == null ? 400 : 200;
				}
				out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: text/xml\r\nContent-Length: "
						+ (reply == null ? 0 : reply.length) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
				if (reply != null) {
					out.write(reply);
				}
				out.flush();
				if ("close".equalsIgnoreCase(headers.get("connection"))) {
					return;
				}
			}
		} catch (IOException | RuntimeException e) {
			// the client went away
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c == -1) {
				return line.length() == 0 ? null : line.toString();
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	/** A TLS context with a self-signed key that the JDK's keytool makes at the first TLS request. */
	private static synchronized SSLContext tls() throws IOException {
		if (tlsContext == null) {
			try {
				File store = File.createTempFile("controller-stand-in", ".p12");
				store.delete();
				store.deleteOnExit();
				Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
						"-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
						"-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", store.getPath(),
						"-storepass", "stand-in", "-keypass", "stand-in").redirectErrorStream(true).start();
				keytool.getInputStream().readAllBytes();
				keytool.waitFor();
				KeyStore keys = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(store)) {
					keys.load(in, "stand-in".toCharArray());
				}
				KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				factory.init(keys, "stand-in".toCharArray());
				tlsContext = SSLContext.getInstance("TLS");
				tlsContext.init(factory.getKeyManagers(), null, null);
			} catch (GeneralSecurityException | InterruptedException e) {
				throw new IOException(e);
			}
		}
		return tlsContext;
	}

	/** The reply envelope to a request envelope, or null when the request isn't XML. */
	private byte[] answer(String body) {
		NaElement netapp;
		try {
			netapp = NaParser.parseTree(new StringReader(body));
		} catch (Exception e) {
			return null;
		}
		StringBuilder reply = new StringBuilder(ENVELOPE);
		try {
			if (netapp.getChildren().isEmpty()) {
				throw new Failure(13115, "No API in the request");
			}
			// as a non-clustered filer (seed key filer), what is not tunnelled acts in the filer's vserver
			Call call = new Call(netapp.getChildren().get(0), value(netapp.getAttr("vfiler"), seed.getProperty("filer")));
			Handler handler = handlers.get(call.in.getName());
			if (handler == null) {
				throw new Failure(13005, "Unable to find API: " + call.in.getName());
			}
			synchronized (this) {
				if (call.vserver != null && find(call, "vserver", "vserver-name", call.vserver) == null) {
					throw new Failure(15698, "Specified Vserver not found");
				}
				handler.handle(call);
			}
			reply.append("<results status=\"passed\">");
			for (NaElement child : call.out.getChildren()) {
				reply.append(child);
			}
			reply.append("</results>");
		} catch (Failure f) {
			String reason = new NaElement("r", String.valueOf(f.getMessage())).toString();
			reply.append("<results status=\"failed\" errno=\"").append(f.errno).append("\" reason=\"")
					.append(reason, 3, reason.length() - 4).append("\"/>");
		} catch (IOException e) {
			reply.append("<results status=\"failed\" errno=\"13114\" reason=\"Internal error\"/>");
		}
		return reply.append("</netapp>").toString().getBytes(StandardCharsets.UTF_8);
	}

	// ---- the requests ----

	private void register() {
		iter("vserver-get-iter", "vserver");
		iter("aggr-get-iter", "aggr");
		iter("volume-get-iter", "volume");
		iter("qtree-list-iter", "qtree");
		iter("net-interface-get-iter", "lif");
		iter("storage-disk-get-iter", "disk");
		iter("system-node-get-iter", "node");
		iter("system-get-node-info-iter", "node-info");
		iter("export-policy-get-iter", "export-policy");
		iter("export-rule-get-iter", "export-rule");
		iter("name-mapping-unix-user-get-iter", "unix-user");
		iter("name-mapping-unix-group-get-iter", "unix-group");
		// nothing of these is seeded or made yet: their lists stay empty
		for (String name : new String[] { "lun-get-iter", "igroup-get-iter", "iscsi-service-get-iter",
				"fcp-service-get-iter", "snapmirror-get-iter", "snapmirror-get-destination-iter",
				"quota-report-iter", "snapshot-get-iter", "cluster-peer-get-iter", "vserver-peer-get-iter",
				"fcp-adapter-get-iter", "fcp-interface-get-iter", "fcp-initiator-get-iter", "lun-map-get-iter",
				"portset-get-iter" }) {
			tables.put(name, new Table(null));
			iter(name, name);
		}

		handlers.put("system-get-version", c -> {
			String[] tuple = seed.getProperty("version.tuple").split("\\.");
			c.put("version", seed.getProperty("version"));
			// This value is fixed to true, even when the seed's filer key makes requests that are
			// not tunnelled act as a filer's, whereas a non-clustered system reports false.
			c.put("is-clustered", "true");
			NaElement t = new NaElement("system-version-tuple");
			t.addNewChild("generation", tuple[0]);
			t.addNewChild("major", tuple[1]);
			t.addNewChild("minor", tuple[2]);
			NaElement versionTuple = new NaElement("version-tuple");
			versionTuple.addChildElem(t);
			c.out.addChildElem(versionTuple);
		});
		handlers.put("system-get-ontapi-version", c -> {
			String[] ontapi = seed.getProperty("ontapi.version").split("\\.");
			c.put("major-version", ontapi[0]);
			c.put("minor-version", ontapi[1]);
		});
		handlers.put("cluster-identity-get", c -> {
			NaElement info = new NaElement("cluster-identity-info");
			info.addNewChild("cluster-name", seed.getProperty("cluster.name"));
			info.addNewChild("cluster-uuid", seed.getProperty("cluster.uuid"));
			info.addNewChild("cluster-serial-number", seed.getProperty("cluster.serial"));
			c.out.addChildElem(wrap("attributes", info));
		});
		// one node, not in a high-availability pair, without flash devices
		handlers.put("cf-status", c -> {
			node(c);
			c.put("is-enabled", "false");
			c.put("current-mode", "non_ha");
			c.put("state", "ERROR");
		});
		handlers.put("cf-get-partner", c -> {
			node(c);
			c.put("partner", "");
		});
		handlers.put("flash-device-list-info", c -> node(c));
		handlers.put("license-v2-list-info", c -> {
			NaElement licenses = new NaElement("licenses");
			for (String pkg : list("licenses")) {
				NaElement info = new NaElement("license-v2-info");
				info.addNewChild("package", pkg);
				info.addNewChild("type", "license");
				info.addNewChild("owner", seed.getProperty("cluster.name"));
				licenses.addChildElem(info);
			}
			c.out.addChildElem(licenses);
		});
		handlers.put("nfs-status", c -> c.put("is-enabled", nfsOn(c)));
		handlers.put("nfs-service-get", c -> {
			if (c.vserver == null) {
				throw new Failure(15661, "NFS is not configured on the admin Vserver");
			}
			NaElement info = new NaElement("nfs-info");
			info.addNewChild("vserver", c.vserver);
			info.addNewChild("is-nfs-access-enabled", String.valueOf(nfsOn(c)));
			info.addNewChild("is-nfsv3-enabled", String.valueOf(nfsOn(c)));
			// NFSv4.1 is reported as off whatever the vserver's setting, and nfs-enable and
			// nfs-disable change only the NFS and NFSv3 flags; a controller reports each version
			// as it is configured.
			info.addNewChild("is-nfsv41-enabled", "false");
			c.out.addChildElem(wrap("attributes", info));
		});
		handlers.put("nfs-enable", c -> setNfs(c, true));
		handlers.put("nfs-disable", c -> setNfs(c, false));

		handlers.put("volume-create", this::volumeCreate);
		handlers.put("volume-size", c -> {
			NaElement v = volume(c, c.need("volume"));
			String newSize = c.arg("new-size");
			if (newSize != null) {
				long old = size(v);
				long size = newSize.startsWith("+") ? old + bytes(newSize.substring(1))
						: newSize.startsWith("-") ? old - bytes(newSize.substring(1)) : bytes(newSize);
				if (size < 20L << 20) {
					throw new Failure(13115, "Volume size is too small: the minimum is 20MB");
				}
				checkAggrSpace(get(v, "volume-id-attributes/containing-aggregate-name"), v, size);
				put(v, "volume-space-attributes/size", String.valueOf(size));
			}
			c.put("volume-size", (size(v) >> 20) + "m");
		});
		handlers.put("volume-set-option", c -> {
			NaElement v = volume(c, c.need("volume"));
			String name = c.need("option-name");
			String value = c.need("option-value");
			boolean on = "on".equals(value) || "true".equals(value);
			switch (name) {
			case "no_atime_update": put(v, "volume-performance-attributes/is-atime-update-enabled", String.valueOf(!on)); break;
			case "nosnapdir": put(v, "volume-snapshot-attributes/snapdir-access-enabled", String.valueOf(!on)); break;
			case "convert_ucode": put(v, "volume-language-attributes/is-convert-ucode-enabled", String.valueOf(on)); break;
			case "create_ucode": put(v, "volume-language-attributes/is-create-ucode-enabled", String.valueOf(on)); break;
			case "fractional_reserve": put(v, "volume-space-attributes/percentage-fractional-reserve", String.valueOf(Integer.parseInt(value))); break;
			case "guarantee": put(v, "volume-space-attributes/space-guarantee", value); break;
			default: put(v, "volume-options/" + name, value);
			}
		});
		handlers.put("volume-autosize-set", c -> {
			NaElement v = volume(c, c.need("volume"));
			if (c.arg("is-enabled") != null) {
				put(v, "volume-autosize-attributes/is-enabled", String.valueOf(Boolean.parseBoolean(c.arg("is-enabled"))));
				put(v, "volume-autosize-attributes/mode", Boolean.parseBoolean(c.arg("is-enabled")) ? "grow" : "off");
			}
			if (c.arg("mode") != null) {
				put(v, "volume-autosize-attributes/mode", c.arg("mode"));
				put(v, "volume-autosize-attributes/is-enabled", String.valueOf(!"off".equals(c.arg("mode"))));
			}
			// sizes are kept in kilobytes, as the controller reports them
			if (c.arg("increment-size") != null) {
				put(v, "volume-autosize-attributes/increment-size", String.valueOf(bytes(c.arg("increment-size")) >> 10));
			}
			if (c.arg("maximum-size") != null) {
				put(v, "volume-autosize-attributes/maximum-size", String.valueOf(bytes(c.arg("maximum-size")) >> 10));
			}
		});
		handlers.put("snapshot-set-reserve", c -> {
			NaElement v = volume(c, c.need("volume"));
			int percent = Integer.parseInt(c.need("percentage"));
			if (percent < 0 || percent > 90) {
				throw new Failure(13115, "Invalid snapshot reserve percentage " + percent);
			}
			put(v, "volume-space-attributes/percentage-snapshot-reserve", String.valueOf(percent));
		});
		handlers.put("volume-offline", c -> setState(c, c.need("name"), "offline"));
		handlers.put("volume-online", c -> setState(c, c.need("name"), "online"));
		handlers.put("volume-restrict", c -> setState(c, c.need("name"), "restricted"));
		handlers.put("volume-mount", c -> {
			NaElement v = volume(c, c.need("volume-name"));
			String path = c.need("junction-path");
			for (NaElement other : visible(c, table("volume"))) {
				if (other != v && path.equals(get(other, "volume-id-attributes/junction-path"))) {
					throw new Failure(13115, "Junction path " + path + " is in use by volume " + name(other));
				}
			}
			put(v, "volume-id-attributes/junction-path", path);
		});
		handlers.put("volume-unmount", c -> remove(volume(c, c.need("volume-name")), "volume-id-attributes/junction-path"));
		handlers.put("volume-destroy", c -> {
			NaElement v = volume(c, c.need("name"));
			if (!"offline".equals(get(v, "volume-state-attributes/state"))) {
				throw new Failure(13115, "Volume " + name(v) + " must be offline to be destroyed");
			}
			table("volume").rows.remove(v);
			// a clone's parent has one clone less
			NaElement parent = find(c, "volume", "volume-id-attributes/name", value(get(v, "volume-clone-attributes/volume-clone-parent-attributes/name"), ""));
			if (parent != null) {
				String count = "volume-clone-attributes/clone-child-count";
				put(parent, count, String.valueOf(Integer.parseInt(get(parent, count)) - 1));
			}
			table("qtree").rows.removeIf(q -> name(v).equals(q.getChildContent("volume"))
					&& owner(v).equals(q.getChildContent("vserver")));
			delete(volumeDir(v));
		});
		handlers.put("volume-modify-iter", this::volumeModify);
		handlers.put("volume-rename", this::volumeRename);
		handlers.put("volume-get-root-name", c -> c.put("volume", find(c, "vserver", "vserver-name", vserverOf(c)).getChildContent("root-volume")));
		// a move is recorded at its start and done, the volume in its new aggregate, when its status is read
		handlers.put("volume-move-start", c -> {
			Call in = new Call(c.in, c.need("vserver"));
			NaElement v = volume(in, c.need("source-volume"));
			String aggr = c.need("dest-aggr");
			if (!list("vserver." + in.vserver + ".aggregates").contains(aggr) || aggregate(aggr) == null
					|| aggr.equals(get(v, "volume-id-attributes/containing-aggregate-name"))) {
				throw new Failure(13115, "Aggregate " + aggr + " is not a destination for volume " + name(v));
			}
			checkAggrSpace(aggr, v, size(v));
			NaElement move = new NaElement("volume-move-info");
			move.addNewChild("vserver", in.vserver);
			move.addNewChild("volume", name(v));
			move.addNewChild("destination-aggregate", aggr);
			move.addNewChild("state", "replicating");
			table("volume-move").rows.add(move);
		});
		iter("volume-move-get-iter", "volume-move");
		Handler moves = handlers.get("volume-move-get-iter");
		handlers.put("volume-move-get-iter", c -> {
			for (NaElement move : table("volume-move").rows) {
				if (!"done".equals(move.getChildContent("state"))) {
					NaElement v = volume(new Call(c.in, move.getChildContent("vserver")), move.getChildContent("volume"));
					put(v, "volume-id-attributes/containing-aggregate-name", move.getChildContent("destination-aggregate"));
					put(v, "volume-id-attributes/containing-aggregate-uuid", get(aggregate(move.getChildContent("destination-aggregate")), "aggregate-uuid"));
					put(move, "state", "done");
				}
			}
			moves.handle(c);
		});
		handlers.put("aggr-rename", c -> {
			NaElement a = aggregate(c.need("aggregate"));
			String name = c.need("new-aggregate-name");
			if (a == null || aggregate(name) != null || !name.matches("[A-Za-z_][A-Za-z0-9_]{0,254}")) {
				throw new Failure(13115, "Aggregate " + c.arg("aggregate") + " can't be renamed to " + name);
			}
			for (NaElement v : table("volume").rows) {
				if (c.arg("aggregate").equals(get(v, "volume-id-attributes/containing-aggregate-name"))) {
					put(v, "volume-id-attributes/containing-aggregate-name", name);
				}
			}
			for (NaElement vs : table("vserver").rows) {
				if (c.arg("aggregate").equals(vs.getChildContent("root-volume-aggregate"))) {
					put(vs, "root-volume-aggregate", name);
				}
			}
			for (String key : seed.stringPropertyNames()) {
				if (key.equals("aggregates") || key.matches("vserver\\.[^.]+\\.(aggregates|root-aggregate)")) {
					seed.setProperty(key, seed.getProperty(key).replaceAll("\\b" + c.arg("aggregate") + "\\b", name));
				}
			}
			put(a, "aggregate-name", name);
		});

		handlers.put("sis-get", c -> {
			NaElement v = volume(c, volumeOfPath(c.need("path")));
			NaElement info = new NaElement("sis-status-info");
			boolean on = Boolean.parseBoolean(get(v, "volume-sis-attributes/is-sis-volume"));
			info.addNewChild("path", "/vol/" + name(v));
			info.addNewChild("state", on ? "enabled" : "disabled");
			info.addNewChild("status", sisActive(v) ? "active" : "idle");
			info.addNewChild("type", "regular");
			info.addNewChild("policy", on ? "default" : "-");
			info.addNewChild("schedule", on ? "sun-sat@0" : "-");
			info.addNewChild("last-op-begin-timestamp", value(get(v, "volume-sis-attributes/last-op-begin"), "0"));
			info.addNewChild("last-op-end-timestamp", value(get(v, "volume-sis-attributes/last-op-end"), "0"));
			c.out.addChildElem(wrap("attributes", info));
		});
		handlers.put("sis-enable", c -> put(volume(c, volumeOfPath(c.need("path"))), "volume-sis-attributes/is-sis-volume", "true"));
		handlers.put("sis-disable", c -> put(volume(c, volumeOfPath(c.need("path"))), "volume-sis-attributes/is-sis-volume", "false"));
		// The schedule and policy arguments are ignored, and only the volume's existence is
		// checked, while a controller stores them; sis-get then still reports the fixed policy and
		// schedule.
		handlers.put("sis-set-config", c -> volume(c, volumeOfPath(c.need("path"))));
		handlers.put("sis-stop", c -> {
			NaElement v = volume(c, volumeOfPath(c.need("path")));
			if (!sisActive(v)) {
				throw new Failure(13001, "No deduplication operation is running on volume " + name(v));
			}
			put(v, "volume-sis-attributes/last-op-end", String.valueOf(System.currentTimeMillis() / 1000));
			remove(v, "volume-sis-attributes/run-until");
		});
		// a started run stays active until it is stopped or SIS_RUN seconds have passed
		handlers.put("sis-start", c -> {
			NaElement v = volume(c, volumeOfPath(c.need("path")));
			if (!Boolean.parseBoolean(get(v, "volume-sis-attributes/is-sis-volume"))) {
				throw new Failure(13001, "Deduplication is not enabled on volume " + name(v));
			}
			if (sisActive(v)) {
				throw new Failure(13001, "A deduplication operation is already running on volume " + name(v));
			}
			long now = System.currentTimeMillis() / 1000;
			put(v, "volume-sis-attributes/last-op-begin", String.valueOf(now));
			put(v, "volume-sis-attributes/run-until", String.valueOf(now + SIS_RUN));
		});

		handlers.put("export-policy-create", c -> {
			String name = c.need("policy-name");
			if (find(c, "export-policy", "policy-name", name) != null) {
				throw new Failure(13130, "Export policy " + name + " already exists");
			}
			addExportPolicy(vserverOf(c), name);
		});
		handlers.put("export-policy-destroy", c -> {
			String name = c.need("policy-name");
			NaElement policy = find(c, "export-policy", "policy-name", name);
			if (policy == null) {
				throw new Failure(15661, "Export policy " + name + " does not exist");
			}
			for (NaElement v : visible(c, table("volume"))) {
				if (name.equals(get(v, "volume-export-attributes/policy"))) {
					throw new Failure(13115, "Export policy " + name + " is in use by volume " + name(v));
				}
			}
			table("export-policy").rows.remove(policy);
			table("export-rule").rows.removeIf(r -> name.equals(r.getChildContent("policy-name"))
					&& vserverOf(c).equals(r.getChildContent("vserver-name")));
		});
		handlers.put("export-rule-create", c -> {
			String policy = c.need("policy-name");
			if (find(c, "export-policy", "policy-name", policy) == null) {
				throw new Failure(15661, "Export policy " + policy + " does not exist");
			}
			List<NaElement> rules = rules(c, policy);
			int index = c.arg("rule-index") == null ? rules.size() + 1 : Integer.parseInt(c.arg("rule-index"));
			for (NaElement rule : rules) {
				int i = Integer.parseInt(rule.getChildContent("rule-index"));
				if (i >= index) {
					rule.getChildByName("rule-index").setContent(String.valueOf(i + 1));
				}
			}
			NaElement rule = new NaElement("export-rule-info");
			rule.addNewChild("vserver-name", vserverOf(c));
			rule.addNewChild("policy-name", policy);
			rule.addNewChild("rule-index", String.valueOf(index));
			rule.addNewChild("client-match", c.need("client-match"));
			for (String list : new String[] { "ro-rule", "rw-rule", "super-user-security", "protocol" }) {
				rule.addChildElem(c.in.getChildByName(list) != null ? copy(c.in.getChildByName(list))
						: wrap(list, new NaElement(list.equals("protocol") ? "access-protocol" : "security-flavor",
								list.equals("protocol") ? "any" : list.equals("ro-rule") ? "any" : "none")));
			}
			rule.addNewChild("anonymous-user-id", value(c.arg("anonymous-user-id"), "65534"));
			rule.addNewChild("is-allow-set-uid-enabled", value(c.arg("is-allow-set-uid-enabled"), "true"));
			rule.addNewChild("is-allow-dev-is-enabled", value(c.arg("is-allow-dev-is-enabled"), "true"));
			// These two settings are fixed and not taken from the request, whereas a controller's
			// export-rule-create accepts them as inputs.
			rule.addNewChild("export-chown-mode", "restricted");
			rule.addNewChild("export-ntfs-unix-security-ops", "fail");
			table("export-rule").rows.add(rule);
		});
		handlers.put("export-rule-destroy", c -> {
			String policy = c.need("policy-name");
			String index = c.need("rule-index");
			List<NaElement> rules = rules(c, policy);
			if (!table("export-rule").rows.removeIf(r -> rules.contains(r) && index.equals(r.getChildContent("rule-index")))) {
				throw new Failure(15661, "Rule " + index + " of export policy " + policy + " does not exist");
			}
		});
		handlers.put("nfs-exportfs-append-rules-2", this::appendExports);
		handlers.put("export-rule-set-index", c -> {
			List<NaElement> rules = rules(c, c.need("policy-name"));
			rules.sort(Comparator.comparing(r -> Integer.parseInt(r.getChildContent("rule-index"))));
			NaElement rule = rules.stream().filter(r -> r.getChildContent("rule-index").equals(c.need("rule-index"))).findFirst()
					.orElseThrow(() -> new Failure(15661, "Rule " + c.arg("rule-index") + " of export policy " + c.arg("policy-name") + " does not exist"));
			rules.remove(rule);
			rules.add(Math.max(0, Math.min(rules.size(), Integer.parseInt(c.need("new-rule-index")) - 1)), rule);
			for (int i = 0; i < rules.size(); i++) {
				put(rules.get(i), "rule-index", String.valueOf(i + 1));
			}
		});
		// the first rule, by index, of the policy of the volume at the path whose client-match takes the host
		handlers.put("nfs-exportfs-check-permission", c -> {
			String host = c.need("host");
			String list = c.need("permission").equals("read-only") ? "ro-rule" : c.arg("permission").equals("read-write") ? "rw-rule" : "super-user-security";
			List<NaElement> rules = rules(c, get(exported(c, c.need("pathname")), "volume-export-attributes/policy"));
			rules.sort(Comparator.comparing(r -> Integer.parseInt(r.getChildContent("rule-index"))));
			for (NaElement rule : rules) {
				if (Arrays.stream(rule.getChildContent("client-match").split(",")).anyMatch(m -> takes(m.trim(), host))) {
					// "never" refuses the access, and "none" as the superuser's flavor maps root to the anonymous user
					c.put("is-permissible", rule.getChildByName(list).getChildren().stream()
							.noneMatch(f -> "never".equals(f.getContent()) || list.startsWith("super") && "none".equals(f.getContent())));
					return;
				}
			}
			c.put("is-permissible", false);
		});
		handlers.put("nfs-exportfs-delete-rules", c -> {
			for (NaElement info : children(c.in.getChildByName("pathnames"))) {
				String policy = get(exported(c, info.getChildContent("name")), "volume-export-attributes/policy");
				table("export-rule").rows.removeAll(rules(c, policy));
			}
		});

		handlers.put("name-mapping-unix-user-create", c -> {
			String name = c.need("user-name");
			if (find(c, "unix-user", "user-name", name) != null) {
				throw new Failure(13130, "Unix user " + name + " already exists");
			}
			NaElement user = new NaElement("unix-user-info");
			user.addNewChild("vserver", vserverOf(c));
			user.addNewChild("user-name", name);
			user.addNewChild("user-id", String.valueOf(Integer.parseInt(c.need("user-id"))));
			user.addNewChild("group-id", String.valueOf(Integer.parseInt(c.need("group-id"))));
			table("unix-user").rows.add(user);
		});
		handlers.put("name-mapping-unix-group-create", c -> {
			String name = c.need("group-name");
			if (find(c, "unix-group", "group-name", name) != null) {
				throw new Failure(13130, "Unix group " + name + " already exists");
			}
			NaElement group = new NaElement("unix-group-info");
			group.addNewChild("vserver", vserverOf(c));
			group.addNewChild("group-name", name);
			group.addNewChild("group-id", String.valueOf(Integer.parseInt(c.need("group-id"))));
			table("unix-group").rows.add(group);
		});
		handlers.put("name-mapping-unix-group-add-user", c -> {
			String name = c.need("group-name");
			NaElement group = find(c, "unix-group", "group-name", name);
			if (group == null) {
				throw new Failure(15661, "Unix group " + name + " does not exist");
			}
			NaElement user = new NaElement("unix-group-user-info");
			user.addNewChild("user-name", c.need("user-name"));
			if (group.getChildByName("users") == null) {
				group.addChildElem(new NaElement("users"));
			}
			group.getChildByName("users").addChildElem(user);
		});

		handlers.put("file-get-file-info", c -> c.out.addChildElem(fileInfo(file(c, c.need("path")))));
		handlers.put("file-create-directory", c -> {
			Path dir = file(c, c.need("path"));
			try {
				Files.createDirectory(dir);
			} catch (FileAlreadyExistsException e) {
				throw new Failure(17, "File exists: " + c.arg("path"));
			} catch (NoSuchFileException e) {
				throw new Failure(2, "No such file or directory: " + c.arg("path"));
			}
			setPerm(dir, c.arg("perm"));
		});
		handlers.put("file-delete-directory", c -> {
			Path dir = existing(c, c.need("path"));
			if (!Files.isDirectory(dir)) {
				throw new Failure(20, "Not a directory: " + c.arg("path"));
			}
			try {
				Files.delete(dir);
			} catch (DirectoryNotEmptyException e) {
				throw new Failure(39, "Directory not empty: " + c.arg("path"));
			}
		});
		handlers.put("file-delete-file", c -> {
			Path file = existing(c, c.need("path"));
			if (Files.isDirectory(file)) {
				throw new Failure(21, "Is a directory: " + c.arg("path"));
			}
			Files.delete(file);
			reserved.remove(file);
		});
		handlers.put("file-write-file", c -> {
			Path file = file(c, c.need("path"));
			byte[] bytes = hex(value(c.arg("data"), ""));
			boolean exists = Files.exists(file);
			if (exists && "true".equals(c.arg("overwrite"))) {
				Files.write(file, new byte[0]); // emptied first; else written in place at the offset
			}
			if (!exists && "false".equals(c.arg("create"))) {
				throw new Failure(2, "No such file or directory: " + c.arg("path"));
			}
			if (!Files.isDirectory(file.getParent())) {
				throw new Failure(2, "No such file or directory: " + c.arg("path"));
			}
			NaElement v = volume(c, volumeOfPath(c.arg("path")));
			long offset = Long.parseLong(value(c.arg("offset"), "0"));
			long grows = Math.max(0, offset + bytes.length - (exists ? Files.size(file) : 0));
			if (used(v) + grows > size(v) - reserve(v)) {
				throw new Failure(28, "No space left on device");
			}
			try (RandomAccessFile out = new RandomAccessFile(file.toFile(), "rw")) {
				out.seek(offset);
				out.write(bytes);
			}
			c.put("length", bytes.length);
		});
		handlers.put("file-read-file", c -> {
			Path file = existing(c, c.need("path"));
			long offset = Long.parseLong(value(c.arg("offset"), "0"));
			int length = Integer.parseInt(c.need("length"));
			byte[] bytes;
			try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
				bytes = new byte[(int) Math.max(0, Math.min(length, in.length() - offset))];
				in.seek(offset);
				in.readFully(bytes);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				hex.append(String.format("%02x", b & 0xff));
			}
			c.put("length", bytes.length);
			c.put("data", hex);
		});
		handlers.put("file-list-directory-iter", c -> {
			Path dir = existing(c, c.need("path"));
			if (!Files.isDirectory(dir)) {
				throw new Failure(20, "Not a directory: " + c.arg("path"));
			}
			Table listing = new Table(null);
			listing.rows.add(named(fileInfo(dir), "."));
			try (Stream<Path> files = Files.list(dir)) {
				files.sorted().forEach(f -> listing.rows.add(fileInfo(f)));
			}
			page(c, listing, listing.rows);
		});
		// no blocks are shared between files here: a file's own blocks are those that aren't zero
		handlers.put("file-usage-get", c -> c.put("unique-bytes", allocated(regular(c, c.need("path")))));
		handlers.put("file-set-space-reservation-info", c -> {
			Path file = regular(c, c.need("path"));
			if (Boolean.parseBoolean(c.need("is-space-reservation-enabled"))) {
				reserved.add(file);
			} else {
				reserved.remove(file);
			}
		});
		handlers.put("file-truncate-file", c -> {
			Path file = regular(c, c.need("path"));
			long size = Long.parseLong(c.need("size"));
			NaElement v = volume(c, volumeOfPath(c.arg("path")));
			if (size < 0 || used(v) + size - Files.size(file) > size(v) - reserve(v)) {
				throw new Failure(28, "No space left on device");
			}
			try (RandomAccessFile f = new RandomAccessFile(file.toFile(), "rw")) {
				f.setLength(size);
			}
		});
		handlers.put("file-punch-holes", c -> {
			Path file = regular(c, c.need("path"));
			try (RandomAccessFile f = new RandomAccessFile(file.toFile(), "rw")) {
				for (NaElement hole : children(c.in.getChildByName("holes"))) {
					long offset = Long.parseLong(hole.getChildContent("offset"));
					long length = Long.parseLong(hole.getChildContent("length"));
					if (offset < 0 || length < 0 || offset + length > f.length()) {
						throw new Failure(13115, "Hole " + offset + "+" + length + " is not within " + c.arg("path"));
					}
					f.seek(offset);
					for (long left = length; left > 0; left -= 65536) {
						f.write(new byte[(int) Math.min(left, 65536)]);
					}
				}
			}
		});
		// the data interface on the node that owns the file's aggregate
		handlers.put("file-get-optimal-access-address", c -> {
			NaElement v = volume(c, volumeOfPath(c.need("path")));
			existing(c, c.arg("path"));
			String node = get(aggregate(get(v, "volume-id-attributes/containing-aggregate-name")), "aggr-ownership-attributes/owner-name");
			for (NaElement lif : visible(c, table("lif"))) {
				if ("data".equals(lif.getChildContent("role")) && node.equals(lif.getChildContent("current-node"))
						&& "up".equals(lif.getChildContent("operational-status"))) {
					c.put("ip-address", lif.getChildContent("address"));
					return;
				}
			}
			throw new Failure(13001, "No data interface of Vserver " + c.vserver + " is up on node " + node);
		});
		handlers.put("clone-create", c -> {
			if (!list("licenses").contains("flexclone")) {
				throw new Failure(14616, "FlexClone not licensed");
			}
			String volume = c.need("volume");
			Path[] files = sourceAndTarget(c, "/vol/" + volume + "/" + c.need("source-path"),
					c, "/vol/" + volume + "/" + c.need("destination-path"), "true".equals(c.arg("destination-exists")));
			// the clone shares no blocks here: it is a copy of the source's content
			Files.copy(files[0], files[1], StandardCopyOption.REPLACE_EXISTING);
		});
		// split-load tokens of clones: they reserve nothing here, and last their expiry-limit (60 s)
		Map<String, Long> tokens = new HashMap<String, Long>();
		handlers.put("clone-token-create", c -> {
			node(c);
			String uuid = UUID.randomUUID().toString();
			tokens.put(uuid, System.currentTimeMillis() + 1000 * Long.parseLong(value(c.arg("expiry-limit"), "60")));
			c.put("token-uuid", uuid);
		});
		handlers.put("clone-token-get", c -> {
			node(c);
			long left = tokens.getOrDefault(c.need("token-uuid"), 0L) - System.currentTimeMillis();
			if (left <= 0) {
				throw new Failure(13001, "Token expired or not found: " + c.arg("token-uuid"));
			}
			NaElement info = new NaElement("clone-token-info");
			info.addNewChild("token-uuid", c.arg("token-uuid"));
			info.addNewChild("reservation-duration-remaining", String.valueOf(left / 1000));
			c.out.addChildElem(info);
		});
		// copies and moves of files, also to other volumes and vservers ("vserver:/vol/..." paths):
		// done at their start, their job is then listed as complete
		for (String op : new String[] { "copy", "move" }) {
			tables.put("file-" + op + "-get-iter", new Table(null));
			iter("file-" + op + "-get-iter", "file-" + op + "-get-iter");
			handlers.put("file-" + op + "-start", c -> {
				List<NaElement> from = first(c.in.getChildByName("source-paths")) == null ? new ArrayList<NaElement>()
						: c.in.getChildByName("source-paths").getChildren();
				NaElement to = c.in.getChildByName("destination-paths");
				if (from.isEmpty() || to == null || to.getChildren().size() != from.size()) {
					throw new Failure(13115, "Each of source-paths needs one of destination-paths");
				}
				String job = UUID.randomUUID().toString();
				for (int i = 0; i < from.size(); i++) {
					String source = from.get(i).getContent();
					String target = to.getChildren().get(i).getContent();
					Path[] files = sourceAndTarget(sfodCall(c, source), sfodPath(source), sfodCall(c, target), sfodPath(target), false);
					if ("copy".equals(op)) {
						Files.copy(files[0], files[1]);
					} else {
						Files.move(files[0], files[1]);
					}
					NaElement info = new NaElement("file-" + op + "-info");
					info.addNewChild("job-uuid", job);
					info.addNewChild("destination-path", target);
					info.addNewChild("scanner-status", "complete");
					info.addNewChild("scanner-progress-percentage", "100");
					info.addNewChild("is-destination-ready", "true");
					table("file-" + op + "-get-iter").rows.add(info);
				}
				c.put("job-uuid", job);
			});
		}
		ProtectionHandlers.register(this);
		SanHandlers.register(this);
	}

	/** Registers a -get-iter answered from the named table. */
	private void iter(String api, String tableName) {
		handlers.put(api, c -> {
			Table t = table(tableName);
			NaElement query = first(c.in.getChildByName("query"));
			List<NaElement> hits = new ArrayList<NaElement>();
			for (NaElement row : visible(c, t)) {
				if (tableName.equals("volume")) {
					computeSpace(row);
				} else if (tableName.equals("aggr") || tableName.equals("vserver")) {
					computeAggregates(row);
				}
				if (query == null || matches(row, query)) {
					hits.add(row);
				}
			}
			page(c, t, hits);
		});
	}

	/** Answers one page of the records, cut to the request's desired-attributes. */
	void page(Call c, Table t, List<NaElement> hits) {
		NaElement desired = first(c.in.getChildByName("desired-attributes"));
		int start = c.arg("tag") == null ? 0 : Integer.parseInt(c.arg("tag"));
		int max = c.arg("max-records") == null ? 20 : Math.max(1, Integer.parseInt(c.arg("max-records")));
		int end = Math.min(hits.size(), start + max);
		if (end > start) {
			NaElement list = new NaElement("attributes-list");
			for (NaElement row : hits.subList(start, end)) {
				list.addChildElem(desired == null ? copy(row) : cut(row, desired));
			}
			c.out.addChildElem(list);
		}
		c.put("num-records", Math.max(0, end - start));
		if (end < hits.size()) {
			c.put("next-tag", end);
		}
	}

	/** Refuses a volume name that is not valid or that the request's vserver already has. */
	void checkNewVolumeName(Call c, String name) {
		if (!name.matches("[A-Za-z_][A-Za-z0-9_]{0,202}")) {
			throw new Failure(13115, "Invalid volume name " + name);
		}
		if (find(c, "volume", "volume-id-attributes/name", name) != null) {
			throw new Failure(17, "Volume " + name + " already exists in Vserver " + vserverOf(c));
		}
	}

	private void volumeCreate(Call c) throws IOException {
		String vserver = vserverOf(c);
		String name = c.need("volume");
		checkNewVolumeName(c, name);
		String aggr = c.need("containing-aggr-name");
		if (!list("vserver." + vserver + ".aggregates").contains(aggr) || aggregate(aggr) == null) {
			throw new Failure(13115, "Aggregate " + aggr + " is not assigned to Vserver " + vserver);
		}
		long size = bytes(c.need("size"));
		if (size < 20L << 20) {
			throw new Failure(13115, "Volume size is too small: the minimum is 20MB");
		}
		String guarantee = value(c.arg("space-reserve"), "volume");
		if (!Arrays.asList("none", "volume", "file").contains(guarantee)) {
			throw new Failure(13115, "Invalid space-reserve " + guarantee);
		}
		String policy = value(c.arg("export-policy"), "default");
		if (find(c, "export-policy", "policy-name", policy) == null) {
			throw new Failure(15661, "Export policy " + policy + " does not exist");
		}
		NaElement v = addVolume(vserver, name, aggr, size, guarantee, c.arg("junction-path"));
		if ("volume".equals(guarantee)) {
			try {
				checkAggrSpace(aggr, v, size);
			} catch (Failure f) {
				table("volume").rows.remove(v);
				throw f;
			}
		}
		put(v, "volume-id-attributes/type", "DP".equalsIgnoreCase(c.arg("volume-type")) ? "dp" : "rw");
		put(v, "volume-export-attributes/policy", policy);
		put(v, "volume-snapshot-attributes/snapshot-policy", value(c.arg("snapshot-policy"), "default"));
		put(v, "volume-security-attributes/style", value(c.arg("volume-security-style"), "unix"));
		put(v, "volume-security-attributes/volume-security-unix-attributes/permissions", value(c.arg("unix-permissions"), "0755"));
		put(v, "volume-security-attributes/volume-security-unix-attributes/user-id", value(c.arg("user-id"), "0"));
		put(v, "volume-security-attributes/volume-security-unix-attributes/group-id", value(c.arg("group-id"), "0"));
		Files.createDirectories(volumeDir(v));
	}

	/** Applies the request's attributes to each volume its query selects. */
	private void volumeModify(Call c) {
		NaElement query = first(c.in.getChildByName("query"));
		NaElement attributes = first(c.in.getChildByName("attributes"));
		if (query == null || attributes == null) {
			throw new Failure(13115, "volume-modify-iter needs query and attributes");
		}
		String policy = get(attributes, "volume-export-attributes/policy");
		if (policy != null && find(c, "export-policy", "policy-name", policy) == null) {
			throw new Failure(15661, "Export policy " + policy + " does not exist");
		}
		NaElement succeeded = new NaElement("success-list");
		for (NaElement v : visible(c, table("volume"))) {
			if (matches(v, query)) {
				merge(v, attributes);
				NaElement info = new NaElement("volume-modify-iter-info");
				info.addChildElem(wrap("volume-key", wrap("volume-attributes",
						wrap("volume-id-attributes", new NaElement("name", name(v))))));
				succeeded.addChildElem(info);
			}
		}
		if (succeeded.getChildren().isEmpty()) {
			throw new Failure(13040, "No volume matched the query");
		}
		c.put("num-succeeded", succeeded.getChildren().size());
		c.put("num-failed", 0);
		c.out.addChildElem(succeeded);
	}

	/** Renames a volume, its folder and the paths of its qtrees, LUNs, LUN maps and snapshots. */
	private void volumeRename(Call c) throws IOException {
		NaElement v = volume(c, c.need("volume"));
		String old = name(v);
		String name = c.need("new-volume-name");
		checkNewVolumeName(c, name);
		Path from = volumeDir(v);
		put(v, "volume-id-attributes/name", name);
		if (Files.exists(from)) {
			Files.move(from, volumeDir(v));
		}
		Path snapshots = data.toPath().resolve(".snapshots").resolve(owner(v));
		if (Files.exists(snapshots.resolve(old))) {
			Files.move(snapshots.resolve(old), snapshots.resolve(name));
		}
		NaElement vs = find(c, "vserver", "vserver-name", owner(v));
		if (old.equals(vs.getChildContent("root-volume"))) {
			put(vs, "root-volume", name);
		}
		for (String t : new String[] { "qtree", "lun-get-iter", "lun-map-get-iter", "snapshot-get-iter", "cifs-share-get-iter" }) {
			for (NaElement row : table(t).rows) {
				if (owner(v).equals(row.getChildContent("vserver"))) {
					if (old.equals(row.getChildContent("volume"))) {
						put(row, "volume", name);
					}
					if (row.getChildContent("path") != null && row.getChildContent("path").startsWith("/vol/" + old + "/")) {
						put(row, "path", "/vol/" + name + row.getChildContent("path").substring(5 + old.length()));
					}
				}
			}
		}
	}

	/** Grants the hosts of each rule, by export rules of the policy of the volume at its pathname. */
	private void appendExports(Call c) {
		NaElement rules = c.in.getChildByName("rules");
		for (NaElement info : rules == null ? new ArrayList<NaElement>() : rules.getChildren()) {
			String pathname = info.getChildContent("pathname");
			NaElement volume = null;
			for (NaElement v : visible(c, table("volume"))) {
				if (pathname != null && pathname.equals(get(v, "volume-id-attributes/junction-path"))) {
					volume = v;
				}
			}
			if (volume == null) {
				throw new Failure(13040, "No volume is mounted at " + pathname);
			}
			String policy = get(volume, "volume-export-attributes/policy");
			Map<String, String[]> hosts = new HashMap<String, String[]>(); // host -> ro, rw, superuser
			NaElement security = info.getChildByName("security-rules");
			for (NaElement sec : security == null ? new ArrayList<NaElement>() : security.getChildren()) {
				grant(hosts, sec.getChildByName("read-only"), 0);
				grant(hosts, sec.getChildByName("read-write"), 0);
				grant(hosts, sec.getChildByName("read-write"), 1);
				grant(hosts, sec.getChildByName("root"), 2);
			}
			for (Map.Entry<String, String[]> host : hosts.entrySet()) {
				NaElement rule = null;
				for (NaElement r : rules(c, policy)) {
					if (host.getKey().equals(r.getChildContent("client-match"))) {
						rule = r;
					}
				}
				if (rule == null) {
					NaElement create = new NaElement("export-rule-create");
					create.addNewChild("policy-name", policy);
					create.addNewChild("client-match", host.getKey());
					create.addChildElem(wrap("ro-rule", new NaElement("security-flavor", "never")));
					create.addChildElem(wrap("rw-rule", new NaElement("security-flavor", "never")));
					create.addChildElem(wrap("super-user-security", new NaElement("security-flavor", "none")));
					try {
						handlers.get("export-rule-create").handle(new Call(create, c.vserver));
					} catch (IOException e) {
						throw new Failure(13114, e.getMessage());
					}
					rule = rules(c, policy).get(rules(c, policy).size() - 1);
				}
				String[] flavors = host.getValue();
				String[] lists = { "ro-rule", "rw-rule", "super-user-security" };
				for (int i = 0; i < 3; i++) {
					if (flavors[i] != null) {
						rule.getChildByName(lists[i]).getChildren().clear();
						rule.getChildByName(lists[i]).addNewChild("security-flavor", flavors[i]);
					}
				}
			}
		}
	}

	/** The volume whose junction path is the longest that holds the path. */
	private NaElement exported(Call c, String path) {
		NaElement volume = null;
		for (NaElement v : visible(c, table("volume"))) {
			String junction = get(v, "volume-id-attributes/junction-path");
			if (junction != null && (path.equals(junction) || path.startsWith(junction.endsWith("/") ? junction : junction + "/"))
					&& (volume == null || junction.length() > get(volume, "volume-id-attributes/junction-path").length())) {
				volume = v;
			}
		}
		if (volume == null) {
			throw new Failure(13040, "No volume is mounted at " + path);
		}
		return volume;
	}

	/** Whether a client-match (an address, a network address/bits or a name) takes the host. */
	static boolean takes(String match, String host) {
		if (!match.contains("/")) {
			return match.equalsIgnoreCase(host);
		}
		try {
			int bits = Integer.parseInt(match.substring(match.indexOf('/') + 1));
			long mask = bits == 0 ? 0 : -1L << (32 - bits);
			return (ipv4(match.substring(0, match.indexOf('/'))) & mask) == (ipv4(host) & mask);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** A dotted IPv4 address as a number; a name is no address here. */
	private static long ipv4(String address) {
		String[] b = address.split("\\.");
		long value = 0;
		for (int i = 0; i < 4; i++) {
			int part = b.length == 4 ? Integer.parseInt(b[i]) : -1;
			if (part < 0 || part > 255) {
				throw new NumberFormatException(address);
			}
			value = value << 8 | part;
		}
		return value;
	}

	private static void grant(Map<String, String[]> hosts, NaElement list, int which) {
		for (NaElement host : list == null ? new ArrayList<NaElement>() : list.getChildren()) {
			String name = host.getChildContent("all-hosts") != null && Boolean.parseBoolean(host.getChildContent("all-hosts"))
					? "0.0.0.0/0" : host.getChildContent("name");
			hosts.computeIfAbsent(name, h -> new String[3])[which] = "sys";
		}
	}

	// ---- state ----

	private void seedState() throws IOException {
		String cluster = seed.getProperty("cluster.name");
		tables.put("vserver", new Table("vserver-name"));
		tables.put("aggr", new Table(null));
		tables.put("disk", new Table(null));
		tables.put("node", new Table(null));
		tables.put("node-info", new Table(null));
		tables.put("volume", new Table("volume-id-attributes/owning-vserver-name"));
		tables.put("qtree", new Table("vserver"));
		tables.put("lif", new Table("vserver"));
		tables.put("export-policy", new Table("vserver"));
		tables.put("export-rule", new Table("vserver-name"));
		tables.put("unix-user", new Table("vserver"));
		tables.put("unix-group", new Table("vserver"));
		tables.put("volume-move", new Table("vserver"));

		addVserver(cluster, "admin", seed.getProperty("cluster.uuid"));
		addLif(cluster, "cluster_mgmt", seed.getProperty("cluster.address"), "255.0.0.0", "cluster-mgmt");
		String firstNode = list("nodes").get(0);
		for (String node : list("nodes")) {
			addVserver(node, "node", seed.getProperty("node." + node + ".uuid"));
			NaElement details = new NaElement("node-details-info");
			details.addNewChild("node", node);
			details.addNewChild("node-uuid", seed.getProperty("node." + node + ".uuid"));
			details.addNewChild("node-model", seed.getProperty("node." + node + ".model"));
			details.addNewChild("node-serial-number", seed.getProperty("node." + node + ".serial"));
			details.addNewChild("is-node-healthy", "true");
			details.addNewChild("is-all-flash-optimized", "false");
			// The uptime is a fixed day here, where a controller reports the time since the node
			// booted.
			details.addNewChild("node-uptime", "86400");
			details.addNewChild("maximum-volume-size", seed.getProperty("node." + node + ".max-volume-size"));
			table("node").rows.add(details);
			NaElement info = new NaElement("system-info");
			info.addNewChild("system-name", node);
			info.addNewChild("system-id", seed.getProperty("node." + node + ".serial"));
			info.addNewChild("system-model", seed.getProperty("node." + node + ".model"));
			info.addNewChild("system-serial-number", seed.getProperty("node." + node + ".serial"));
			table("node-info").rows.add(info);
		}
		for (String aggr : list("aggregates")) {
			long size = Long.parseLong(seed.getProperty("aggr." + aggr + ".size"));
			NaElement a = new NaElement("aggr-attributes");
			a.addNewChild("aggregate-name", aggr);
			a.addNewChild("aggregate-uuid", UUID.nameUUIDFromBytes(aggr.getBytes(StandardCharsets.UTF_8)).toString());
			a.addNewChild("striping-type", "unstriped");
			put(a, "aggr-ownership-attributes/cluster", cluster);
			put(a, "aggr-ownership-attributes/home-name", firstNode);
			put(a, "aggr-ownership-attributes/owner-name", firstNode);
			put(a, "aggr-raid-attributes/state", "online");
			// Each aggregate is given one disk here, the seeded "d1" of the same size, where a
			// controller's aggregate reports its real count of disks.
			put(a, "aggr-raid-attributes/disk-count", "1");
			put(a, "aggr-raid-attributes/is-hybrid", "false");
			put(a, "aggr-raid-attributes/is-hybrid-enabled", "false");
			put(a, "aggr-raid-attributes/is-root-aggregate", "false");
			put(a, "aggr-fs-attributes/block-type", "64_bit");
			put(a, "aggr-space-attributes/size-total", String.valueOf(size));
			table("aggr").rows.add(a);
			NaElement disk = new NaElement("storage-disk-info");
			disk.addNewChild("disk-name", firstNode + ":" + aggr + ".d1");
			put(disk, "disk-ownership-info/home-node-name", firstNode);
			put(disk, "disk-raid-info/position", "data");
			put(disk, "disk-raid-info/physical-blocks", String.valueOf(size / 4096));
			table("disk").rows.add(disk);
		}
		for (String vserver : list("vservers")) {
			String prefix = "vserver." + vserver + ".";
			NaElement vs = addVserver(vserver, "data", seed.getProperty(prefix + "uuid"));
			put(vs, "nfs", String.valueOf(Boolean.parseBoolean(seed.getProperty(prefix + "nfs"))));
			for (String lif : list(prefix + "interfaces")) {
				String[] nameAndAddress = lif.split(":");
				addLif(vserver, nameAndAddress[0], nameAndAddress[1], seed.getProperty(prefix + "netmask"), "data");
			}
			addExportPolicy(vserver, "default");
			String root = vserver + "_root";
			put(vs, "root-volume", root);
			put(vs, "root-volume-aggregate", seed.getProperty(prefix + "root-aggregate"));
			NaElement rootVolume = addVolume(vserver, root, seed.getProperty(prefix + "root-aggregate"), 1L << 30, "volume", "/");
			put(rootVolume, "volume-state-attributes/is-vserver-root", "true");
			Files.createDirectories(volumeDir(rootVolume));
			for (String volume : list(prefix + "volumes")) {
				String[] f = volume.split(":"); // name:aggregate:size:junction
				Files.createDirectories(volumeDir(addVolume(vserver, f[0], f[1], bytes(f[2]), "none", f[3])));
			}
		}
		for (String key : seed.stringPropertyNames()) {
			Path file = data.toPath().resolve(key.substring(key.indexOf('.') + 1));
			if (key.startsWith("file.") && !Files.exists(file)) {
				Files.createDirectories(file.getParent());
				Files.write(file, seed.getProperty(key).getBytes(StandardCharsets.UTF_8));
			}
		}
		ProtectionHandlers.siteStates(this);
	}

	NaElement addVserver(String name, String type, String uuid) {
		NaElement vs = new NaElement("vserver-info");
		vs.addNewChild("vserver-name", name);
		vs.addNewChild("vserver-type", type);
		vs.addNewChild("uuid", uuid);
		vs.addNewChild("state", "running");
		vs.addNewChild("operational-state", "running");
		vs.addNewChild("vserver-subtype", seed.getProperty("vserver." + name + ".subtype", "default"));
		vs.addNewChild("snapshot-policy", "default");
		vs.addNewChild("is-repository-vserver", "false");
		if ("data".equals(type)) {
			vs.addChildElem(wrap("allowed-protocols", new NaElement("protocol", "nfs")));
		}
		table("vserver").rows.add(vs);
		return vs;
	}

	private void addLif(String vserver, String name, String address, String netmask, String role) {
		String node = list("nodes").get(0);
		NaElement lif = new NaElement("net-interface-info");
		lif.addNewChild("vserver", vserver);
		lif.addNewChild("interface-name", name);
		lif.addNewChild("address", address);
		lif.addNewChild("netmask", netmask);
		lif.addNewChild("address-family", "ipv4");
		lif.addNewChild("role", role);
		lif.addNewChild("firewall-policy", "data".equals(role) ? "data" : "mgmt");
		lif.addNewChild("home-node", node);
		lif.addNewChild("current-node", node);
		lif.addNewChild("home-port", "e0c");
		lif.addNewChild("current-port", "e0c");
		lif.addNewChild("is-home", "true");
		lif.addNewChild("operational-status", "up");
		lif.addNewChild("administrative-status", "up");
		lif.addNewChild("lif-uuid", UUID.nameUUIDFromBytes((vserver + name).getBytes(StandardCharsets.UTF_8)).toString());
		lif.addChildElem(wrap("data-protocols", new NaElement("data-protocol", "data".equals(role) ? "nfs" : "none")));
		table("lif").rows.add(lif);
	}

	void addExportPolicy(String vserver, String name) {
		NaElement policy = new NaElement("export-policy-info");
		policy.addNewChild("vserver", vserver);
		policy.addNewChild("policy-name", name);
		policy.addNewChild("policy-id", String.valueOf(nextId++));
		table("export-policy").rows.add(policy);
	}

	NaElement addVolume(String vserver, String name, String aggr, long size, String guarantee, String junction) {
		NaElement v = new NaElement("volume-attributes");
		put(v, "volume-id-attributes/name", name);
		put(v, "volume-id-attributes/owning-vserver-name", vserver);
		put(v, "volume-id-attributes/instance-uuid", UUID.randomUUID().toString());
		put(v, "volume-id-attributes/containing-aggregate-name", aggr);
		put(v, "volume-id-attributes/containing-aggregate-uuid", get(aggregate(aggr), "aggregate-uuid"));
		if (junction != null) {
			put(v, "volume-id-attributes/junction-path", junction);
		}
		put(v, "volume-id-attributes/type", "rw");
		put(v, "volume-id-attributes/style-extended", "flexvol");
		put(v, "volume-state-attributes/state", "online");
		put(v, "volume-state-attributes/is-inconsistent", "false");
		put(v, "volume-state-attributes/is-vserver-root", "false");
		put(v, "volume-state-attributes/is-node-root", "false");
		put(v, "volume-state-attributes/is-cluster-volume", "true");
		put(v, "volume-space-attributes/size", String.valueOf(size));
		put(v, "volume-space-attributes/percentage-snapshot-reserve", "5");
		put(v, "volume-space-attributes/space-guarantee", guarantee);
		put(v, "volume-space-attributes/is-space-guarantee-enabled", "true");
		put(v, "volume-space-attributes/percentage-fractional-reserve", "volume".equals(guarantee) ? "100" : "0");
		put(v, "volume-autosize-attributes/is-enabled", "false");
		put(v, "volume-autosize-attributes/mode", "off");
		put(v, "volume-autosize-attributes/increment-size", String.valueOf(size / 20 >> 10));
		put(v, "volume-autosize-attributes/maximum-size", String.valueOf(size * 6 / 5 >> 10));
		put(v, "volume-sis-attributes/is-sis-volume", "false");
		put(v, "volume-performance-attributes/is-atime-update-enabled", "true");
		put(v, "volume-language-attributes/is-convert-ucode-enabled", "true");
		put(v, "volume-language-attributes/is-create-ucode-enabled", "true");
		put(v, "volume-mirror-attributes/is-data-protection-mirror", "false");
		put(v, "volume-mirror-attributes/is-load-sharing-mirror", "false");
		put(v, "volume-clone-attributes/clone-child-count", "0");
		put(v, "volume-snapshot-autodelete-attributes/is-autodelete-enabled", "false");
		put(v, "volume-snapshot-attributes/snapdir-access-enabled", "true");
		put(v, "volume-snapshot-attributes/snapshot-policy", "default");
		put(v, "volume-export-attributes/policy", "default");
		put(v, "volume-security-attributes/style", "unix");
		put(v, "volume-security-attributes/volume-security-unix-attributes/permissions", "0755");
		put(v, "volume-security-attributes/volume-security-unix-attributes/user-id", "0");
		put(v, "volume-security-attributes/volume-security-unix-attributes/group-id", "0");
		table("volume").rows.add(v);
		NaElement qtree = new NaElement("qtree-info");
		qtree.addNewChild("vserver", vserver);
		qtree.addNewChild("volume", name);
		qtree.addNewChild("qtree", "");
		qtree.addNewChild("id", "0");
		qtree.addNewChild("security-style", "unix");
		qtree.addNewChild("status", "normal");
		qtree.addNewChild("oplocks", "enabled");
		// A volume's qtree gets the policy "default" here and keeps it, even when the volume is
		// created with or later given another export policy.
		qtree.addNewChild("export-policy", "default");
		table("qtree").rows.add(qtree);
		return v;
	}

	/** Fills a volume's space and inode attributes from its size, reserve and files. */
	private void computeSpace(NaElement v) throws IOException {
		if (!"online".equals(get(v, "volume-state-attributes/state"))) {
			return;
		}
		long size = size(v);
		long reserve = reserve(v);
		long total = size - reserve;
		long used = used(v);
		put(v, "volume-space-attributes/snapshot-reserve-size", String.valueOf(reserve));
		put(v, "volume-space-attributes/size-total", String.valueOf(total));
		put(v, "volume-space-attributes/size-used", String.valueOf(used));
		put(v, "volume-space-attributes/size-available", String.valueOf(Math.max(0, total - used)));
		put(v, "volume-space-attributes/percentage-size-used", String.valueOf(total <= 0 ? 0 : used * 100 / total));
		// Snapshot space in use is fixed at zero here, since nothing is counted against the
		// reserve; a controller reports what its snapshots take.
		put(v, "volume-space-attributes/percentage-snapshot-reserve-used", "0");
		try (Stream<Path> files = Files.walk(volumeDir(v))) {
			put(v, "volume-inode-attributes/files-used", String.valueOf(files.count()));
		}
		put(v, "volume-inode-attributes/files-total", String.valueOf(Math.max(1, size / 32768)));
	}

	/** Fills an aggregate's space from its volumes, or a data vserver's list of its aggregates. */
	private void computeAggregates(NaElement row) {
		if ("vserver-info".equals(row.getName())) {
			if (!"data".equals(row.getChildContent("vserver-type"))) {
				return;
			}
			NaElement list = new NaElement("vserver-aggr-info-list");
			for (String aggr : list("vserver." + row.getChildContent("vserver-name") + ".aggregates")) {
				computeAggregates(aggregate(aggr));
				NaElement info = new NaElement("vserver-aggr-info");
				info.addNewChild("aggr-name", aggr);
				info.addNewChild("aggr-availsize", get(aggregate(aggr), "aggr-space-attributes/size-available"));
				list.addChildElem(info);
			}
			remove(row, "vserver-aggr-info-list");
			row.addChildElem(list);
			return;
		}
		long total = Long.parseLong(get(row, "aggr-space-attributes/size-total"));
		long used = aggrUsed(row.getChildContent("aggregate-name"));
		put(row, "aggr-space-attributes/size-used", String.valueOf(used));
		put(row, "aggr-space-attributes/size-available", String.valueOf(Math.max(0, total - used)));
		put(row, "aggr-space-attributes/percent-used-capacity", String.valueOf(used * 100 / total));
	}

	/** Space taken in an aggregate: a volume's whole size when guaranteed, else its files. */
	private long aggrUsed(String aggr) {
		long used = 0;
		for (NaElement v : table("volume").rows) {
			if (aggr.equals(get(v, "volume-id-attributes/containing-aggregate-name"))) {
				try {
					used += "volume".equals(get(v, "volume-space-attributes/space-guarantee")) ? size(v) : used(v);
				} catch (IOException e) {
					throw new Failure(13114, e.getMessage());
				}
			}
		}
		return used;
	}

	private void checkAggrSpace(String aggr, NaElement volume, long newSize) throws IOException {
		if (!"volume".equals(get(volume, "volume-space-attributes/space-guarantee"))) {
			return;
		}
		long others = aggrUsed(aggr) - size(volume);
		long total = Long.parseLong(get(aggregate(aggr), "aggr-space-attributes/size-total"));
		if (others + newSize > total) {
			throw new Failure(13100, "Insufficient space in aggregate " + aggr);
		}
	}

	private void setState(Call c, String name, String state) {
		NaElement v = volume(c, name);
		if (state.equals(get(v, "volume-state-attributes/state"))) {
			throw new Failure("offline".equals(state) ? 13042 : 13115, "Volume " + name + " is already " + state);
		}
		if ("offline".equals(state)) {
			if (Boolean.parseBoolean(get(v, "volume-state-attributes/is-vserver-root")) && visible(c, table("volume")).size() > 1) {
				throw new Failure(13115, "The root volume of a Vserver can't be taken offline while it has other volumes");
			}
			remove(v, "volume-id-attributes/junction-path");
		}
		put(v, "volume-state-attributes/state", state);
	}

	/** Whether a dedup run of the volume is going on; one whose time has passed is ended then. */
	private static boolean sisActive(NaElement v) {
		String until = get(v, "volume-sis-attributes/run-until");
		if (until != null && System.currentTimeMillis() / 1000 >= Long.parseLong(until)) {
			put(v, "volume-sis-attributes/last-op-end", until);
			remove(v, "volume-sis-attributes/run-until");
		}
		return get(v, "volume-sis-attributes/run-until") != null;
	}

	private void setNfs(Call c, boolean on) {
		put(find(c, "vserver", "vserver-name", vserverOf(c)), "nfs", String.valueOf(on));
	}

	private boolean nfsOn(Call c) {
		NaElement vs = c.vserver == null ? null : find(c, "vserver", "vserver-name", c.vserver);
		return vs != null && Boolean.parseBoolean(vs.getChildContent("nfs"));
	}

	private String node(Call c) {
		String node = c.need("node");
		if (!list("nodes").contains(node)) {
			throw new Failure(15661, "Node " + node + " does not exist");
		}
		return node;
	}

	private Table table(String name) {
		return tables.get(name);
	}

	/** The rows a request may see: a tunnelled request only those of its data vserver. */
	List<NaElement> visible(Call c, Table t) {
		List<NaElement> rows = new ArrayList<NaElement>();
		for (NaElement row : t.rows) {
			if (c.vserver == null || t.owner == null || c.vserver.equals(get(row, t.owner))) {
				rows.add(row);
			}
		}
		return rows;
	}

	NaElement find(Call c, String table, String path, String value) {
		for (NaElement row : visible(c, table(table))) {
			if (value.equals(get(row, path))) {
				return row;
			}
		}
		return null;
	}

	private List<NaElement> rules(Call c, String policy) {
		List<NaElement> rules = new ArrayList<NaElement>();
		for (NaElement rule : visible(c, table("export-rule"))) {
			if (policy.equals(rule.getChildContent("policy-name"))) {
				rules.add(rule);
			}
		}
		return rules;
	}

	/** The data vserver a request acts in: the one it is tunnelled to. */
	String vserverOf(Call c) {
		if (c.vserver == null) {
			throw new Failure(13001, c.in.getName() + " must be sent to a data Vserver");
		}
		return c.vserver;
	}

	NaElement volume(Call c, String name) {
		NaElement v = find(c, "volume", "volume-id-attributes/name", name);
		if (v == null && c.vserver != null && c.vserver.equals(seed.getProperty("filer"))) {
			v = find(new Call(c.in, null), "volume", "volume-id-attributes/name", name); // the filer also reaches its vfilers' volumes by name
		}
		if (v == null) {
			throw new Failure(13040, "Volume " + name + " not found");
		}
		return v;
	}

	private NaElement aggregate(String name) {
		for (NaElement a : table("aggr").rows) {
			if (a.getChildContent("aggregate-name").equals(name)) {
				return a;
			}
		}
		return null;
	}

	private static String name(NaElement volume) {
		return get(volume, "volume-id-attributes/name");
	}

	private static String owner(NaElement volume) {
		return get(volume, "volume-id-attributes/owning-vserver-name");
	}

	private static long size(NaElement volume) {
		return Long.parseLong(get(volume, "volume-space-attributes/size"));
	}

	private static long reserve(NaElement volume) {
		return size(volume) * Integer.parseInt(get(volume, "volume-space-attributes/percentage-snapshot-reserve")) / 100;
	}

	private long used(NaElement volume) throws IOException {
		Path dir = volumeDir(volume);
		if (!Files.isDirectory(dir)) {
			return 0;
		}
		try (Stream<Path> files = Files.walk(dir)) {
			return files.filter(Files::isRegularFile).mapToLong(f -> f.toFile().length()).sum();
		}
	}

	Path volumeDir(NaElement volume) {
		return data.toPath().resolve(owner(volume)).resolve(name(volume));
	}

	private static String volumeOfPath(String path) {
		if (!path.startsWith("/vol/") || path.length() == 5) {
			throw new Failure(13115, "Invalid path " + path);
		}
		String rest = path.substring(5);
		return rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
	}

	/** The real file of a /vol/<volume>/... path, in an online volume. */
	Path file(Call c, String path) {
		NaElement v = volume(c, volumeOfPath(path));
		if (!"online".equals(get(v, "volume-state-attributes/state"))) {
			throw new Failure(13042, "Volume " + name(v) + " is offline");
		}
		Path root = volumeDir(v);
		String rest = path.substring(5 + name(v).length());
		Path file = root.resolve(rest.replaceFirst("^/+", "")).normalize();
		if (!file.startsWith(root)) {
			throw new Failure(13115, "Invalid path " + path);
		}
		return file;
	}

	Path existing(Call c, String path) {
		Path file = file(c, path);
		if (!Files.exists(file)) {
			throw new Failure(2, "No such file or directory: " + path);
		}
		return file;
	}

	/** An existing file that is not a directory. */
	private Path regular(Call c, String path) {
		Path file = existing(c, path);
		if (Files.isDirectory(file)) {
			throw new Failure(21, "Is a directory: " + path);
		}
		return file;
	}

	/** Bytes of the file's 4 KB blocks that hold anything but zeros. */
	static long allocated(Path file) throws IOException {
		long blocks = 0;
		try (InputStream in = new BufferedInputStream(Files.newInputStream(file), 1 << 16)) {
			byte[] block = new byte[4096];
			for (int n = in.readNBytes(block, 0, block.length); n > 0; n = in.readNBytes(block, 0, block.length)) {
				for (int i = 0; i < n; i++) {
					if (block[i] != 0) {
						blocks++;
						break;
					}
				}
			}
		}
		return blocks * 4096;
	}

	/** The files of a copy, move or clone: an existing file, and one to make in an existing folder. */
	Path[] sourceAndTarget(Call c, String source, Call targetCall, String target, boolean replace) {
		Path from = regular(c, source);
		Path to = file(targetCall, target);
		if (Files.exists(to) && !replace) {
			throw new Failure(17, "File exists: " + target);
		}
		if (!Files.isDirectory(to.getParent())) {
			throw new Failure(2, "No such file or directory: " + target);
		}
		return new Path[] { from, to };
	}

	/** The request a path of a copy or move acts in: that of its "vserver:" prefix, if it has one. */
	private static Call sfodCall(Call c, String path) {
		int colon = path.indexOf(':');
		return colon < 0 ? c : new Call(c.in, path.substring(0, colon));
	}

	private static String sfodPath(String path) {
		return path.substring(path.indexOf(':') + 1);
	}

	/** A file's record; bytes-used is its whole size when space is reserved for it, else its blocks. */
	private NaElement fileInfo(Path file) {
		try {
			BasicFileAttributes attrs = Files.readAttributes(file, BasicFileAttributes.class);
			NaElement info = new NaElement("file-info");
			info.addNewChild("name", file.getFileName().toString());
			info.addNewChild("file-type", attrs.isDirectory() ? "directory" : "file");
			info.addNewChild("file-size", String.valueOf(attrs.size()));
			info.addNewChild("bytes-used", String.valueOf(attrs.isDirectory() || reserved.contains(file) ? (attrs.size() + 4095) / 4096 * 4096 : allocated(file)));
			info.addNewChild("creation-timestamp", String.valueOf(attrs.creationTime().toMillis() / 1000));
			info.addNewChild("modified-timestamp", String.valueOf(attrs.lastModifiedTime().toMillis() / 1000));
			// The change time is given as the modification time here, where a controller reports
			// the file's own inode change time.
			info.addNewChild("changed-timestamp", String.valueOf(attrs.lastModifiedTime().toMillis() / 1000));
			info.addNewChild("accessed-timestamp", String.valueOf(attrs.lastAccessTime().toMillis() / 1000));
			// The link count, owner and group are fixed here for every file, whereas a controller
			// reports each file's own values; only the permissions come from the real file.
			info.addNewChild("hard-links-count", "1");
			info.addNewChild("owner-id", "0");
			info.addNewChild("group-id", "0");
			info.addNewChild("acl-type", "no_acl");
			int perm = 0;
			try {
				for (PosixFilePermission p : Files.getPosixFilePermissions(file)) {
					perm |= 1 << (8 - p.ordinal());
				}
			} catch (UnsupportedOperationException e) {
				// On a file system without POSIX permissions, the permissions become these
				// defaults rather than the file's own.
				perm = attrs.isDirectory() ? 0755 : 0644;
			}
			info.addNewChild("perm", Integer.toOctalString(perm));
			return info;
		} catch (IOException e) {
			throw new Failure(2, "No such file or directory: " + file.getFileName());
		}
	}

	private static void setPerm(Path file, String perm) throws IOException {
		if (perm == null || !perm.matches("0?[0-7]{3}")) {
			return;
		}
		int bits = Integer.parseInt(perm, 8);
		Set<PosixFilePermission> set = java.util.EnumSet.noneOf(PosixFilePermission.class);
		for (PosixFilePermission p : PosixFilePermission.values()) {
			if ((bits & (1 << (8 - p.ordinal()))) != 0) {
				set.add(p);
			}
		}
		try {
			Files.setPosixFilePermissions(file, set);
		} catch (UnsupportedOperationException e) {
			// a file system without unix permissions keeps its own
		}
	}

	private static void delete(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				for (Path f : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
					Files.delete(f);
				}
			}
		}
	}

	// ---- elements ----

	List<String> list(String key) {
		String value = seed.getProperty(key, "").trim();
		return value.isEmpty() ? new ArrayList<String>() : Arrays.asList(value.split("\\s*,\\s*"));
	}

	static String value(String value, String otherwise) {
		return value == null || value.isEmpty() ? otherwise : value;
	}

	/** A size such as "512m", "2g" or "1048576" in bytes. */
	static long bytes(String size) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)([kKmMgGtT]?)[bB]?").matcher(size.trim());
		if (!m.matches()) {
			throw new Failure(13115, "Invalid size " + size);
		}
		int shift = "kmgt".indexOf(m.group(2).toLowerCase()) + 1;
		return Long.parseLong(m.group(1)) << (10 * (m.group(2).isEmpty() ? 0 : shift));
	}

	private static byte[] hex(String hex) {
		if (hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) {
			throw new Failure(13115, "Invalid data: not hexadecimal");
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	static NaElement wrap(String name, NaElement child) {
		NaElement e = new NaElement(name);
		e.addChildElem(child);
		return e;
	}

	private static NaElement named(NaElement info, String name) {
		info.getChildByName("name").setContent(name);
		return info;
	}

	/** The children of an element that may be missing. */
	static List<NaElement> children(NaElement e) {
		return e == null ? new ArrayList<NaElement>() : e.getChildren();
	}

	/** Answers the request of that name, with these name, value arguments, in the call's vserver. */
	NaElement run(Call c, String api, String... args) throws IOException {
		NaElement in = new NaElement(api);
		for (int i = 0; i < args.length; i += 2) {
			in.addNewChild(args[i], args[i + 1]);
		}
		Call inner = new Call(in, c.vserver);
		handlers.get(api).handle(inner);
		return inner.out;
	}

	static NaElement first(NaElement e) {
		return e == null || e.getChildren().isEmpty() ? null : e.getChildren().get(0);
	}

	/** The content at a path of child names such as "a/b/c", or null. */
	static String get(NaElement e, String path) {
		for (String name : path.split("/")) {
			e = e == null ? null : e.getChildByName(name);
		}
		return e == null ? null : e.getContent();
	}

	/** Sets the content at a path of child names, making the missing elements. */
	static void put(NaElement e, String path, String value) {
		for (String name : path.split("/")) {
			NaElement child = e.getChildByName(name);
			if (child == null) {
				child = new NaElement(name);
				e.addChildElem(child);
			}
			e = child;
		}
		e.setContent(value);
	}

	static void remove(NaElement e, String path) {
		int slash = path.lastIndexOf('/');
		NaElement parent = e;
		for (String name : slash < 0 ? new String[0] : path.substring(0, slash).split("/")) {
			parent = parent == null ? null : parent.getChildByName(name);
		}
		if (parent != null) {
			parent.getChildren().remove(parent.getChildByName(path.substring(slash + 1)));
		}
	}

	static NaElement copy(NaElement e) {
		NaElement copy = new NaElement(e.getName(), e.getContent());
		for (NaElement child : e.getChildren()) {
			copy.addChildElem(copy(child));
		}
		return copy;
	}

	/** A copy of the record with only the children the template names (all below an empty one). */
	static NaElement cut(NaElement e, NaElement template) {
		if (!template.hasChildren()) {
			return copy(e);
		}
		NaElement cut = new NaElement(e.getName(), e.getContent());
		for (NaElement child : e.getChildren()) {
			NaElement wanted = template.getChildByName(child.getName());
			if (wanted != null) {
				cut.addChildElem(cut(child, wanted));
			}
		}
		return cut;
	}

	/** Whether the record has each value the query names; "a|b" is either, "*" any text, "!" not. */
	static boolean matches(NaElement e, NaElement query) {
		for (NaElement q : query.getChildren()) {
			NaElement child = e.getChildByName(q.getName());
			if (q.hasChildren()) {
				if (child == null || !matches(child, q)) {
					return false;
				}
			} else if (!q.getContent().isEmpty()) {
				String actual = child == null ? "" : child.getContent();
				boolean any = false;
				for (String alternative : q.getContent().split("\\|")) {
					boolean not = alternative.startsWith("!");
					String glob = java.util.regex.Pattern.quote(not ? alternative.substring(1) : alternative).replace("*", "\\E.*\\Q");
					any |= actual.matches(glob) != not;
				}
				if (!any) {
					return false;
				}
			}
		}
		return true;
	}

	/** Writes each value of the template into the record, keeping what the template doesn't name. */
	static void merge(NaElement e, NaElement template) {
		for (NaElement t : template.getChildren()) {
			if (t.hasChildren()) {
				if (e.getChildByName(t.getName()) == null) {
					e.addChildElem(new NaElement(t.getName()));
				}
				merge(e.getChildByName(t.getName()), t);
			} else {
				put(e, t.getName(), t.getContent());
			}
		}
	}
}
