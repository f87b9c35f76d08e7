/*
 * Stand-in for the NDMP server of a storage controller (a device that can't be had here), used by
 * 002_ndmpcopy: the ndmpcopy tool (NdmpCopyAdmin), NDMPCopy.copy and their tests. It is not that
 * server: it speaks only the part of NDMP (v4, or v3 after CONNECT_OPEN 3) that the tool sends, on
 * TCP (port 10000 by default, loopback), and serves both roles of a copy so that real files move:
 * - each connection gets NOTIFY_CONNECTED first; CONNECT_OPEN is accepted, not required;
 * - CONFIG_GET_AUTH_ATTR (64-byte challenge) and CONNECT_CLIENT_AUTH (text or md5) check the user
 *   and password given at its start; CONFIG_GET_HOST_INFO answers as the tool requires;
 * - DATA_LISTEN (destination) and DATA_CONNECT (source) open the data connection between sides;
 * - DATA_START_BACKUP streams the tree (or file) under FILESYSTEM to the peer as entries of
 *   (relative path, length or -1 for a directory, bytes) ended by an empty path; it honours LEVEL
 *   (files changed since the last dump of a lower level under the same DMP_NAME, recorded when
 *   UPDATE=Y), EXCLUDE_PATH (paths under the dumped tree) and EXCLUDE (a file name glob);
 * - DATA_START_RECOVER writes that stream under the first name's destination path, creating it,
 *   and leaves a restore_symboltable file there;
 * - each side then sends a LOG_MESSAGE and NOTIFY_DATA_HALTED: reason 1 when done, 2 when
 *   aborted (DATA_ABORT), 3 on failure; CONNECT_CLOSE ends the connection.
 * Every host path is taken under the root folder given at its start.
 * Start: java -cp stubs/target/stubs-1.0-SNAPSHOT.jar stubs.ndmp.NdmpServerStandIn ROOT USER PASSWORD
 *        [PORT [BIND_ADDRESS]]   (port 10000 and 127.0.0.1 by default)
 */
package stubs.ndmp;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class NdmpServerStandIn implements Closeable {
    private final Path root;
    private final String user, password;
    private final ServerSocket listener;
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    /** Start time of the last dump per DMP_NAME and level. */
    private final Map<String, Long> dumpDates = new ConcurrentHashMap<>();

    public NdmpServerStandIn(Path root, String user, String password, String bindAddress, int port) throws IOException {
        this.root = root;
        this.user = user;
        this.password = password;
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getByName(bindAddress), port));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: NdmpServerStandIn ROOT USER PASSWORD [PORT [BIND_ADDRESS]]");
            System.exit(2);
        }
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 10000;
        String bind = args.length > 4 ? args[4] : "127.0.0.1";
        new NdmpServerStandIn(Paths.get(args[0]), args[1], args[2], bind, port).start();
        System.out.println("NDMP stand-in serving " + args[0] + " on " + bind + ":" + port);
    }

    public NdmpServerStandIn start() {
        new Thread(() -> {
            try {
                while (true) new Session(track(listener.accept())).start();
            } catch (IOException closed) {
            }
        }, "ndmp-stand-in").start();
        return this;
    }

    public void close() throws IOException {
        listener.close();
        for (Closeable c : open) quietly(c);
    }

    private <T extends Closeable> T track(T c) {
        open.add(c);
        return c;
    }

    private void quietly(Closeable c) {
        if (c == null) return;
        open.remove(c);
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    private Path under(String path) {
        return root.resolve(path.replaceFirst("^/+", "")).normalize();
    }

    /** One control connection: requests in, replies and notifications out. */
    private class Session extends Thread {
        private final Socket s;
        private DataOutputStream out;
        private int seq, version = 4;
        private byte[] challenge;
        private ServerSocket dataListen;
        private Socket data;
        private volatile boolean aborted;

        Session(Socket s) {
            super("ndmp-session");
            this.s = s;
        }

        public void run() {
            try {
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                send(0, 0x502, 0, 0, new Xdr().i(0).i(4).s(""));   // NOTIFY_CONNECTED: connected, v4
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                while (handle(ByteBuffer.wrap(record(in)))) ;
            } catch (Exception closed) {
            } finally {
                quietly(s);
                quietly(dataListen);
                quietly(data);
            }
        }

        /** Reads one RPC record, joining its fragments. */
        private byte[] record(DataInputStream in) throws IOException {
            ByteArrayOutputStream rec = new ByteArrayOutputStream();
            int h;
            do {
                h = in.readInt();
                byte[] f = new byte[h & 0x7fffffff];
                in.readFully(f);
                rec.write(f);
            } while (h >= 0);
            return rec.toByteArray();
        }

        /** Answers one request; the reply is sent before any notification of what it started. */
        private synchronized boolean handle(ByteBuffer m) throws Exception {
            int reqSeq = m.getInt();
            m.position(12);
            int method = m.getInt();
            m.position(24);
            int err = 0;
            Xdr r = new Xdr();
            switch (method) {
                case 0x902:                                         // CONNECT_CLOSE
                    return false;
                case 0x900:                                         // CONNECT_OPEN
                    int v = m.getInt();
                    if (v == 3 || v == 4) version = v; else err = 9;
                    break;
                case 0x103:                                         // CONFIG_GET_AUTH_ATTR
                    int type = m.getInt();
                    r.i(type);
                    if (type == 2) {
                        new SecureRandom().nextBytes(challenge = new byte[64]);
                        r.b(challenge);
                    } else if (type != 1) err = 9;
                    break;
                case 0x901:                                         // CONNECT_CLIENT_AUTH
                    int at = m.getInt();
                    boolean ok = str(m).equals(user) && (at == 1 ? str(m).equals(password)
                            : at == 2 && challenge != null && Arrays.equals(fixed(m, 16), digest()));
                    if (!ok) err = 4;                               // NDMP_NOT_AUTHORIZED_ERR
                    break;
                case 0x100:                                         // CONFIG_GET_HOST_INFO
                    r.s("ndmp-stand-in").s("NetApp").s("NetApp Release stand-in").s("0");
                    break;
                case 0x409:                                         // DATA_LISTEN
                    if (m.getInt() != 1) {
                        err = 9;
                        r.i(0);
                        break;
                    }
                    quietly(dataListen);
                    dataListen = track(new ServerSocket(0, 1, s.getLocalAddress()));
                    r.i(1);
                    if (version >= 4) r.i(1);
                    r.i(ip(s.getLocalAddress())).i(dataListen.getLocalPort());
                    if (version >= 4) r.i(0);
                    break;
                case 0x40a:                                         // DATA_CONNECT
                    m.getInt();
                    if (version >= 4) m.getInt();
                    int ip = m.getInt(), port = m.getInt() & 0xffff;
                    try {
                        data = track(new Socket(InetAddress.getByAddress(new byte[] {
                                (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >>> 24) }), port));
                    } catch (IOException e) {
                        err = 23;                                   // NDMP_CONNECT_ERR
                    }
                    break;
                case 0x401:                                         // DATA_START_BACKUP
                    str(m);
                    Properties env = env(m);
                    if (data == null) err = 19; else work(() -> backup(env));
                    break;
                case 0x402:                                         // DATA_START_RECOVER
                    env(m);
                    String dest = "/";
                    for (int n = m.getInt(), i = 0; i < n; i++) {
                        str(m);
                        String d = str(m);
                        if (i == 0) dest = d;
                        str(m);
                        str(m);
                        m.position(m.position() + 16);
                    }
                    String to = dest;
                    if (dataListen == null) err = 19; else work(() -> recover(to));
                    break;
                case 0x403:                                         // DATA_ABORT
                    aborted = true;
                    quietly(data);
                    quietly(dataListen);
                    break;
                default:
                    send(1, method, reqSeq, 1, new Xdr());          // NDMP_NOT_SUPPORTED_ERR
                    return true;
            }
            send(1, method, reqSeq, 0, new Xdr().i(err).add(r));
            return true;
        }

        private byte[] digest() throws Exception {
            byte[] pw = password.getBytes(), buf = new byte[128];
            int n = Math.min(pw.length, 32);
            System.arraycopy(pw, 0, buf, 0, n);
            System.arraycopy(challenge, 0, buf, 128 - n - 64, 64);
            System.arraycopy(pw, 0, buf, 128 - n, n);
            return MessageDigest.getInstance("MD5").digest(buf);
        }

        private synchronized void send(int type, int method, int replySeq, int err, Xdr body) throws IOException {
            Xdr h = new Xdr().i(++seq).i((int) (System.currentTimeMillis() / 1000)).i(type).i(method).i(replySeq).i(err);
            out.writeInt(0x80000000 | (h.size() + body.size()));
            h.writeTo(out);
            body.writeTo(out);
            out.flush();
        }

        /** Runs a data operation, then logs its outcome and sends NOTIFY_DATA_HALTED. */
        private void work(Op op) {
            aborted = false;
            new Thread(() -> {
                String text;
                int reason = 1;
                try {
                    text = op.run();
                } catch (IOException e) {
                    text = String.valueOf(e);
                    reason = aborted ? 2 : 3;
                }
                try {
                    send(0, 0x603, 0, 0, new Xdr().i(reason == 1 ? 0 : 2).i(0).s(text));   // LOG_MESSAGE
                    Xdr halted = new Xdr().i(reason);
                    if (version < 4) halted.s(text);
                    send(0, 0x501, 0, 0, halted);                                          // NOTIFY_DATA_HALTED
                } catch (IOException gone) {
                }
            }, "ndmp-data").start();
        }

        private String backup(Properties env) throws IOException {
            Socket d = data;
            try (DataOutputStream o = new DataOutputStream(new BufferedOutputStream(d.getOutputStream()))) {
                String fs = env.getProperty("FILESYSTEM", "");
                Path src = under(fs);
                if (!Files.exists(src)) throw new FileNotFoundException(fs + ": No such file or directory");
                int level = Integer.parseInt(env.getProperty("LEVEL", "0"));
                String name = env.getProperty("DMP_NAME", "");
                long since = 0, start = System.currentTimeMillis(), files = 0, bytes = 0;
                for (int l = 0; l < level; l++) since = Math.max(since, dumpDates.getOrDefault(name + ":" + l, 0L));
                List<String> skip = new ArrayList<>();
                for (String p : env.getProperty("EXCLUDE_PATH", "").split("\n"))
                    if (!p.isEmpty()) skip.add(p.replaceFirst("^/+", ""));
                String glob = env.getProperty("EXCLUDE");
                PathMatcher exclude = glob == null ? p -> false : FileSystems.getDefault().getPathMatcher("glob:" + glob);
                Path base = Files.isDirectory(src) ? src : src.getParent();
                try (Stream<Path> walk = Files.walk(src)) {
                    for (Path p : (Iterable<Path>) walk.sorted()::iterator) {
                        String rel = base.relativize(p).toString().replace(File.separatorChar, '/');
                        if (rel.isEmpty() || exclude.matches(p.getFileName())
                                || skip.stream().anyMatch(x -> rel.equals(x) || rel.startsWith(x + "/"))) continue;
                        if (Files.isDirectory(p)) {
                            o.writeUTF(rel);
                            o.writeLong(-1);
                        } else if (Files.getLastModifiedTime(p).toMillis() > since) {
                            o.writeUTF(rel);
                            o.writeLong(Files.size(p));
                            bytes += Files.copy(p, o);
                            files++;
                        }
                    }
                }
                o.writeUTF("");
                if ("Y".equals(env.getProperty("UPDATE"))) dumpDates.put(name + ":" + level, start);
                return "DUMP: " + files + " files, " + bytes + " bytes from " + fs;
            } finally {
                quietly(d);
            }
        }

        private String recover(String dest) throws IOException {
            ServerSocket l = dataListen;
            try (Socket d = track(l.accept());
                 DataInputStream in = new DataInputStream(new BufferedInputStream(d.getInputStream()))) {
                Path to = under(dest);
                Files.createDirectories(to);
                int files = 0;
                byte[] buf = new byte[8192];
                for (String rel; !(rel = in.readUTF()).isEmpty(); ) {
                    Path p = to.resolve(rel);
                    long n = in.readLong();
                    Files.createDirectories(n < 0 ? p : p.getParent());
                    if (n < 0) continue;
                    try (OutputStream f = Files.newOutputStream(p)) {
                        for (int k; n > 0; n -= k) {
                            in.readFully(buf, 0, k = (int) Math.min(buf.length, n));
                            f.write(buf, 0, k);
                        }
                    }
                    files++;
                }
                // like the controller's restore, it leaves its symbol table in the destination
                Files.write(to.resolve("restore_symboltable"), new byte[0]);
                return "RESTORE: " + files + " files to " + dest;
            } finally {
                quietly(l);
            }
        }
    }

    private interface Op {
        String run() throws IOException;
    }

    private static int ip(InetAddress a) {
        byte[] b = a.getAddress();
        return (b[0] & 255) | (b[1] & 255) << 8 | (b[2] & 255) << 16 | (b[3] & 255) << 24;
    }

    private static byte[] fixed(ByteBuffer m, int n) {
        byte[] a = new byte[n];
        m.get(a);
        m.position(m.position() + (-n & 3));
        return a;
    }

    private static String str(ByteBuffer m) {
        return new String(fixed(m, m.getInt()));
    }

    private static Properties env(ByteBuffer m) {
        Properties p = new Properties();
        for (int n = m.getInt(); n > 0; n--) p.setProperty(str(m), str(m));
        return p;
    }

    /** XDR writer: 4-byte big-endian ints, opaque data padded to 4 bytes, strings with length. */
    private static final class Xdr extends ByteArrayOutputStream {
        Xdr i(int v) {
            write(v >>> 24);
            write(v >>> 16);
            write(v >>> 8);
            write(v);
            return this;
        }

        Xdr b(byte[] a) {
            write(a, 0, a.length);
            for (int k = a.length; k % 4 != 0; k++) write(0);
            return this;
        }

        Xdr s(String s) {
            byte[] a = s.getBytes();
            return i(a.length).b(a);
        }

        Xdr add(Xdr x) {
            write(x.buf, 0, x.count);
            return this;
        }
    }
}
