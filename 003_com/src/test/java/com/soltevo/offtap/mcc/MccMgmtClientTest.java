/*
 * Runs MccMgmtClient end to end against MccMgmtServerStandIn, and against a one-shot socket server
 * whose first reply is an Error line. The second case checks that such a reply stops the run with
 * an IllegalArgumentException that carries the line. Both tests have a 10 second timeout, so a
 * client left waiting for a reply fails the test instead of hanging it.
 */
package com.soltevo.offtap.mcc;

import org.junit.Test;
import stubs.mcc.MccMgmtServerStandIn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.*;

public class MccMgmtClientTest {

    @Test(timeout = 10000)
    public void switchoverReviveSwitchbackCompletes() throws Exception {
        try (MccMgmtServerStandIn server = new MccMgmtServerStandIn(0)) {
            new MccMgmtClient("localhost", server.getPort()).run();
        }
    }

    // A server answering Error to the first command: the run must stop there (a further command
    // would wait for a reply forever and hit the timeout).
    @Test(timeout = 10000)
    public void errorReplyEndsTheRunWithItsMessage() throws Exception {
        // Binding to port 0 on the loopback address gives a free port, and the client is pointed
        // at whatever port was assigned.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    // Reads one command line, answers with the error, then closes the socket; an
                    // IOException once the socket is closed is ignored.
                    new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
                    s.getOutputStream().write("Error site B unreachable\n".getBytes());
                } catch (IOException closed) {
                }
            }).start();
            try {
                new MccMgmtClient("localhost", server.getLocalPort()).run();
                fail("the run went on after an Error reply");
            } catch (IllegalArgumentException e) {
                assertEquals("Error site B unreachable", e.getMessage());
            }
        }
    }
}
