/*
 * Severity levels that ServerDisconnectedEvent carries: a warning or an error.
 */
package com.soltevo.mobius.client.event;

public enum DisconnectSeverity {
    WARNING,
    ERROR;
}
