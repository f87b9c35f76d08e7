/*
 * Sends named text commands to a management server, opening a new TCP socket for each command and
 * checking the single-line reply. Each public action sends one fixed command string. run issues
 * switchover, revive, then switchback in that order and stops at the first one that throws. main
 * reads the host and port from its first two arguments and calls run.
 */
package com.soltevo.offtap.mcc;

import com.soltevo.offtap.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class MccMgmtClient {

    private String hostname;
    private int port;

    public MccMgmtClient(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public static void main(String[] argv) throws Exception {
        String hostname = argv[0];
        int port = Integer.parseInt(argv[1]);

        MccMgmtClient client = new MccMgmtClient(hostname, port);
        client.run();
    }

    public void switchoverSiteA() throws Exception {
        processCommand("SwitchoverSiteA");
    }

    public void reviveSiteA() throws Exception {
        processCommand("ReviveSiteA");
    }

    public void switchbackSiteA() throws Exception {
        processCommand("SwitchbackSiteA");
    }

    /**
     * Not part of run's sequence and must be called separately.
     */
    public void resetSystem() throws Exception {
        processCommand("ResetSystem");
    }

    public void run() throws Exception {
        switchoverSiteA();
        reviveSiteA();
        switchbackSiteA();
    }

    // Sends one command line to the management server and returns its single-line reply.
    private String processCommand(String command) throws Exception {
        long startTime = System.currentTimeMillis();
        Socket s;
        System.out.println("\n" + "Executing mcc mgmt server command " + command);
        System.out.flush();
        // The socket is opened before the try, so a failed connect propagates without reaching the
        // close in finally.
        s = new Socket(hostname, port);
        String output;
        try {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));

            bw.write(command);
            bw.newLine();
            // Flushing pushes the command line to the server before the thread blocks in readLine
            // waiting for the reply.
            bw.flush();

            BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));

            // readLine returns null if the server closes the connection without sending a line.
            output = br.readLine();
        } finally {
            s.close();
        }
        // Duration is in milliseconds and covers the connect, the send and the wait for the reply.
        long duration = System.currentTimeMillis() - startTime;
        System.out.println("\n" + "After "+ duration + " Finished Executing mcc mgmt server command " + command + " received " + output);
        System.out.flush();
        // The reply is logged before it is checked, so rejected replies still show up in the
        // output.
        if (!StringUtils.isReal(output)) {
            throw new IllegalArgumentException("Got null output");
        }
        // A reply containing "Error" anywhere (case-sensitive) is thrown with the reply itself as
        // the exception message.
        if (output.contains("Error")) {
            throw new IllegalArgumentException(output);
        }
        return output;
    }

}
