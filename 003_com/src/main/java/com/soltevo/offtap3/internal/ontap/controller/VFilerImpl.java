/*
 * Models a vFiler that is reached in one of two ways: directly, when no parent PFilerImpl is
 * given, or through a parent physical filer using ZAPI pass-through. Whether a parent is present
 * decides the behaviour. With a parent, the version, model and system id come from the parent, CLI
 * commands get a "vfiler run <name>" prefix, and the parent's connection serves as the
 * non-pass-through connection. Without a parent, volume creation and NDMP enabling throw
 * UnsupportedOperationException, and toString marks the instance as a direct connection. The
 * public proxy is created lazily and then cached.
 */
package com.soltevo.offtap3.internal.ontap.controller;

import com.soltevo.offtap3.StorageSystem;
import com.soltevo.offtap3.Version;
import com.soltevo.offtap3.internal.DataView;
import com.soltevo.offtap3.internal.HasParentControllerImpl;
import com.soltevo.offtap3.internal.OfftapProxy;
import com.soltevo.offtap3.internal.ontap.proxy.VFilerProxy;
import com.soltevo.offtap3.ontap.FilerVolume;
import com.soltevo.offtap3.ontap.NaElement;
import com.soltevo.offtap3.ontap.OntapConnection;
import com.soltevo.offtap3.ontap.OntapVolumeSpec;
import com.soltevo.offtap3.ontap.PFiler;
import com.soltevo.offtap3.ontap.VFiler;

import java.util.Collections;
import java.util.Set;

public class VFilerImpl extends FilerImpl<VFiler> implements VFiler, HasParentControllerImpl
{
    /**
     * Created on the first getProxy call and reused afterwards; that method's synchronization
     * guards it.
     */
    private VFiler proxy;
    /**
     * One shared single-element set, returned by getStorageSystems for every instance.
     */
    private static final Set<StorageSystem> storageSystems = Collections.singleton(StorageSystem.vfiler);
    /**
     * Null means a direct connection; isDirectConnection and every pass-through branch depend on
     * this field.
     */
    private final PFilerImpl parent;
    private String vfilerStatus;

    public VFilerImpl(OntapConnection connInfo, Version version)
    {
        // The caller supplies the version, because there is no parent to copy it from.
        super(connInfo, version);
        parent = null;
    }

    public VFilerImpl(OntapConnection connInfo, PFilerImpl parent)
    {
        // The parent must not be null, since its version is read before the field is assigned.
        super(connInfo, parent.getVersion());
        this.parent = parent;
        setModel(parent.getModel());
        setSystemId(parent.getSystemId());
    }

    @Override
    public PFiler getParentController()
    {
        if (parent != null)
        {
            // Returns the parent's public proxy rather than the implementation, which is still
            // available through getParentControllerImpl.
            return parent.getProxy();
        }
        else
        {
            return null;
        }
    }

    @Override
    public PFilerImpl getParentControllerImpl()
    {
        return parent;
    }

    @Override
    public boolean isDirectConnection()
    {
        return (parent == null);
    }

    @Override
    public FilerVolume createVolume(OntapVolumeSpec spec)
    {
        if (isDirectConnection())
        {
            throw new UnsupportedOperationException(
                    "Direct vFiler connection (" + this + ") does not support volume creation.");
        }
        else
        {
            return super.createVolume(spec);
        }
    }

    @Override
    public boolean enableNdmp()
    {
        if (isDirectConnection())
        {
            throw new UnsupportedOperationException(
                    "Direct vFiler connection (" + this + ") does not support NDMP enabling");
        }
        else
        {
            return super.enableNdmp();
        }
    }

    @Override
    @DataView
    public OntapConnection getNonPassThroughConnection()
    {
        if (!isDirectConnection())
        {
            // In pass-through mode this vFiler's own connection relays through the parent, so the
            // parent's connection is the one that reaches the filer without the relay.
            return parent.getConnection();
        }
        else
        {
            return getConnection();
        }
    }

    @Override
    @DataView
    public String getVFilerStatus()
    {
        return vfilerStatus;
    }

    public void setVFilerStatus(String status)
    {
        vfilerStatus = status;
    }

    @Override
    public void addSystemCliArgs(NaElement command)
    {
        // If we have a parent, then this it a vFiler connected and configured using ZAPI pass-through.
        // If we don't have a parent we can directly connect to this vFiler using a directly controlled management LIF.
        if (!isDirectConnection())
        {
            // For a vFiler named "vf1", three arg children "vfiler", "run" and "vf1" are appended,
            // so the command runs in that vFiler's context.
            command.addNewChild("arg", "vfiler");
            command.addNewChild("arg", "run");
            command.addNewChild("arg", getName());
        }
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    @Override
    public String toString()
    {
        if (isDirectConnection())
        {
            return super.toString() + " [direct connect]";
        }
        else
        {
            return super.toString();
        }
    }

    @Override
    public synchronized VFiler getProxy()
    {
        // Because the method is synchronized, concurrent first calls still create only one proxy.
        if (proxy == null)
        {
            proxy = OfftapProxy.create(VFiler.class, VFilerProxy.class, this);
        }
        return proxy;
    }

    @Override
    public Set<StorageSystem> getStorageSystems()
    {
        return storageSystems;
    }
}
