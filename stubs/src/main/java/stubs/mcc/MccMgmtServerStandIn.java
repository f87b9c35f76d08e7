/*
 * Stand-in for the site-switch management server (a server that commands the storage sites and
 * can't be had here), used by 003_com's com.soltevo.offtap.mcc.MccMgmtClient and its test. It is
 * not that server: on TCP on loopback it reads one command line per connection, keeps the state
 * of site A that SwitchoverSiteA, ReviveSiteA, SwitchbackSiteA and ResetSystem change, and answers
 * one line saying what it did, or an "Error ..." line for a command it does not know.
 * Start: java -cp stubs/target/classes stubs.mcc.MccMgmtServerStandIn PORT
 *        or new MccMgmtServerStandIn(0) in-process, getPort() and close().
 */
package stubs.mcc;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class MccMgmtServerStandIn implements Closeable {
    private final ServerSocket listener;
    private String siteA = "serving";

    public MccMgmtServerStandIn(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this::serve, "mcc-mgmt-stand-in").start();
    }

    public static void main(String[] args) throws IOException {
        MccMgmtServerStandIn server = new MccMgmtServerStandIn(Integer.parseInt(args[0]));
        System.out.println("site-switch management stand-in on 127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        listener.close();
    }

    private void serve() {
        while (!listener.isClosed()) {
            try (Socket s = listener.accept()) {
                String command = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                out.write(answer(command) + "\n");
                out.flush();
            } catch (IOException closedOrGone) {
                // the listener was closed, or the client left before its answer
            }
        }
    }

    private synchronized String answer(String command) {
        if ("SwitchoverSiteA".equals(command)) {
            siteA = "switched over to site B";
        } else if ("ReviveSiteA".equals(command)) {
            siteA = "revived, its aggregates healed, waiting for switchback";
        } else if ("SwitchbackSiteA".equals(command) || "ResetSystem".equals(command)) {
            siteA = "serving";
        } else {
            return "Error unknown command: " + command;
        }
        System.out.println(command + ": site A " + siteA);
        return "Done " + command + ": site A " + siteA;
    }
}
