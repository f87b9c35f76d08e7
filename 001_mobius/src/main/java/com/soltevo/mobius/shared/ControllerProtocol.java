package com.soltevo.mobius.shared;

/**
 * The storage protocol a domain is provisioned with.
 */
public enum ControllerProtocol {
	NFS
}
