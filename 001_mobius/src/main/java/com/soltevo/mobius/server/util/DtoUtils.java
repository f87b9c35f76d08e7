/*
 * Builds client-side DTOs from oVirt SDK entities and from provisioning controllers. Building a VM
 * DTO also sums its disk sizes and checks that every source storage domain has room for the disks
 * placed on it so far. To do this it re-reads each domain from the engine through the given Api.
 * Building a template DTO reads only the template's fields and disks.
 */
package com.soltevo.mobius.server.util;

import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.mobius.shared.data.StorageDomainDto;
import com.soltevo.mobius.shared.data.VMDto;
import com.soltevo.offtap.data.NtapController;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;
import org.ovirt.engine.sdk.Api;
import org.ovirt.engine.sdk.decorators.Template;
import org.ovirt.engine.sdk.decorators.TemplateDisk;
import org.ovirt.engine.sdk.decorators.VM;
import org.ovirt.engine.sdk.decorators.VMDisk;
import org.ovirt.engine.sdk.entities.CpuTopology;
import org.ovirt.engine.sdk.entities.StorageDomain;
import org.ovirt.engine.sdk.entities.StorageDomains;
import org.ovirt.engine.sdk.exceptions.ServerException;

public class DtoUtils
{
    public static StorageDomainDto getStorageDomainDto(StorageDomain domain)
    {
        StorageDomainDto dto = new StorageDomainDto();

        dto.setId(domain.getId());
        // A domain with no data center reference keeps the DTO's default data center id.
        if (domain.getDataCenter() != null)
            dto.setDataCenterId(domain.getDataCenter().getId());
        dto.setName(domain.getName());
        dto.setAddress(domain.getStorage().getAddress());
        dto.setPath(domain.getStorage().getPath());
        dto.setFreeSpace(domain.getAvailable());
        // Capacity is derived rather than read: used 40 plus available 60 gives 100.
        dto.setCapacity(domain.getUsed() + domain.getAvailable());

        return dto;
    }

    public static ProvisioningController getControllerDto(ProvisioningController controller)
    {
        ProvisioningController newController = new ProvisioningController(controller);

        if (controller.getModel() != null)
        {
            // The model is copied first so that clearing exports on the next line changes only the
            // DTO and leaves the original controller's exports untouched.
            NtapController model = CopyUtil.copy(controller.getModel());

            model.setExports(null);
            newController.setModel(model);
        }

        return newController;
    }

    public static VMDto getVMDto(VM vm, Api rhevApi) throws ClientProtocolException, ServerException, VSCActionException, IOException
    {
        VMDto vmDto = new VMDto();
        vmDto.setMemory(vm.getMemory());
        vmDto.setCpus(getCpus(vm.getCpu().getTopology()));
        vmDto.setName(vm.getName());
        vmDto.setId(vm.getId());
        // Any state other than "down" counts as powered on, so a "suspended" VM reports true.
        vmDto.setPoweredOn(!"down".equals(vm.getStatus().getState()));
        vmDto.set64Bit(is64Bit(vm.getOs().getType()));
        vmDto.setWindows(isWindows(vm.getOs().getType()));
        long vmSize = 0;

        // If the VM is using shared disks as boot disks it will throw an exception.  So we will not be able to copy it anyway.
        Map<String, Long> domainSizes = new HashMap<String, Long>();
        // Disks with no actual size add nothing to the total, but they are still checked against
        // their domains with a size of 0.
        for (VMDisk disk : vm.getDisks().list())
        {
            if (disk.getActualSize() != null)
            {
                vmSize += disk.getActualSize();
            }
            // domainSizes lives across the whole disk loop, so needs add up per domain: two 10 GB
            // disks on one domain require 20 GB available when the second disk is checked.
            verifySize(rhevApi, domainSizes, disk.getStorageDomains(), disk.getActualSize() != null ? disk.getActualSize() : 0l);
        }
        vmDto.setSize(vmSize);
        return vmDto;
    }

    public static VMDto getVMDto(Template template) throws ClientProtocolException, ServerException, IOException
    {
        VMDto vmDto = new VMDto();
        vmDto.setMemory(template.getMemory());
        vmDto.setCpus(getCpus(template.getCpu().getTopology()));
        vmDto.setName(template.getName());
        vmDto.setId(template.getId());
        // We don't have a powered on state for a template.
        vmDto.set64Bit(is64Bit(template.getOs().getType()));
        vmDto.setWindows(isWindows(template.getOs().getType()));
        long vmSize = 0;
        // Templates get no space check and no powered-on flag; only the disk sizes are summed.
        for (TemplateDisk disk : template.getDisks().list())
        {
            if (disk.getActualSize() != null)
            {
                vmSize += disk.getActualSize();
            }
        }
        vmDto.setSize(vmSize);
        return vmDto;
    }

    /**
     * Throws VSCActionException as soon as any domain of the disk lacks room for the running
     * total, so no later domains or disks are checked.
     */
    private static void verifySize(Api rhevApi, Map<String, Long> domainSizes, StorageDomains storageDomains, long sizeNeeded) throws ClientProtocolException, ServerException,
            IOException, VSCActionException
    {
        for (StorageDomain storageDomain : storageDomains.getStorageDomains())
        {
            Long totalNeededSize = domainSizes.get(storageDomain.getId());
            if (totalNeededSize == null)
            {
                totalNeededSize = 0l;
            }
            totalNeededSize += sizeNeeded;
            // Available space is read from the domain fetched here. UUID.fromString throws
            // IllegalArgumentException if the id is not in UUID form.
            storageDomain = rhevApi.getStorageDomains().get(UUID.fromString(storageDomain.getId()));
            if (storageDomain.getAvailable() < totalNeededSize)
            {
                throw new VSCActionException("MVSCFE1: There is not enough space on the source storage domain " + storageDomain.getName()
                        + " to create the template " + "needed for copying the virtual machine to the destination storage domain.");
            }
            domainSizes.put(storageDomain.getId(), totalNeededSize);
        }
    }

    private static boolean is64Bit(String osType)
    {
        // Both OS checks are plain substring tests, so a type such as "windows_7x64" counts as
        // both 64-bit and Windows.
        return osType != null && osType.contains("x64");
    }

    private static boolean isWindows(String osType)
    {
        return osType != null && osType.contains("windows");
    }

    private static int getCpus(CpuTopology topology)
    {
        // Threads per core are not included: 2 sockets with 4 cores each give 8.
        return topology.getCores() * topology.getSockets();
    }
}
