/*
 * A parameter structure that holds one DomainProvisioningModel, like ServerDisconnected's fields.
 */
package com.soltevo.mobius.client.event;

import com.soltevo.mobius.shared.DomainProvisioningModel;

public class StorageDomainAdded {
    DomainProvisioningModel model;
}
