package com.soltevo.mobius.shared.validation;

import com.soltevo.mobius.shared.DomainProvisioningModel;
import com.soltevo.mobius.shared.data.HostInterface;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.mobius.shared.util.NetworkUtil;
import com.soltevo.mobius.shared.util.Utils;
import com.soltevo.offtap.data.NtapInterface;

import java.util.HashSet;
import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * The active controller must have an interface that the storage domain can be mounted from: on
 * the NFS mount networks of the preferences when they name any, else on a network of the mount
 * host.
 */
public class ControllerNetworksValidator extends MobiusValidator
		implements
		ConstraintValidator<ControllerNetworks, DomainProvisioningModel>
{

	@Override
	public void initialize(ControllerNetworks constraintAnnotation)
	{
	}

	@Override
	public boolean isValid(DomainProvisioningModel model, ConstraintValidatorContext context)
	{
		ProvisioningController controller = model.getActiveController();
		// Nothing to check until a controller and a host with known cards are chosen.
		if (controller == null || controller.getModel() == null || model.getHost() == null
				|| model.getHost().getNics() == null)
		{
			return true;
		}
		Set<String> hostNets = new HashSet<String>();
		for (HostInterface nic : model.getHost().getNics())
		{
			hostNets.add(NetworkUtil.getCIDRAddress(nic.getAddress(), nic.getNetmask()));
		}
		Set<String> nfsNets = model.getPreferences() == null ? new HashSet<String>()
				: Utils.parseToSet(model.getPreferences().getNfsMountNetworks());
		for (NtapInterface intf : controller.getInterfaces().values())
		{
			if (NetworkUtil.checkControllerNetwork(controller.isClusterMode(), intf, nfsNets, hostNets))
			{
				return true;
			}
		}
		addViolation(context, "{noMatchingNetworks}", "host");
		return false;
	}
}
