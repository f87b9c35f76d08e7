package com.soltevo.mobius.client.event;

import com.gwtplatform.dispatch.annotation.Order;

/*
 * This is the parameter structure used by ServerDisconnectedEvent and ServerDisconnectedHandler to tell components that we have
 * lost connection to the server (or that we think so). The exception is passed so that what to do or what to display
 * could be based on the underlying problem.
 */
public class ServerDisconnected {
    @Order(1)
    DisconnectSeverity severity;
    @Order(2)
    Throwable caught;
}
