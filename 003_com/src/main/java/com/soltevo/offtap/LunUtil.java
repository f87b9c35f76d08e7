package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFile;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapIGroup;
import com.soltevo.offtap.data.NtapLun;
import com.soltevo.offtap.data.NtapLunBindInfo;
import com.soltevo.offtap.data.NtapLunMapInfo;
import com.soltevo.offtap.data.NtapLunStats;
import com.soltevo.offtap.data.NtapQosThroughput;
import com.soltevo.offtap.data.NtapSFODInfo;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVersion;
import com.soltevo.offtap.data.NtapVolume;
import com.soltevo.offtap.utils.NtapCallable;
import com.soltevo.offtap.utils.StringUtils;
import com.soltevo.offtap.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

/**
 * Utility class intended to work only with {@see NtapLun lun} objects.  Some
 * specific methods are available for managing specific {@see NtapLun lun}
 * attributes.
 */
class LunUtil extends BaseControllerUtil {
    /**
     * Size of the fixed thread pool that builds luns in populateLun. It must be at least 1, since
     * Executors.newFixedThreadPool rejects zero or negative sizes.
     */
    private int maxRunningLunTaskThreads;

    /**
     * Constructor for LunUtil, initializes with reference to main ControllerUtil, number of threads for running lun tasks.
     */
    LunUtil (ControllerUtil controllerUtil, int maxRunningLunTaskThreads, OfftapPreferences prefs){
    	super(controllerUtil, prefs);
        this.maxRunningLunTaskThreads = maxRunningLunTaskThreads;
    }

    /**
     * Chunk length for lun attributes on SN-or-later controllers; older controllers use 450.
     */
    private static final int LUN_ATTRIBUTE_SIZE_FRAGMENTATION_VALUE = 3900;
    /** The logger. */
    private static Logger logger = Logger.getLogger(ControllerUtil.class);

// -----------------------------------------------------------------------------
// CREATE LUN
// -----------------------------------------------------------------------------
    /**
     * Creates a new {@see NtapLun lun}.
     *
     * @param dataVServer The controller with specific control functions to support a cluster of controllers. The controller to create the lun on.
     * @param naServer The controller API server to use.
     * @return The newly created {@see NtapLun lun} object.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    NtapLun createLun(NtapDataVServer dataVServer, NaServer naServer, NtapLunSpec lunSpec) throws NaAPIFailedException {
        logger.debug("createLun (C-mode): " + lunSpec);
        String newLunName = lunSpec.getLunName();
        String fullPath = "/vol/" + lunSpec.getVolumeName() + "/" + lunSpec.getLunName();
        if (dataVServer.getVolumes() == null) {
        	controllerUtil.volumeUtil.populateVolumes(dataVServer, naServer);
        }
        if (dataVServer.getLuns() == null) {
            populateLuns(dataVServer, naServer);
        }
        NtapVolume volume = dataVServer.getVolumes().get(lunSpec.getVolumeName());
        if (volume != null) {
            // append a counter to the name until the path is unused
            for (int num = 0;dataVServer.getLuns().get(fullPath) != null;) {
                num += 1;
                newLunName = String.format("%s%02d", lunSpec.getLunName(), num);
                fullPath = "/vol/" + lunSpec.getVolumeName() + "/" + newLunName;
            }

            NaElement xi = new NaElement("lun-create-by-size");
            xi.addNewChild("ostype", lunSpec.getType());
            xi.addNewChild("path", fullPath);
            xi.addNewChild("size", ""+Utils.convertSizeInMBToBytes(lunSpec.getSizeInMB()));
            if (lunSpec.getSpaceReserve() == SpaceReserve.none) {
                xi.addNewChild("space-reservation-enabled", "false");
            } else {
                xi.addNewChild("space-reservation-enabled", "true");
            }
            // The lun class is sent only to controllers at SN or later; on older ones a requested
            // class is dropped without notice.
            if (StringUtils.isReal(lunSpec.getLunClass())) {
                NtapVersion ntapVersion = new NtapVersion(dataVServer);
                if (ntapVersion.atLeastSN()) {
                    xi.addNewChild("class", lunSpec.getLunClass());
                }
            }

            if (lunSpec.getPrefixSize() != null) {
                xi.addNewChild("prefix-size", lunSpec.getPrefixSize().toString());
            }
            try {
                controllerUtil.invokeZAPI(dataVServer, naServer, xi, 0);
                // Creating a lun changes lun, volume and aggregate data. All three cache prefixes
                // are cleared so later reads go back to the controller.
                controllerUtil.blastCacheValues("lun-");
                controllerUtil.blastCacheValues("volume-");
                controllerUtil.blastCacheValues("aggr-");
                logger.info("Create lun:" + fullPath + ".");
            } catch (Exception e) {
                logger.error("Failed to create lun from file " + fullPath + ".", e);
                throw controllerUtil.makeNaAPIFailedException("Failed to createLun"
                        + fullPath + ".  Error: " + e.getMessage(), e);
            }
            // Comment and space allocation are applied in separate calls after creation. If one of
            // them throws, the lun already exists on the controller but is not yet in the cached
            // map.
            if (StringUtils.isReal(lunSpec.getComment())) {
                setLunComment(dataVServer, naServer, fullPath, lunSpec.getComment());
            }
            // A lun created without space reservation also gets space allocation enabled.
            if (lunSpec.getSpaceReserve() == SpaceReserve.none) {
                setLunSpaceAllocation(dataVServer, naServer, fullPath, true);
            }
            // Reloads just this path so the returned object reflects what the controller reports,
            // not what was requested.
            populateLun(dataVServer, naServer, fullPath);
            return dataVServer.getLuns().get(fullPath);
        } else {
            // Also thrown when the volume exists on the controller but is not in the cached volume
            // map.
            throw controllerUtil.makeNaAPIFailedException("Volume not found " + lunSpec.getVolumeName());
        }
    }

    /**
     * Creates a new {@see NtapLun lun}.
     *
     * @param filer The controller with to create the lun on.
     * @param naServer The controller API server to use.
     *
     * @throws NaAPIFailedException the controller returned an API error;
     */
    NtapLun createLun(NtapFiler filer, NaServer naServer, NtapLunSpec lunSpec) throws NaAPIFailedException {
        logger.debug("createLun(7-mode): " + lunSpec);
        int num=0;
        ArrayList<String> datastorenames = new ArrayList<String>();
        String newLunName = lunSpec.getLunName();
        String fullPath = "/vol/" + lunSpec.getVolumeName() + "/" + newLunName;
        Long size = Size.convert(lunSpec.getSizeInMB(), Size.MEGABYTE, Size.BYTE);
        if (filer.getVolumes() == null) {
            controllerUtil.volumeUtil.populateVolumes(filer, naServer);
        }
        if (filer.getLuns() == null) {
            populateLuns(filer, naServer);
        }
        NtapVolume volume = filer.getVolumes().get(lunSpec.getVolumeName());
        if (volume != null) {
            // append a counter to the name until the path is unused
    		while (filer.getLuns().get(fullPath) != null || datastorenames.contains(newLunName)) {
                num += 1;
                newLunName = String.format("%s%02d", lunSpec.getLunName(), num);
                fullPath = "/vol/" + lunSpec.getVolumeName() + "/" + newLunName;
            }
            NaServer localNaServer = naServer;
            try {
                NaElement xi;
                // A prefix size can only be set through the diag-level CLI "lun create -P", so
                // this path builds a system-cli call instead of lun-create-by-size. Here the
                // ostype is always "vmware" and lunSpec.getType() is not used.
                if (lunSpec.getPrefixSize() != null) {
                    xi = new NaElement("system-cli");
                    xi.addNewChild("priv", "diag");
                    NaElement xa = new NaElement("args");
                    // On a vfiler the CLI is run on the physical filer, wrapped as "vfiler run
                    // <name>". If the physical connection cannot be built, the error is only
                    // logged and the call goes to naServer with the same vfiler prefix.
                    if (filer.isVfiler() && filer.getPhysicalFiler() != null) {
                        try {
                            localNaServer = controllerUtil.getNaServer(filer.getPhysicalFiler());
                        } catch (Exception ex) {
                            logger.error("Failed to build naServer for the physical filer", ex);
                        }
                        xa.addNewChild("arg", "vfiler");
                        xa.addNewChild("arg", "run");
                        xa.addNewChild("arg", filer.getName());
                    }
                    xa.addNewChild("arg", "lun");
                    xa.addNewChild("arg", "create");
                    xa.addNewChild("arg", "-s");
                    xa.addNewChild("arg", size.toString());
                    xa.addNewChild("arg", "-t");
                    xa.addNewChild("arg", "vmware");
                    xa.addNewChild("arg", "-P");
                    xa.addNewChild("arg", lunSpec.getPrefixSize().toString());
                    // -o noreserve is the CLI form of space-reservation-enabled=false below.
                    if (lunSpec.getSpaceReserve() == SpaceReserve.none) {
                        xa.addNewChild("arg", "-o");
                        xa.addNewChild("arg", "noreserve");
                    }
                    xa.addNewChild("arg", fullPath);
                    xi.addChildElem(xa);
                } else {
                    xi = new NaElement("lun-create-by-size");
                    xi.addNewChild("ostype", lunSpec.getType());
                    xi.addNewChild("path", fullPath);
                    xi.addNewChild("size", size.toString());
                    if (lunSpec.getSpaceReserve() == SpaceReserve.none) {
                        xi.addNewChild("space-reservation-enabled", "false");
                    } else {
                        xi.addNewChild("space-reservation-enabled", "true");
                    }
                }
                controllerUtil.invokeZAPI(filer, localNaServer, xi, 0);
                controllerUtil.blastCacheValues("lun-");
                logger.info("Create " + newLunName + ".");
            } catch (Exception e) {
                logger.error("Failed to create lun " + newLunName + ".", e);
                throw controllerUtil.makeNaAPIFailedException("Failed to createLun"
                        + fullPath + ".  Error: " + e.getMessage(), e);
            } finally {
                closeIfOther(localNaServer, naServer);
            }
            // Unlike the C-mode form, any non-null comment is set, including an empty one.
            if (lunSpec.getComment() != null) {
                setLunComment(filer, naServer, fullPath, lunSpec.getComment());
            }
            // Thin luns (SpaceReserve.none) get space_alloc enabled through the CLI.
            // setLunAttribute only logs failures, so creation still succeeds if this step fails.
            if (lunSpec.getSpaceReserve() == SpaceReserve.none) {
                setLunAttribute(filer, naServer, fullPath, "space_alloc", true);
            }
            populateLun(filer, naServer, fullPath);
            return filer.getLuns().get(fullPath);
        } else {
            throw controllerUtil.makeNaAPIFailedException("Failed to createLun"
                    + fullPath + ".  Error: volume not found. " + lunSpec.getVolumeName());
        }
    }

    /**
     * Creates a new {@see NtapLun lun}.
     *
     * @param controller The lun to create.
     * @param naServer The controller API server to use.
     * @return The newly created {@see NtapLun lun} object.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    NtapLun createLunFromFile(NtapController controller, NaServer naServer,
    		String lunPath, String type, Boolean spaceReserve, String comment) throws NaAPIFailedException {
        // spaceReserve must not be null: it is dereferenced here.
        logger.debug("createLunFromFile: " + lunPath + " " + spaceReserve.toString());
        // Volumes and luns are loaded on first use so the later cache lookup by lunPath can
        // succeed. The cast picks the 7-mode or C-mode overload from the controller's runtime
        // type.
        if (controller.getVolumes()==null) {
        	if (controller instanceof NtapFiler)
        		controllerUtil.volumeUtil.populateVolumes((NtapFiler)controller, naServer);
        	else
        		controllerUtil.volumeUtil.populateVolumes((NtapDataVServer)controller, naServer);
        }
        if (controller.getLuns()==null) {
        	if (controller instanceof NtapFiler)
        		populateLuns((NtapFiler)controller, naServer);
        	else
        		populateLuns((NtapDataVServer)controller, naServer);
        }

        NaElement xi = new NaElement("lun-create-from-file");
        xi.addNewChild("file-name", lunPath);
        xi.addNewChild("ostype", type);
        // Only Boolean.FALSE turns reservation off; TRUE leaves it on.
        if (Boolean.FALSE.equals(spaceReserve))
            xi.addNewChild("space-reservation-enabled", "false");
        else
            xi.addNewChild("space-reservation-enabled", "true");

        try {
            controllerUtil.invokeZAPI(controller, naServer, xi, 0);
            controllerUtil.blastCacheValues("lun-");
            logger.info("Create lun:"+ lunPath + ".");
        } catch (Exception e) {
            logger.error("Failed to create lun from file " + lunPath + ".", e);
            throw controllerUtil.makeNaAPIFailedException("Failed to createLun"
                    + lunPath + ".  Error: " + e.getMessage(), e);
        }

        if(comment != null) {
        	setLunComment(controller, naServer, lunPath, comment);
        }

        // 7-mode sets space_alloc through the CLI and only logs failures; C-mode uses
        // lun-set-space-alloc, which can throw.
        if(Boolean.FALSE.equals(spaceReserve)) {
        	if (controller instanceof NtapFiler)
        		setLunAttribute((NtapFiler) controller, naServer, lunPath, "space_alloc", true);
        	else
        		setLunSpaceAllocation((NtapDataVServer) controller, naServer, lunPath, true);
        }

    	if (controller instanceof NtapFiler) {
    		populateLun((NtapFiler)controller, naServer, lunPath);
        } else {
    		populateLun((NtapDataVServer)controller, naServer, lunPath);
        }

    	return (controller.getLuns()).get(lunPath);
    }

    /**
     * Deletes an {@see NtapLun lun}.
     *
     * @param controller The lun to delete.
     * @param naServer The controller API server to use.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    void deleteLun(NtapController controller, NaServer naServer, String lunPath)
            throws NaAPIFailedException {
        logger.debug("deletelun: " + lunPath);

        NaElement deleteLunApi = new NaElement("lun-destroy");
        deleteLunApi.addNewChild("path", lunPath);
        deleteLunApi.addNewChild("force", "true");
        // On 7-mode the lun is taken offline before lun-destroy. An offline error other than errno
        // 9014 aborts the delete. On C-mode only force=true is sent.
        if (controller instanceof NtapFiler) {
            offlineLun(controller, naServer, lunPath);
        }

        try {
            controllerUtil.invokeZAPI(controller, naServer, deleteLunApi, 0);
            controllerUtil.blastCacheValues("lun-");
            logger.info("Delete lun:" + lunPath + ".");
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Failed to delete lun " + lunPath + ".", e);
            throw controllerUtil.makeNaAPIFailedException("Failed to delete lun"
                    + lunPath + ".  Error: " + e.getMessage(), e);
        }
    }

    /**
     * Get C-Mode LUN desired attributes
     *
     * @param dataVServer The controller the attributes are requested from.
     * @return desired attributes for lun-get-iter
     */
    private NaElement getCModeLunDesiredAttributes(NtapDataVServer dataVServer) {
        NaElement desiredAttributes = new NaElement("desired-attributes");
        desiredAttributes.addChildElem(new NaElement("path"));
        desiredAttributes.addChildElem(new NaElement("uuid"));
        desiredAttributes.addChildElem(new NaElement("multiprotocol-type"));
        desiredAttributes.addChildElem(new NaElement("share-state"));
        desiredAttributes.addChildElem(new NaElement("serial-number"));
        desiredAttributes.addChildElem(new NaElement("online"));
        desiredAttributes.addChildElem(new NaElement("read-only"));
        desiredAttributes.addChildElem(new NaElement("is-space-reservation-enabled"));
        desiredAttributes.addChildElem(new NaElement("size"));
        desiredAttributes.addChildElem(new NaElement("creation-timestamp"));
        desiredAttributes.addChildElem(new NaElement("device-id"));
        desiredAttributes.addChildElem(new NaElement("prefix-size"));
        if (dataVServer.isSNOrLater()) {
        	desiredAttributes.addChildElem(new NaElement("class"));
        }
        return desiredAttributes;
    }

    /**
     * C Mode: Takes an {@see NaElement} containing attributes about an input lunpath and converts them into an NtapLun object.
     * It's a little bit more efficient than getLun (NaServer) where the lunInfo is built.
     *
     * @param dataVServer The controller of the input lun
     * @param lunInfo XML info about the LunPath
     * @return A {@see NtapLun lun} object or null if path cannot be found.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    NtapLun getLun(NtapDataVServer dataVServer, NaElement lunInfo) throws NaAPIFailedException, IOException, NaAuthenticationException, NaProtocolException {
    	NtapLun lun = null;
        String path = lunInfo.getChildContent("path");
        logger.trace("getLun: start " + path);
        // Splits the path with volAndQtreePat first, then volOnly. If neither matches, volume,
        // qtree and name all stay "unknown". qtree is null only when volOnly matched.
        Matcher m = ControllerUtil.volAndQtreePat.matcher(path);
        String vol = "unknown", name = "unknown", qtree = "unknown";
        if (m.find()) {
        	logger.debug("returning (qtree) " + m.group(1));
            vol = m.group(1);
            qtree = m.group(2);
            name = m.group(3);
        } else {
            m = ControllerUtil.volOnly.matcher(path);
            if (m.find()) {
            	logger.debug("returning (no qtree) " + m.group(1));
                vol = m.group(1);
                name = m.group(2);
                qtree = null;
            } else {
            	logger.error("Unable to find volume or qtree info from " + path);
            }
        }
        logger.debug("buildLun: path elements; vol="+vol+" qtree="+qtree+" name="+name);
        if (path != null) {
        	lun = new NtapLun();
        	lun.setName(name);
            lun.setQtree(qtree);
            lun.setVolumeName(vol);
            lun.setPath(path);
        	lun.setUuid(lunInfo.getChildContent("uuid"));
            lun.setType(lunInfo.getChildContent("multiprotocol-type"));
            lun.setShareState(lunInfo.getChildContent("share-state"));
            lun.setSerial(lunInfo.getChildContent("serial-number"));
            lun.setOnline(Boolean.parseBoolean(lunInfo.getChildContent("online")));
            lun.setReadOnly(Boolean.parseBoolean(lunInfo.getChildContent("read-only")));
            lun.setCreationTimestamp(Utils.parseLong(lunInfo.getChildContent("creation-timestamp")));
            lun.setSpaceReserve(Boolean.parseBoolean(lunInfo.getChildContent("is-space-reservation-enabled")));
            // A missing size or size-used reads as 0, so free size equals total size when
            // size-used is absent.
            lun.setTotalSize(lunInfo.getChildLongValue("size",0));
            lun.setUsedSize(lunInfo.getChildLongValue("size-used",0));
            lun.setFreeSize(lun.getTotalSize()-lun.getUsedSize());
            lun.setDeviceId(lunInfo.getChildIntValue("device-id",0));
            // prefix-size is parsed with no default. It is always among the desired attributes
            // requested for lun-get-iter.
            lun.setPrefixBytes(Long.parseLong(lunInfo.getChildContent("prefix-size")));

            // qos policy group
            if (StringUtils.isReal(lunInfo.getChildContent("qos-policy-group"))) {
                lun.setQosPolicyGroup(lunInfo.getChildContent("qos-policy-group"));
                NtapQosThroughput qosValue = controllerUtil.qosUtil.populateQos(lun.getQosPolicyGroup(), dataVServer);
                lun.setQosMaxThroughput(qosValue);
            }
            String lunClass = null;
            // A lun without a class is treated as "regular". That class decides below whether lun
            // maps are loaded.
            try {
                lunClass = lunInfo.getChildContent("class");
            } catch (Throwable e) {
                // ignore - field not present
            }
            if (lunClass == null) {
                lunClass = "regular";
            }
            lun.setLunClass(lunClass);

            long maxResizeSize = -1;

            // Each lun gets its own connection because getLun runs on pool threads; it is closed
            // once geometry and maps are done. When no connection can be had, maxResizeSize and
            // maps are not set at all.
            NaServer threadNaServer = controllerUtil.getNaServer(dataVServer);
            if (threadNaServer != null) {

                // Get max resize size
                NaElement executeApi = new NaElement("lun-get-geometry");
                try {
                	// Geometry is fetched only when the preference asks for it. Otherwise
                	// maxResizeSize stays -1, meaning unknown.
                	if (controllerUtil.prefs.getWantsLunGeometry()){
	                	logger.trace("Calling lun-get-geometry for " + path);
	                    executeApi.addNewChild("path", path);
	                    // 1260000 ms is 21 minutes, passed as the cache duration for this call.
	                    NaElement lunGeometryInfo = controllerUtil.invokeZAPI(dataVServer, threadNaServer, executeApi, 1260000);
	                    maxResizeSize = lunGeometryInfo.getChildLongValue("max-resize-size", 0);
                	}
                } catch (NaAPIFailedException e) {
                    dataVServer.setErrorEncountered(true);
                } catch (Exception e) {
                	logger.error("getLun: " + dataVServer + " " + lun.getPath() + " failed to get snapmirror status : " + e.getMessage());
                    dataVServer.setErrorMessage("Exception while calling lun-get-geometry" + lun.getPath());
                    dataVServer.setErrorEncountered(true);
                }
                lun.setMaxResizeSize(maxResizeSize);

                // if we're doing lun maps
                if (prefs.wantsLunMaps() || "protocol-endpoint".equals(lunClass) || "protocol_endpoint".equals(lunClass) || "regular".equals(lunClass) || !StringUtils.isReal(lunClass)) {
                	updateLunMapList(dataVServer, threadNaServer, lun); // Treat missing value as regular
                }

                lun.setLastUpdate(new Date());
                threadNaServer.close();
            } else {
            	logger.error("getLun: " + dataVServer + " " + lun.getPath() + " unable to get thread connected to controller.");
            }

        }
        return lun;
    }

    /**
     * C Mode: Takes a lun full path and wraps populateLun(lun.xml) to return an NtapLun object that's populated.
     *
     * @param controller The controller of the input lun
     * @param naServer The controller API server to use.
     * @param lunPath Full path to lun starting at "/vol..."
     * @return A {@see NtapLun lun} object or null if path cannot be found.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    NtapLun getLun(NtapDataVServer controller, NaServer naServer, String lunPath) throws NaAPIFailedException {
    	NtapLun returnMe = null;

    	populateLun(controller, naServer, lunPath);

        Map<String, NtapLun> luns = controller.getLuns();

    	// Returns null when populateLun removed the path because the controller no longer reports
    	// it.
    	if (luns.containsKey(lunPath)) {
    		returnMe = luns.get(lunPath);
    	}

    	return returnMe;
    }

    /**
     * C Mode: Takes a lun full path and wraps populateLun(lun.xml) to return an NtapLun object that's populated.
     *
     * @param controller The controller of the input lun
     * @param naServer The controller API server to use.
     * @param lunPath Full path to lun starting at "/vol..."
     * @param cacheDuration Millis to short cache.
     * @return A {@see NtapLun lun} object or null if path cannot be found.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    NtapLun getLun(NtapDataVServer controller, NaServer naServer, String lunPath,
            long cacheDuration) throws NaAPIFailedException {
    	NtapLun returnMe = null;

    	// Same as the three-argument getLun, but the lookup may be served from a response cached
    	// for cacheDuration milliseconds.
    	populateLun(controller, naServer, lunPath, cacheDuration);

        Map<String, NtapLun> luns = controller.getLuns();

    	if (luns.containsKey(lunPath)) {
    		returnMe = luns.get(lunPath);
    	}

    	return returnMe;
    }

    /**
     * 7-mode: Takes an {@see NaElement} containing attributes about an input lunpath and converts them into an NtapLun object.
     * It's a little bit more efficient than getLun (NaServer) where the lunInfo is built.
     *
     * @param filer The controller of the input lun
     * @param lunInfo XML info about the LunPath
     * @return A {@see NtapLun lun} object.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    NtapLun getLun(NtapFiler filer, NaElement lunInfo) throws NaAPIFailedException, IOException, NaAuthenticationException, NaProtocolException {
    	String path = lunInfo.getChildContent("path");
    	logger.trace("getLun: start " + lunInfo);

    	// The name is first set to the full path and replaced below once the path is split.
    	NtapLun lun = new NtapLun();
    	lun.setName(lunInfo.getChildContent("path"));
    	Matcher m = ControllerUtil.volAndQtreePat.matcher(path);
        String vol = "unknown", name = "unknown", qtree = "unknown";
        if (m.find()) {
        	logger.debug("returning (qtree) " + m.group(1));
            vol = m.group(1);
            qtree = m.group(2);
            name = m.group(3);
        } else {
            m = ControllerUtil.volOnly.matcher(path);
            if (m.find()) {
            	logger.debug("returning (no qtree) " + m.group(1));
                vol = m.group(1);
                name = m.group(2);
                qtree = null;
            } else {
            	logger.error("Unable to find volume or qtree info from " + path);
            }
        }
        logger.debug("buildLun: path elements; vol="+vol+" qtree="+qtree+" name="+name);
        if (path != null) {
            lun = new NtapLun();
            lun.setName(name);
            lun.setQtree(qtree);
            lun.setVolumeName(vol);
            lun.setPath(path);
        	lun.setUuid(lunInfo.getChildContent("uuid"));
            lun.setType(lunInfo.getChildContent("multiprotocol-type"));
            lun.setShareState(lunInfo.getChildContent("share-state"));
            lun.setSerial(lunInfo.getChildContent("serial-number"));
            lun.setOnline(Boolean.parseBoolean(lunInfo.getChildContent("online")));
            lun.setCreationTimestamp(Utils.parseLong(lunInfo.getChildContent("creation-timestamp")));
            lun.setReadOnly(Boolean.parseBoolean(lunInfo.getChildContent("read-only")));
            lun.setSpaceReserve(Boolean.parseBoolean(lunInfo.getChildContent("is-space-reservation-enabled")));
            lun.setTotalSize(lunInfo.getChildLongValue("size",0));
            lun.setUsedSize(lunInfo.getChildLongValue("size-used",0));
            lun.setFreeSize(lun.getTotalSize()-lun.getUsedSize());
            lun.setDeviceId(lunInfo.getChildIntValue("device-id",0));

            long maxResizeSize = -1;

            NaServer threadNaServer = controllerUtil.getNaServer(filer);
            if (threadNaServer != null) {

                // Get max resize size
                NaElement executeApi = new NaElement("lun-get-geometry");
                // On 7-mode geometry is always fetched, with no preference check.
                try {
                    logger.trace("Calling lun-get-geometry for " + path);
                    executeApi.addNewChild("path", path);
                    NaElement lunGeometryInfo = controllerUtil.invokeZAPI(filer, threadNaServer, executeApi, 1260000);
                    maxResizeSize = lunGeometryInfo.getChildLongValue("max-resize-size", 0);
                } catch (NaAPIFailedException e) {
                    filer.setErrorEncountered(true);
                } catch (Exception e) {
                	logger.error("getLun: " + filer + " " + lun.getPath() + " failed to get snapmirror status : " + e.getMessage());
                    filer.setErrorMessage("Exception while calling lun-get-geometry" + lun.getPath());
                    filer.setErrorEncountered(true);
                }

                long prefix = 0L;

                // 7-mode has no API field for the prefix size, so it is read from diag-level "lun
                // show -v" output. On a vfiler the call goes to the physical filer as "vfiler run
                // <name>".
                NaServer localNaServer = threadNaServer;
                try {
                    logger.trace("Calling system-cli (lun show -v) for " + name);
                    NaElement xi = new NaElement("system-cli");
                    xi.addNewChild("priv", "diag");
                    NaElement xa = new NaElement("args");
                    if (filer.isVfiler() &&  filer.getPhysicalFiler() != null) {
                        localNaServer = controllerUtil.getNaServer(filer.getPhysicalFiler());
                        xa.addNewChild("arg", "vfiler");
                        xa.addNewChild("arg", "run");
                        xa.addNewChild("arg", filer.getName());
                    }
                    xa.addNewChild("arg", "lun");
                    xa.addNewChild("arg", "show");
                    xa.addNewChild("arg", "-v");
                    xa.addNewChild("arg", path);
                    xi.addChildElem(xa);
                    // 10*60*1000 ms is 10 minutes, passed as the cache duration for this call.
                    NaElement xo = controllerUtil.invokeZAPI(filer, localNaServer, xi, 10 * 60 * 1000);
                    if (xo == null) {
                        throw new NullPointerException("invokeZAPI returned null");
                    }
                    NaElement cliOutput = xo.getChildByName("cli-output");
                    if (cliOutput == null) {
                        throw new Exception("cli-output node not found");
                    }
                    String output = cliOutput.getContent();
                    if (output == null || output.length() == 0) {
                        throw new Exception("cli-output had no content");
                    }
                    // Splits on each newline plus any leading whitespace of the next line. Every
                    // line is tried against prefixPattern; if several match, the last non-empty
                    // match wins.
                    final String[] outputLines = output.trim().split("\\n\\s*");
                    for (String line: outputLines) {
                        final Matcher prefixMatcher = ControllerUtil.prefixPattern.matcher(line);
                        if (prefixMatcher.find()) {
                            final String sPrefix = prefixMatcher.group(1);
                            if (sPrefix.length() > 0) {
                                prefix = Integer.parseInt(sPrefix);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("Couldn't get LUN verbose info", e);
                } finally {
                    closeIfOther(localNaServer, threadNaServer);
                }

                lun.setPrefixBytes(prefix);
                lun.setMaxResizeSize(maxResizeSize);

                // Maps are always requested on 7-mode, but updateLunMapList may still skip them
                // based on class and preference.
                updateLunMapList(filer, threadNaServer, lun);

                lun.setLastUpdate(new Date());
                threadNaServer.close();
            } else {
            	logger.error("getLun: " + filer + " " + lun.getPath() + " unable to get thread connected to controller.");
            }
        }
        return lun;
    }



    /**
     * Get a list of all the lun mappings for all initiator groups.
     *
     * @param controller The controller to get the mappings from
     * @return A list of {@see NtapLunMapInfo lun mapping info}.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    List<NtapLunMapInfo> getLunInitListMap(NtapController controller, NaServer naServer) throws NaAPIFailedException {
        NaElement xo = null;
        List<NtapLunMapInfo> returnme = new ArrayList<NtapLunMapInfo>();
        String nextTag = null;
        // Paged by next-tag, with max-records only when iteratorSize is positive. Every mapping of
        // every igroup comes back as one flat list.
        do {
            NaElement xi = new NaElement("lun-map-get-iter");
            if(controllerUtil.iteratorSize > 0)
                xi.addNewChild("max-records", ""+controllerUtil.iteratorSize);
            if (nextTag != null)
                xi.addNewChild("tag", nextTag);

            try {
                xo = controllerUtil.invokeZAPI(controller, naServer, xi, 10*60*1000);
                // A response without attributes-list ends the call with an empty list.
                if(xo.getChildByName("attributes-list") == null) {
                    return new ArrayList<NtapLunMapInfo>();  //no associations found
                }
                List<NaElement> maps = ControllerUtil.getChildren(xo.getChildByName("attributes-list").getChildren());
                for (NaElement map: maps) {
                    String iGroup = map.getChildContent("initiator-group");
                    String path = map.getChildContent("path");
                	// A missing lun-id reads as 0.
                	int lunID = map.getChildIntValue("lun-id",0);

                	NtapLunMapInfo lunMapInfo = new NtapLunMapInfo(iGroup, lunID, path);
                    returnme.add(lunMapInfo);
                }
            } catch (Exception e) {
            	e.printStackTrace();
            	logger.error("unable to get lun mappings", e);
            	throw controllerUtil.makeNaAPIFailedException("unable to get lun mappings." + e.getMessage(), e);
            }
            nextTag = xo.getChildContent("next-tag");
        } while (nextTag != null);

        logger.debug("leaving getLunInitListMap");
        return returnme;
    }

    /**
     * Get a list of all the lun bindings for all vvols.
     *
     * @param controller The controller to get the bindings from
     * @return A list of {@see NtapLunBindInfo lun binding info}.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    List<NtapLunBindInfo> getLunBindInfo(NtapController controller, NaServer naServer) throws NaAPIFailedException {
        NaElement xo = null;
        List<NtapLunBindInfo> returnme = new ArrayList<NtapLunBindInfo>();
        String nextTag = null;
        do {
            NaElement xi = new NaElement("lun-bind-get-iter");
            if(controllerUtil.iteratorSize > 0)
                xi.addNewChild("max-records", ""+controllerUtil.iteratorSize);
            if (nextTag != null)
                xi.addNewChild("tag", nextTag);

            try {
                xo = controllerUtil.invokeZAPI(controller, naServer, xi, 10*60*1000);
                if(xo.getChildByName("attributes-list") == null) {
                    return new ArrayList<NtapLunBindInfo>();  //no associations found
                }
                List<NaElement> binds = ControllerUtil.getChildren(xo.getChildByName("attributes-list").getChildren());
                for (NaElement bind: binds) {
                    String pePath = bind.getChildContent("protocol-endpoint-path");
                    // The vserver name is resolved through MCCManager with the controller id, not
                    // taken straight from the response.
                    String vServer = MCCManager.getInstance(controllerUtil.controllerManager).getVserverNameMightBeFailedOver(controller.getId(), bind.getChildContent("vserver"));
                    int refCount = bind.getChildIntValue("reference-count",0);
                    boolean isOptimal = Boolean.parseBoolean(bind.getChildContent("is-optimal"));
                    // Missing reference-count and secondary-lun read as 0; a missing is-optimal
                    // reads as false.
                    long secLunId = bind.getChildLongValue("secondary-lun",0);
                    String vvolPath = bind.getChildContent("vvol-path");
                    NtapLunBindInfo lunBindInfo = new NtapLunBindInfo(isOptimal, pePath, refCount, secLunId, vServer, vvolPath);
                    returnme.add(lunBindInfo);
                }
            } catch (Exception e) {
            	e.printStackTrace();
            	logger.error("unable to get vvol lun bindings", e);
            	throw controllerUtil.makeNaAPIFailedException("unable to get vvol lun bindings." + e.getMessage(), e);
            }
            nextTag = xo.getChildContent("next-tag");
        } while (nextTag != null);

        logger.debug("leaving getLunBindInfo");
        return returnme;
    }

    /**
     * Get the size allowed when fragmenting lun attributes based on the controller version.
     *
     * @param controller The controller the attributes are stored on
     * @return the size of the fragmentation block
     */
    private int getEffectiveFragmentationSizeValue(NtapDataVServer controller) {
        if (controller.isSNOrLater()) {
            return LUN_ATTRIBUTE_SIZE_FRAGMENTATION_VALUE;
        }
        return 450;
    }

    /**
     * Sets the specified LUN attribute.
     * Caches are blasted if success.
     *
     * @param controller The controller where the lun lives.
     * @param naServer The controller API server to use.
     * @param lunPath The lun thats been locked. /vol/vol0/mylun.lun
     * @param key The key in the lock map to use.
     * @param value The value of the lock map to use.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    void lunSetAttribute(NtapDataVServer controller, NaServer naServer, String lunPath, String key, String value) throws NaAPIFailedException  {
    	int counter = 0;
    	// Long values are stored under several keys: the first chunk under key, then key_1, key_2,
    	// and so on. With the SN-or-later size of 3900, an 8000-character value goes out as 3900,
    	// 3900 and 200 characters under key, key_1 and key_2. lunGetAttribute reassembles them.
    	for (String newValue : StringUtils.splitIntoChunks(value, getEffectiveFragmentationSizeValue(controller))) {
            NaElement lunApi = new NaElement("lun-set-attribute");
            // A chunk that is not real is sent as lun-unset-attribute under the same numbered key,
            // with no value child.
            if (!StringUtils.isReal(newValue)) {
            	lunApi = new NaElement("lun-unset-attribute");
            }
            lunApi.addNewChild("path", lunPath);
            String localKey = key;
            if (counter > 0) {
            	localKey = key + "_" + counter;
            }
            lunApi.addNewChild("name", localKey);
            if (StringUtils.isReal(newValue)) {
            	lunApi.addNewChild("value", newValue);
            }
            try {
              controllerUtil.invokeZAPI(controller, naServer, lunApi, 0);
              controllerUtil.blastCacheValues("lun-");
            } catch (Exception e) {
                // A failed set is always rethrown. A failed unset is ignored, since the attribute
                // may not exist.
                if (StringUtils.isReal(newValue)) {
                    throw controllerUtil.makeNaAPIFailedException("Unable to set lun attribute of "+key+"="+value+" on "
                            + lunPath + ".  Error: " + e.getMessage(), e);
                }
              // if this exception is thrown on attributes not found...
              // its ok to ignore.
            }
            counter++;
        }
    }

    /**
     * Get the specified LUN attribute.
     * Caches are not blasted if success.
     *
     * @param controller The controller where the lun lives.
     * @param naServer The controller API server to use.
     * @param lunPath The lun thats been locked. /vol/vol0/mylun.lun
     * @param key The key in the lock map to use.
     * @return The value for the key. Will return null if not found.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    String lunGetAttribute(NtapDataVServer controller, NaServer naServer, String lunPath, String key) throws NaAPIFailedException  {
    	String candidate = lunGetAttributeInner(controller, naServer, lunPath, key);

    	// A value split by lunSetAttribute fills its first chunk to exactly the fragment size, so
    	// only that length triggers reading the "_1", "_2", ... keys. A first value shorter than
    	// the fragment size is returned as is.
    	if (candidate != null && candidate.length() == getEffectiveFragmentationSizeValue(controller)) {
    		int counter = 0;
    		// Chunks are appended until a key comes back null or not real. A 3900-character value
    		// stored on an SN-or-later controller therefore costs one extra lookup of key_1, which
    		// returns null.
    		while (true) {
    			counter++;
    			String newVal = lunGetAttributeInner(controller, naServer, lunPath, key + "_" + counter);
    			if (!StringUtils.isReal(newVal)) {
    				return candidate;
    			}
    			candidate = candidate + newVal;
    		}
    	}

    	return candidate;
    }

    /**
     * Get the specified LUN attribute.
     * Caches are not blasted if success.
     *
     * @param controller The controller where the lun lives.
     * @param naServer The controller API server to use.
     * @param lunPath The lun thats been locked. /vol/vol0/mylun.lun
     * @param key The key in the lock map to use.
     * @return The value for the key. Will return null if not found.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    String lunGetAttributeInner(NtapDataVServer controller, NaServer naServer, String lunPath, String key) throws NaAPIFailedException  {
        NaElement lunApi = new NaElement("lun-get-attribute");
        lunApi.addNewChild("path", lunPath);
        lunApi.addNewChild("name", key);
        try {
          NaElement xo = controllerUtil.invokeZAPI(controller, naServer, lunApi, 10*60*1000);
          return xo.getChildContent("value");
        } catch (NaAPIFailedException nfe) {
        	// A missing attribute is reported as null, not as an error; this is what ends the
        	// chunk loop in lunGetAttribute. Any other API failure is rethrown unchanged.
        	if (nfe.getMessage() != null && nfe.getMessage().contains("No such attribute")) {
        		return null;
        	}

            throw nfe;
        } catch (Exception e) {
            throw controllerUtil.makeNaAPIFailedException("Unable to get lun attribute of "+key+" on "
                    + lunPath + ".  Error: " + e.getMessage(), e);
        }
    }


    /**
     * Binds or unbinds a vvol lun to a protocol endpoint.
     * Caches are blasted if success.
     *
     * @param controller The controller where the lun lives.
     * @param naServer The controller API server to use.
     * @param vvolPePath The protocol endpoint path.
     * @param vvolPath The vvol lun path.
     * @param bind True to bind, false to unbind.
     * @return The protocol endpoint identifier and the secondary lun when binding, otherwise an empty list.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    List <String> lunBindUnbind(NtapDataVServer controller, NaServer naServer, String vvolPePath, String vvolPath, boolean bind) throws NaAPIFailedException {
        NaElement moveLunApi = new NaElement("lun-bind");
        if (!bind) {
            moveLunApi = new NaElement("lun-unbind");
        }
        moveLunApi.addNewChild("protocol-endpoint-path", vvolPePath);
        moveLunApi.addNewChild("vvol-path", vvolPath);
        try {
            NaElement xo = controllerUtil.invokeZAPI(controller, naServer, moveLunApi, 0);
            controllerUtil.blastCacheValues("lun-");
            if (bind) {
                // On bind the list holds two entries in this order: the protocol endpoint
                // identifier, then the secondary lun. Unbind returns an empty list.
                return Utils.toList(xo.getChildContent("protocol-endpoint-identifier"), xo.getChildContent("secondary-lun"));
            } else {
                return new ArrayList<>();
            }
        } catch (Exception e) {
            throw controllerUtil.makeNaAPIFailedException("Failed to bind lun from :"
                            + vvolPath + "to: " + vvolPePath + ".  Error: " + e.getMessage(), e);
        }
    }

    /**
     * Moves the lun to a specified path. No Force flag.
     * Caches are blasted if success.
     *
     * @param controller The controller where the lun lives.
     * @param naServer The controller API server to use.
     * @param sourcePath The path of the lun to move.
     * @param destPath The path to move it to.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    void lunMove(NtapController controller, NaServer naServer, String sourcePath, String destPath) throws NaAPIFailedException {
        logger.debug("MoveLun: " + sourcePath + " to new path:" + destPath);
        NaElement moveLunApi = new NaElement("lun-move");
        moveLunApi.addNewChild("path", sourcePath);
        moveLunApi.addNewChild("new-path", destPath);
        try {
            controllerUtil.invokeZAPI(controller, naServer, moveLunApi, 0);
            controllerUtil.blastCacheValues("lun-");
            logger.info("Moved lun from :" + sourcePath + " to: " + destPath + ".");
        } catch (Exception e) {
            logger.error("Failed to move lun from :" + sourcePath + " to: " + destPath + ".", e);
            throw controllerUtil.makeNaAPIFailedException("Failed to move lun from :"
                    + sourcePath + "to: " + destPath + ".  Error: " + e.getMessage(), e);
        }
    }

    /**
     * Maps a particular lun to a group specified
     * it will optionally force the mapping
     * and return the LunId that is assigned
     * @throws NaAPIFailedException
     */
    int mapLun(NtapController controller, NaServer naServer, String lunPath,
            String igroup) throws NaAPIFailedException {
        return mapLun(controller, naServer, lunPath, igroup, -1, false);
    }

    /**
     * Maps a particular lun to a group specified
     * it will optionally force the mapping
     * and return the LunId that is assigned
     * @throws NaAPIFailedException
     */
    int mapLun(NtapController controller, NaServer naServer, String lunPath,
            String igroup, Integer lunId) throws NaAPIFailedException {
        return mapLun(controller, naServer, lunPath, igroup, lunId, false);
    }

    /**
     * Maps a particular lun to a group specified
     * it will optionally force the mapping
     * and return the LunId that is assigned
     * @throws NaAPIFailedException
     */
    int mapLun(NtapController controller, NaServer naServer, String lunPath,
            String igroup, Integer lunId, Boolean force) throws NaAPIFailedException {
        logger.debug("mapLun: " + lunPath + " to igroup:" + igroup + "with lunId:" + lunId + "using flag force:" + force);
        int newLunId = -1;
        NaElement mapLunApi = new NaElement("lun-map");
        mapLunApi.addNewChild("path", lunPath);
        mapLunApi.addNewChild("initiator-group", igroup);
        // A null or negative lunId, such as the -1 sent by the short overloads, leaves the lun id
        // for the controller to pick.
        if ( lunId != null && lunId > -1 ) {
        	mapLunApi.addNewChild("lun-id", lunId.toString());
        }

        // force is sent only when it is Boolean.TRUE; null and FALSE send nothing.
        if (Boolean.TRUE.equals(force)) {
        	mapLunApi.addNewChild("force", force.toString());
        }

        try {
            NaElement mapApiOutput = controllerUtil.invokeZAPI(controller, naServer, mapLunApi, 0);
            controllerUtil.blastCacheValues("lun-");
            // A missing lun-id-assigned reads as 0.
            newLunId = mapApiOutput.getChildIntValue("lun-id-assigned", 0);
            logger.info("Mapped " + lunPath + " to " + newLunId + ".");
        } catch (NaAPIFailedException e) {
            // error code 9023: the lun is already mapped to this group
            if (e.getErrno()== 9023) {
                logger.warn("Controller reported that this lun ("+lunPath+") is already mapped to this group ("+igroup+").");
            } else {
                logger.error("Failed to map lun " + lunPath + " to " + igroup + ".", e);
                throw controllerUtil.makeNaAPIFailedException("Failed to map lun"
                        + lunPath + ".  Error: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            logger.error("Failed to map lun " + lunPath + ".", e);
            throw controllerUtil.makeNaAPIFailedException("Failed to map lun"
                    + lunPath + ".  Error: " + e.getMessage(), e);
        }

        // Refreshes igroup data on the cached lun. If the path is not cached, lun is null and
        // updateLunMapList returns at once.
        NtapLun lun = controller.getLuns().get(lunPath);
        updateLunMapList(controller, naServer, lun);

        logger.debug("MapLun Completed for lun:" + lunPath + "with id:" + newLunId);
        return newLunId;
    }

    /**
     * Moves the lun.
     *
     * @param controller The controller where the lun lives
     * @param naServer The controller API server to use.
     * @param sourcePath The source path of the lun.
     * @param destPath The dest path of the lun
     * @throws NaAPIFailedException the controller returned an API error;
     */
    void moveLun(NtapController controller, NaServer naServer, String sourcePath, String destPath) throws NaAPIFailedException {
        NaElement xi = new NaElement("lun-move");
        xi.addNewChild("path", sourcePath);
        xi.addNewChild("new-path", destPath);

        try {
          controllerUtil.invokeZAPI(controller, naServer, xi, 0);
          controllerUtil.blastCacheValues("lun-");
          logger.info("moved  " + sourcePath + " " + destPath);
        } catch (Exception e) {
            logger.error("Failed to move lun "+sourcePath+"to "+destPath, e);
            throw controllerUtil.makeNaAPIFailedException("Failed to move lun "
                    +sourcePath+"to "+destPath+". Error: " + e.getMessage(), e);
        }
    }

    /**
     * Take a lun offline.
     *
     * @param controller The controller where the lun lives
     * @param naServer The controller API server to use.
     * @param lunPath The path of the lun to bring offline.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    void offlineLun(NtapController controller, NaServer naServer, String lunPath) throws NaAPIFailedException {
        NaElement offlineLunApi = new NaElement("lun-offline");
        offlineLunApi.addNewChild("path", lunPath);
        try {
            controllerUtil.invokeZAPI(controller, naServer, offlineLunApi, 0);
            controllerUtil.blastCacheValues("lun-");
            logger.info("Offline lun:" + lunPath + ".");
        } catch (NaAPIFailedException e) {
            // errno 9014 is not treated as a failure; every other API error is rethrown.
            if(e.getErrno() != 9014) {
                logger.error("Failed to offline "+ lunPath + ".", e);
                throw controllerUtil.makeNaAPIFailedException("Failed to offline lun"
                        + lunPath + ".  Error: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            logger.error("Failed to offline lun "+ lunPath + ".", e);
            throw controllerUtil.makeNaAPIFailedException("Failed to offline lun"
                    + lunPath + ".  Error: " + e.getMessage(), e);
        }
    }

    /**
     * Bring a lun online.
     *
     * @param controller The controller where the lun lives
     * @param naServer The controller API server to use.
     * @param lunPath The path of the lun to bring online.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    void onlineLun(NtapController controller, NaServer naServer, String lunPath) throws NaAPIFailedException {
        NaElement offlineLunApi = new NaElement("lun-online");
        offlineLunApi.addNewChild("path", lunPath);
        try {
            controllerUtil.invokeZAPI(controller, naServer, offlineLunApi, 0);
            controllerUtil.blastCacheValues("lun-");
            logger.info("Online lun:" + lunPath + ".");
        } catch (NaAPIFailedException e) {
            // errno 9015 is not treated as a failure; every other API error is rethrown.
            if(e.getErrno() != 9015) {
                logger.error("Failed to online "+ lunPath + ".", e);
                throw controllerUtil.makeNaAPIFailedException("Failed to online lun"
                        + lunPath + ".  Error: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            logger.error("Failed to online lun "+ lunPath + ".", e);
            throw controllerUtil.makeNaAPIFailedException("Failed to online lun"
                    + lunPath + ".  Error: " + e.getMessage(), e);
        }
    }

    /**
     * Populates the {@see NtapLun lun} in the controller object.  It also
     * makes {@see NtapLunMapInfo lun mapping info} available to associate the
     * lun with an initiator.
     *
     * @param dataVServer The controller to populate.
     * @param naServer The controller API server to use.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    void populateLun(NtapDataVServer dataVServer, NaServer naServer, String lunPath) throws NaAPIFailedException {
    	logger.debug("populateLun (C-mode): start");
        Map<String, NtapLun> luns = dataVServer.getLuns();
        String nextTag=null;
        boolean foundAny = false;

        if (luns == null) {
            luns = new HashMap<String, NtapLun>();
            dataVServer.setLuns(luns);
        }
        // A full refresh (null lunPath) empties the cached map first, so luns no longer on the
        // controller disappear. A single-path refresh only adds or replaces that one entry.
        if (lunPath == null) {
        	luns.clear();
        }
        // Pages through lun-get-iter. max-records is sent only when iteratorSize is positive, and
        // each later page carries the previous next-tag. The loop ends when next-tag is absent or
        // a page has no attributes-list.
        do {
            NaElement xi = new NaElement("lun-get-iter");
            if (lunPath != null) {
                NaElement query = new NaElement("query");
            	NaElement queryAttributes = new NaElement("lun-info");
            	queryAttributes.addNewChild("path", lunPath);
            	query.addChildElem(queryAttributes);
                xi.addChildElem(query);
            }

            if(controllerUtil.iteratorSize > 0) {
                xi.addNewChild("max-records", ""+controllerUtil.iteratorSize);
            }
            if (nextTag != null) {
                xi.addNewChild("tag", nextTag);
            }

            // only request the attributes that are used
            xi.addChildElem(getCModeLunDesiredAttributes(dataVServer));

            NaElement xo = controllerUtil.invokeZAPI(dataVServer, naServer, xi, 10*60*1000);

            // found nothing.
            if(xo.getChildByName("attributes-list") == null) {
            	break;
            }

        	foundAny = true;

            // LETS USE A THREAD POOL TO GET LUNS INFO.
            ExecutorService pool = Executors.newFixedThreadPool(maxRunningLunTaskThreads);
            try
            {
                // create a completion service executor ,
                // pass the thread pool
                CompletionService<NtapLun> completionService = new ExecutorCompletionService<NtapLun>(pool);
                List<NaElement> lunAttributes = ControllerUtil.getChildren(xo.getChildByName("attributes-list").getChildren());
                for (final NaElement lunInfo: lunAttributes) {
                    // build the lun info on the thread.
                    completionService.submit(new NtapCallable<NtapLun>() {
                        // A lun that fails to build is logged, the vserver is flagged with an
                        // error, and null is returned. That lun is left out of the map, and the
                        // rest of the page is still loaded.
                        public NtapLun callLocal() {
                            try {
                                return getLun(dataVServer, lunInfo);
                            } catch (Exception e) {
                                logger.error("populateLun (C-mode): "
                                        + dataVServer + " Unable to getLun using:\n" + lunInfo + "\n", e);

                                dataVServer.setErrorEncountered(true);
                                return null;
                            }
                        }
                    });
                }

                // read from the completed jobs
                int n = lunAttributes.size();
                // Exactly one take() per submitted task, so every result of this page is read
                // before the pool is shut down.
                for(int t = 0; t < n; t++) {
                    Future<NtapLun> f = null;
                    NtapLun lun = null;
                    try {
                        f = completionService.take();
                        lun = f.get();
                    } catch (InterruptedException e) {
                        dataVServer.setErrorEncountered(true);
                        dataVServer.setErrorMessage("Internal ERROR InterruptedException.");
                        logger.error("populateLun (C-mode): "
                                + dataVServer + " Unable to load lun.", e);
                    } catch (ExecutionException e) {
                        dataVServer.setErrorEncountered(true);
                        dataVServer.setErrorMessage("Internal ERROR ExecutionException.");
                        logger.error("populateLun (C-mode): "
                                + dataVServer + " Unable to load lun.", e);
                    }
                    // Null results and results lost to InterruptedException or ExecutionException
                    // are skipped. The map is keyed by full lun path.
                    if (lun!=null) {
                    	luns.put(lun.getPath(), lun);
                    	logger.debug("populateLun (C-mode): "
                                + dataVServer + " added " + lun);
                    }
                }
                dataVServer.setLuns(luns);
            }
            finally {
                //OK, Now we can cleanup.
                pool.shutdownNow();
            }
            nextTag = xo.getChildContent("next-tag");
        } while (nextTag != null);

        // If a single-path query returned no attributes-list at all, the lun no longer exists, so
        // its stale cache entry is dropped.
        if (!foundAny && StringUtils.isReal(lunPath)) {
        	dataVServer.getLuns().remove(lunPath);
        }

    	logger.debug("populateLun (C-mode): end");
    }

    /**
     * Populates the {@see NtapLun lun} in the controller object.  It also
     * makes {@see NtapLunMapInfo lun mapping info} available to associate the
     * lun with an initiator.
     * This variant uses the given cache duration for the lookup.
     * @param dataVServer The controller to populate.
     * @param naServer The controller API server to use.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    void populateLun(NtapDataVServer dataVServer, NaServer naServer, String lunPath, long cacheDuration) throws NaAPIFailedException {
    	logger.debug("populateLun (C-mode): start");
        Map<String, NtapLun> luns = dataVServer.getLuns();
        String nextTag=null;
        boolean foundAny = false;
        // Unlike the three-argument form, a null lunPath does not clear the map here. Entries are
        // only added or replaced, except for the single-path removal at the end.
        do {
            NaElement xi = new NaElement("lun-get-iter");
            if (lunPath != null) {
                NaElement query = new NaElement("query");
            	NaElement queryAttributes = new NaElement("lun-info");
            	queryAttributes.addNewChild("path", lunPath);
            	query.addChildElem(queryAttributes);
                xi.addChildElem(query);
            }
            // only request the attributes that are used
            xi.addChildElem(getCModeLunDesiredAttributes(dataVServer));
            if(controllerUtil.iteratorSize > 0) {
                xi.addNewChild("max-records", ""+controllerUtil.iteratorSize);
            }
            if (nextTag != null) {
                xi.addNewChild("tag", nextTag);
            }
            // The caller's cacheDuration is passed to invokeZAPI in place of the fixed 10 minutes
            // (10*60*1000 ms) used by the three-argument form.
            NaElement xo = controllerUtil.invokeZAPI(dataVServer, naServer, xi, cacheDuration);

            // found nothing.
            if(xo.getChildByName("attributes-list") == null) {
                break;
            }

            foundAny = true;

            // LETS USE A THREAD POOL TO GET LUNS INFO.
            ExecutorService pool = Executors.newFixedThreadPool(maxRunningLunTaskThreads);
            try
            {
                // create a completion service executor ,
                // pass the thread pool
                CompletionService<NtapLun> completionService = new ExecutorCompletionService<NtapLun>(pool);
                List<NaElement> lunAttributes = ControllerUtil.getChildren(xo.getChildByName("attributes-list").getChildren());
                for (final NaElement lunInfo: lunAttributes) {
                    // build the lun info on the thread.
                    completionService.submit(new NtapCallable<NtapLun>() {
                        public NtapLun callLocal() {
                            try {
                                return getLun(dataVServer, lunInfo);
                            } catch (Exception e) {
                                logger.error("populateLun (C-mode): "
                                        + dataVServer + " Unable to getLun using:\n" + lunInfo + "\n", e);

                                dataVServer.setErrorEncountered(true);
                                return null;
                            }
                        }
                    });
                }

                // read from the completed jobs
                int n = lunAttributes.size();
                for(int t = 0; t < n; t++) {
                    Future<NtapLun> f = null;
                    NtapLun lun = null;
                    try {
                        f = completionService.take();
                        lun = f.get();
                    } catch (InterruptedException e) {
                        dataVServer.setErrorEncountered(true);
                        dataVServer.setErrorMessage("Internal ERROR InterruptedException.");
                        logger.error("populateLun (C-mode): "
                                + dataVServer + " Unable to load lun.", e);
                    } catch (ExecutionException e) {
                        dataVServer.setErrorEncountered(true);
                        dataVServer.setErrorMessage("Internal ERROR ExecutionException.");
                        logger.error("populateLun (C-mode): "
                                + dataVServer + " Unable to load lun.", e);
                    }
                    if (lun!=null) {
                        luns.put(lun.getPath(), lun);
                        logger.debug("populateLun (C-mode): "
                                + dataVServer + " added " + lun);
                    }
                }
                dataVServer.setLuns(luns);
            }
            finally {
                //OK, Now we can cleanup.
                pool.shutdownNow();
            }
            nextTag = xo.getChildContent("next-tag");
        } while (nextTag != null);

        if (!foundAny && StringUtils.isReal(lunPath)) {
        	dataVServer.getLuns().remove(lunPath);
        }

    	logger.debug("populateLun (C-mode): end");
    }

    /**
     * Populates the {@see NtapLun lun} in the controller object.  It also
     * makes {@see NtapLunMapInfo lun mapping info} available to associate the
     * lun with an initiator.
     *
     * @param filer The controller to populate.
     * @param naServer The controller API server to use.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    void populateLun(NtapFiler filer, NaServer naServer, String lunPath) throws NaAPIFailedException {
        logger.debug("populateLun (7-mode): start " + filer);
        Map<String, NtapLun> luns = filer.getLuns();

        NaElement xi = new NaElement("lun-list-info");
        if (lunPath != null) {
            xi.addNewChild("path", lunPath);
        } else {
            // With no path, results go into a fresh map that replaces the filer's map wholesale,
            // so vanished luns drop out. With a path, the existing map is updated in place.
            luns = new HashMap<String, NtapLun>();
        }

        ExecutorService pool = Executors.newFixedThreadPool(maxRunningLunTaskThreads);
        CompletionService<NtapLun> completionService = new ExecutorCompletionService<NtapLun>(pool);

        try
        {
            NaElement xo = controllerUtil.invokeZAPI(filer, naServer, xi, 10*60*1000);
            // A null response leaves the filer with an empty map on a full refresh, or its
            // unchanged map on a single-path refresh.
            if (xo != null) {
                // LETS USE A THREAD POOL TO GET LUNS INFO.
                List<NaElement> lunElements = ControllerUtil.getChildren(xo.getChildByName("luns").getChildren());

                for (final NaElement lunInfo: lunElements) {
                    // build the lun info on the thread.
                    completionService.submit(new NtapCallable<NtapLun>() {
                        public NtapLun callLocal() {
                            try {
                                return getLun(filer, lunInfo);
                            } catch (Exception e) {
                                logger.error("populateLun (7-mode): "
                                        + filer + " Unable to getLun using:\n" + lunInfo + "\n", e);
                                return null;
                            }
                        }
                    });
                }

                // read from the completed jobs
                int n = lunElements.size();
                // Unlike the C-mode form, any exception here, including from take() or get(),
                // aborts the whole load. The filer's map is then left unchanged and the error is
                // rethrown as NaAPIFailedException.
                for(int t = 0; t < n; t++) {
                    Future<NtapLun> f = completionService.take();
                    NtapLun lun = f.get();
                    if (lun!=null) {
                    	// Luns whose serial number belongs to a vfiler are left out of this
                    	// filer's map.
                    	if (filer.getVfilerLunSN().contains(lun.getSerial())) {
                    		logger.debug("populateLun (7-mode): "
                                    + filer + " not adding lun=" + lun.getSerial() + " " + lun +" because it belongs to a vfiler");
                    	} else {
	                        luns.put(lun.getPath(), lun);
	                        logger.debug("populateLun (7-mode): "
	                                + filer + " added lun=" + lun.getSerial() + " " + lun + " path=" + lun.getPath());
                    	}
                    }
                }
            }
            filer.setLuns(luns);
        } catch (Exception e) {
            logger.error("populateLun (7-mode): "
                    + filer + " Unable to load luns.", e);
            throw controllerUtil.makeNaAPIFailedException("populateLun (7-mode): "
                    + filer + " Unable to load luns." + e.getMessage(), e);
        }
        finally {
            //OK, Now we can cleanup.
            pool.shutdownNow();
        }
        logger.debug("populateLun (7-mode): done " + filer);
    }

    /**
     * Populates the {@see NtapLun luns} in the controller object.  It also
     * makes {@see NtapLunMapInfo lun mapping info} available to associate the
     * luns with an initiator.
     *
     * @param dataVServer The controller to populate.
     * @param naServer The controller API server to use.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    void populateLuns(NtapDataVServer dataVServer, NaServer naServer) throws NaAPIFailedException {
    	populateLun(dataVServer, naServer, null);
    }

    /**
     * Populates the {@see NtapLun luns} in the controller object.  It also
     * makes {@see NtapLunMapInfo lun mapping info} available to associate the
     * luns with an initiator.
     *
     * @param filer The controller to populate.
     * @param naServer The controller API server to use.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    void populateLuns(NtapFiler filer, NaServer naServer) throws NaAPIFailedException {
    	populateLun(filer, naServer, null);
    }

    /**
     * Resizes a particular lun.
     *
     * @param controller The controller where the lun lives.
     * @param naServer The controller API server to use.
     * @param lunPath The path of the lun to resize.
     * @param sizeInBytes The size in bytes to resize to
     * @return The actual size reported by the controller.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    String resizeLun(NtapController controller, NaServer naServer, String lunPath, String sizeInBytes) throws NaAPIFailedException {
    	logger.debug("resizeLun: " + lunPath + " to " + sizeInBytes + " MB.");
    	String size = null;
        NaElement resizeLunApi = new NaElement("lun-resize");
        resizeLunApi.addNewChild("path", lunPath);
        resizeLunApi.addNewChild("size", sizeInBytes);
        // Resize is always forced. The controller's actual-size is returned as a string and may
        // differ from the requested size.
        resizeLunApi.addNewChild("force", Boolean.toString(true));
        try {
            NaElement resizeApiOutput = controllerUtil.invokeZAPI(controller, naServer, resizeLunApi, 0);
            controllerUtil.blastCacheValues("lun-");
            logger.info("Resize lun:" + lunPath + ".");
            // Reaches here only if invokeZAPI returned; a missing actual-size gives null.
            size = resizeApiOutput.getChildContent("actual-size");
        } catch (Exception e) {
            logger.error("Failed to resize lun " + lunPath + ".", e);
            throw controllerUtil.makeNaAPIFailedException("Failed to resize lun"
                    + lunPath + ".  Error: " + e.getMessage(), e);
        }
        return size;
    }



    /**
     * Creates a lun clone of the one passed in from a snapshot.
     *
     * @param controller  the controller
     * @param naServer  the ntap server connection.
     * @param originalLunPath  the fully qualified path to the lun
     * @param targetLunPath  the new fully qualified path to the lun
     * @param snapshotName  the snapshot to clone from
     * @param spaceReserved  true when thin provisioning should be turned off.
     * @throws NaAPIFailedException  when the filer rejects the api call.
     */
    void lunCreateCloneFromSnapshot(NtapFiler controller, NaServer naServer, String originalLunPath,
            String targetLunPath, String snapshotName, boolean spaceReserved)
            throws NaAPIFailedException {

    	// No error handling here: an API failure propagates as thrown by invokeZAPI, and the cache
    	// is then left as it was.
    	NaElement xi = new NaElement("lun-create-clone");
        xi.addNewChild("path", targetLunPath);
        xi.addNewChild("parent-lun-path", originalLunPath);
        xi.addNewChild("parent-snap", snapshotName);
        // spaceReserved is sent as the literal "true" or "false".
        xi.addNewChild("space-reservation-enabled", ""+spaceReserved);

        controllerUtil.invokeZAPI(controller, naServer, xi, 0);
        controllerUtil.blastCacheValues("lun-");
    }

    /**
     * Enables or disables the specified LUN attribute through the CLI.
     * Caches are blasted if success. Errors are only logged.
     *
     * @param filer The controller where the lun lives.
     * @param naServer The controller API server to use.
     * @param lunPath The path of the lun. /vol/vol0/mylun.lun
     * @param attribute The attribute to set.
     * @param enable True to enable, false to disable.
     */
    void setLunAttribute(NtapFiler filer, NaServer naServer, String lunPath, String attribute, boolean enable) {
        // Never throws; every failure is only logged, so callers cannot tell whether the attribute
        // was applied.
        NaElement xi = new NaElement("system-cli");
        // Runs at admin privilege, unlike the diag-level CLI calls used for prefix sizes.
        xi.addNewChild("priv", "admin");
        NaElement xa = new NaElement("args");
        NaServer localNaServer = naServer;

        // On a vfiler the command goes to the physical filer, wrapped as "vfiler run <name>". If
        // that connection cannot be built, naServer is used.
        if (filer.isVfiler() &&  filer.getPhysicalFiler() != null) {
            try {
                localNaServer = controllerUtil.getNaServer(filer.getPhysicalFiler());
            } catch (Exception ex) {
                logger.error("Failed to build naServer for the physical filer", ex);
            }
            xa.addNewChild("arg", "vfiler");
            xa.addNewChild("arg", "run");
            xa.addNewChild("arg", filer.getName());
        }

        xa.addNewChild("arg", "lun");
        xa.addNewChild("arg", "set");
        xa.addNewChild("arg", attribute);
        xa.addNewChild("arg", lunPath);
        xa.addNewChild("arg", enable ? "enable":"disable");
        xi.addChildElem(xa);

        try {
            NaElement xo = controllerUtil.invokeZAPI(filer, localNaServer, xi, 0);
            controllerUtil.blastCacheValues("lun-");
            int rc = xo.getChildIntValue("cli-result-value", 0);
            String output = xo.getChildContent("cli-output");

            // A cli-result-value other than 1 counts as failure. Output longer than one character
            // after a result of 1 is logged as a warning, not as success.
            if (rc != 1) {
                logger.error("Unable to set LUN Attribute."+output);
            } else if (output !=null && output.length() > 1) {
                logger.warn("Unable to set LUN Attribute."+ output);
            } else {
                logger.info(String.format("Set attribute (%s) on LUN (%s) to (%s)", attribute, lunPath, String.valueOf(enable)));
            }
        } catch (Exception ex) {
            logger.error(String.format("Failed to set attribute (%s) on LUN (%s) to (%s)", attribute, lunPath, String.valueOf(enable)), ex);
        } finally {
            closeIfOther(localNaServer, naServer);
        }
    }

    /**
     * Sets the lun description.
     * Caches are blasted if success.
     *
     * @param controller The controller the lun lives.
     * @param naServer The controller API server to use.
     * @param lunPath The lun to set comment on.
     * @param comment The comment to set.
     * @throws NaAPIFailedException the controller returned an API error;
     */
    void setLunComment(NtapController controller, NaServer naServer, String lunPath, String comment) throws NaAPIFailedException {
        NaElement xi = new NaElement("lun-set-comment");
        xi.addNewChild("comment", comment);
        xi.addNewChild("path", lunPath);

        try {
            controllerUtil.invokeZAPI(controller, naServer, xi, 0);
            controllerUtil.blastCacheValues("lun-");
            logger.info("Added comment to " + lunPath + ".");
        } catch (Exception e) {
            logger.error("Failed to set comment on lun " + lunPath + ".", e);
            throw controllerUtil.makeNaAPIFailedException("Failed to set comment on lun "
                    + lunPath + ".  Error: "+e.getMessage(), e);
        }
    }

    /**
     * Sets the lun space allocation status.
     * Caches are blasted if success.
     *
     * @param dataVServer The controller the lun lives
     * @param naServer The controller API server to use.
     * @param lunPath The path of the lun to enable space allocation on
     * @param enable True or false to enable or disable
     * @throws NaAPIFailedException the controller returned an API error;
     */
    void setLunSpaceAllocation(NtapDataVServer dataVServer, NaServer naServer, String lunPath, boolean enable)
            throws NaAPIFailedException {
        NaElement xi = new NaElement("lun-set-space-alloc");
        xi.addNewChild("enable", Boolean.toString(enable));
        xi.addNewChild("path", lunPath);
        try {
            controllerUtil.invokeZAPI(dataVServer, naServer, xi, 0);
            controllerUtil.blastCacheValues("lun-");
            logger.info("Enabled lun space allocation to " + lunPath + ".");
        } catch (NaAPIFailedException e) {
            // code 13003: the user is not allowed to invoke this API
            if (e.getErrno() == 13003) {
                logger.warn("Controller reported that this user cannot invoke lun-set-space-alloc: " + e.getMessage());
            } else {
                logger.error("Failed to enable lun space allocation on lun " + lunPath + ".", e);
                throw new NaAPIFailedException(911, "Failed to enable lun space allocation on lun "
                        + lunPath + ".  Error: " + e.getMessage());
            }
        }
    }

    /**
     * Sets the lun space reservation status.
     *
     * Caches are blasted if success.
     *
     * @param dataVServer The controller the lun lives
     * @param naServer The controller API server to use.
     * @param lunPath The path of the lun to set space reservation on
     * @param enable True or false to enable or disable
     * @throws NaAPIFailedException the controller returned an API error;
     */
    void setLunSpaceReservation(NtapController dataVServer, NaServer naServer, String lunPath, boolean enable)
            throws NaAPIFailedException {
        NaElement xi = new NaElement("lun-set-space-reservation-info");
        xi.addNewChild("enable", Boolean.toString(enable));
        xi.addNewChild("path", lunPath);
        // No error handling: API failures reach the caller as thrown by invokeZAPI.
        controllerUtil.invokeZAPI(dataVServer, naServer, xi, 0);
        controllerUtil.blastCacheValues("lun-");
    }

    /**
     * Copies all the luns in the provided map to their respective destinations.
     *
     * @param srcController  the controller to pull the luns from
     * @param dstController  the controller to push the luns to
     * @param naServer  the ntap server connection.
     * @param paths  the map of src path to dest path.
     * @return  the uuid of the copy job
     * @throws NaAPIFailedException  when the filer rejects the api call.
     */
    public String lunCopySFOD(NtapDataVServer srcController, NtapDataVServer dstController,
            NaServer naServer, Map<String, String> paths) throws NaAPIFailedException {
        logger.debug("Enter lunCopyStart");
        String jobUuid = null;
        NaElement xi = new NaElement("lun-copy-start");
        NaElement xa = new NaElement("paths");
        // Only pairs with a real destination path are sent. If every pair is skipped, an empty
        // paths element is still sent.
        for (String srcPath : paths.keySet()) {
            if (StringUtils.isReal(paths.get(srcPath))) {
                String srcSfodPath = srcPath;
                String dstSfodPath = paths.get(srcPath);
                NaElement  xb = new NaElement("lun-path-pair");
                xb.addNewChild("destination-path", dstSfodPath);
                xb.addNewChild("source-path", srcSfodPath);
                xa.addChildElem(xb);
                logger.debug("Going to SFCod src lun=" + srcController.getName() + ":" + srcSfodPath +
                        " to destination=" + dstController.getName() + ":" + dstSfodPath);
            }
        }
        xi.addChildElem(xa);
        // lun-copy-start names both vservers; lun-move-start below sends none.
        xi.addNewChild("destination-vserver", dstController.getName());
        xi.addNewChild("source-vserver", srcController.getName());
        try {
                NaElement xo = controllerUtil.invokeZAPI(srcController, naServer, xi, 0);
                logger.debug("Invoking Zapi lun-copy-start");
                jobUuid = xo.getChildContent("job-uuid");
        } catch(Exception e) {
                logger.error("Unable to SfCod luns with src,dest:" + paths);
                throw controllerUtil.makeNaAPIFailedException("Unable to SfCod luns with src,dest:" + paths+" "+e.getMessage(), e);
        }
        // The job uuid is what getLunCopySFODStatus takes to poll progress. It is null if the
        // response has no job-uuid.
        return jobUuid;
    }

    /**
     * Retrieves and unmarshalls lun-stats-list-info apis and updates the mapped luns.
     *
     * @param controller The 7-Mode filer that hosts the pathname
     * @param naServer server to use for the API call.
     * @param optionalPathName Pathname to lookup
     * @throws NaAPIFailedException the controller returned an API error;
     */
    void updateLunStats ( NtapFiler controller, NaServer naServer, String optionalPathName ) throws NaAPIFailedException {
        NaElement xi = new NaElement("lun-stats-list-info");
        NaElement xo = null;
        if ( StringUtils.isReal(optionalPathName) ) {
            xi.addNewChild("path", optionalPathName);
        }

        xo = controllerUtil.invokeZAPI(controller, naServer, xi, 1260000);
        // Stats for paths not in the filer's cached lun map are logged and dropped. The map must
        // already be loaded.
        if (xo.getChildByName("lun-stats") != null) {
            List<NaElement> pps = ControllerUtil.getChildren(xo.getChildByName("lun-stats").getChildren());
            for (NaElement lunStatsXml: pps) {
            	NtapLunStats lunStats = convertToLunStats(controller, lunStatsXml);
                NtapLun lun = controller.getLuns().get(lunStats.getPath());
                if (lun != null) {
                    lun.setLunStats(lunStats);
                } else {
                    logger.warn("populating stats - unable to find lun at path " + lunStats.getPath());
                }
            }
        }
    }

    /**
     * Missing numeric fields read as 0. The vserver name is resolved through MCCManager with the
     * controller id.
     */
    private NtapLunStats convertToLunStats(NtapController controller, NaElement lunStatsXml) {
		NtapLunStats retVal = new NtapLunStats();
		retVal.setPath(lunStatsXml.getChildContent("path"));
		retVal.setVserver(MCCManager.getInstance(controllerUtil.controllerManager).getVserverNameMightBeFailedOver(controller.getId(), lunStatsXml.getChildContent("vserver")));
		retVal.setBlockSize(lunStatsXml.getChildLongValue("block-size", 0));
		retVal.setReadBlocks(lunStatsXml.getChildLongValue("read-blocks", 0));
		retVal.setWriteBlocks(lunStatsXml.getChildLongValue("write-blocks", 0));
		retVal.setWriteOps(lunStatsXml.getChildLongValue("write-ops", 0));
		retVal.setReadOps(lunStatsXml.getChildLongValue("read-ops", 0));
		retVal.setOtherOps(lunStatsXml.getChildLongValue("other-ops", 0));
		retVal.setLastZeroed(lunStatsXml.getChildLongValue("last-zeroed", 0));
		retVal.setScsiErrors(lunStatsXml.getChildLongValue("scsi-errors", 0));
		return retVal;
	}

	/**
     * Retrieves and unmarshalls lun-stats-get-iter apis and updates the mapped luns.
     *
     * @param controller The vserver that hosts the pathname
     * @param naServer server to use for the API call.
     * @param optionalPathName Pathname to lookup
     * @throws NaAPIFailedException the controller returned an API error;
     */
    void updateLunStats( NtapVServer controller, NaServer naServer, String optionalPathName) throws NaAPIFailedException {
        String nextTag=null;
        do {
            NaElement xi = new NaElement("lun-stats-get-iter");
            if(controllerUtil.iteratorSize > 0) {
                xi.addNewChild("max-records", ""+controllerUtil.iteratorSize);
            }
            if (nextTag != null) {
                xi.addNewChild("tag", nextTag);
            }

            if ( StringUtils.isReal(optionalPathName) ) {
                NaElement query = new NaElement("query");
                xi.addChildElem(query);
                NaElement lunStatsInfo = new NaElement("lun-stats-info");
                query.addChildElem(lunStatsInfo);
                lunStatsInfo.addNewChild("path", optionalPathName);
                // For a data vserver the path query is narrowed to its own vserver name, since
                // paths can repeat across vservers.
                if (controller instanceof NtapDataVServer) {
                	lunStatsInfo.addNewChild("vserver", MCCManager.getInstance(controllerUtil.controllerManager).getVServerNameByUuid(controller));
                }
            }

            NaElement xo = controllerUtil.invokeZAPI(controller, naServer, xi, 10*60*1000);
            if(xo.getChildByName("attributes-list") == null) {
                break;  //nothing found
            }
            List<NaElement> maps = ControllerUtil.getChildren(xo.getChildByName("attributes-list").getChildren());
            for (NaElement statsXmlElement: maps) {
                NtapLunStats lunStats = convertToLunStats(controller, statsXmlElement);

                // Stats are attached only to luns already in the cached maps; for others the
                // lookup logs a warning and returns null.
                NtapLun theLun = getLun(controller, lunStats.getVserver(), lunStats.getPath());

                if (theLun != null) {
                    theLun.setLunStats( lunStats );
                }
            }
            nextTag = xo.getChildContent("next-tag");
        } while (nextTag != null);
    }

    /**
     * Retrives the occupied size of a LUN
     *
     * @param controller  the controller
     * @param naServer  the ntap server connection.
     * @param lunPath  the full lun path
     * @return  the occupied size
     * @throws NaAPIFailedException  when the filer rejects the api call.
     */
    long getLunOccupiedSize(NtapController controller, NaServer naServer,
            String lunPath) throws NaAPIFailedException {
        NaElement xi = new NaElement("lun-get-occupied-size");
		xi.addNewChild("path", lunPath);
        NaElement xo = controllerUtil.invokeZAPI(controller, naServer, xi, 10*60*1000);
        // Returns 0 when the response has no occupied-size.
        return xo.getChildLongValue("occupied-size", 0);
	}

    /**
     * An admin vserver finds the data vserver by name and looks in its map. A data vserver uses
     * its own map. Any other controller type always gets null.
     */
    private NtapLun getLun(NtapController controller, String vserver, String path) {
		NtapLun retVal = null;

		if (controller instanceof NtapAdminVServer) {
			NtapAdminVServer adminVs = (NtapAdminVServer)controller;
	        NtapDataVServer dataVs = adminVs.getvServer(vserver);
	        if (dataVs != null) {
	            retVal = dataVs.getLuns().get(path);
	            if (retVal == null) {
                        logger.warn("populating stats - unable to find lun at path " + path + " on vserver " + dataVs);
	            }
	        } else {
                    logger.warn("populating stats - unable to find vserver named + " + vserver);
	        }
		} else if (controller instanceof NtapDataVServer) {
            NtapDataVServer dataVs = (NtapDataVServer)controller;
	        retVal = dataVs.getLuns().get(path);
	        if (retVal == null) {
		        logger.warn("populating stats - unable to find lun at path " + path + " on vserver " + dataVs);
	        }
		}

		return retVal;
	}

    /**
     * GetLunCopy
     *
     * @param srcController  the controller
     * @param naServer  the ntap server connection.
     * @param jobUuid  the guid returned from lun-copy-start
     * @return  list of state info blocks for the copy job
     */
    public List<NtapSFODInfo> getLunCopySFODStatus(
            NtapDataVServer srcController, NaServer naServer, String jobUuid) {
        logger.debug("Enter getLunCopyStatus for controller: " + srcController.getName());

        NaElement xi = new NaElement("lun-copy-get-iter");
        NaElement query = new NaElement("query");
        NaElement jobDetails = new NaElement("lun-copy-info");
        jobDetails.addNewChild("job-uuid", jobUuid);
        query.addChildElem(jobDetails);
        xi.addChildElem(query);

        List<NtapSFODInfo> results = new ArrayList<NtapSFODInfo>();

        try{
            NaElement xo = controllerUtil.invokeZAPI(srcController, naServer, xi, 0);
            // Never throws. Any failure is logged and whatever was gathered so far is returned,
            // possibly an empty list.
            if(xo == null || xo.getChildByName("attributes-list") == null) {
                // do nothing
            } else {
                List<NaElement> lun_copy_info = ControllerUtil.getChildren(xo.getChildByName("attributes-list").getChildren());

                for (NaElement currXML : lun_copy_info) {
                    String destinationPath= currXML.getChildContent("destination-path");
                    String uuid = currXML.getChildContent("job-uuid");
                    String scannerStatus = currXML.getChildContent("job-status");
                    NtapSFODInfo lunCopyInfo = new NtapSFODInfo(destinationPath, uuid, scannerStatus);
                    // Progress and destination readiness are read only in the data and complete
                    // states. Parsing progress-percent with Integer.parseInt ends the loop if the
                    // field is absent.
                    if (scannerStatus.equalsIgnoreCase(NtapSFODInfo.ScannerStates.data.toString()) ||
                            scannerStatus.equalsIgnoreCase(NtapSFODInfo.ScannerStates.complete.toString()) ) {
                            lunCopyInfo.setScannerProgressPercentage(Integer.parseInt(currXML.getChildContent("progress-percent")));
                            lunCopyInfo.setDestinationReady(Boolean.parseBoolean(currXML.getChildContent("is-destination-ready")));
                    }
                    // A failure reason is read only when the job is destroyed or destroying.
                    if  ( scannerStatus.equalsIgnoreCase(NtapSFODInfo.ScannerStates.destroyed.toString()) ||
                            scannerStatus.equalsIgnoreCase(NtapSFODInfo.ScannerStates.destroying.toString()) ) {
                        lunCopyInfo.setFailureReason(currXML.getChildContent("last-failure-reason"));
                    }
                    results.add(lunCopyInfo);
                }
            }
        } catch(NaAPIFailedException e) {
            logger.error("ZAPI failure trying to get lun copy status: " + srcController.getName(), e);
        } catch(Exception e) {
            logger.error("Unexpected error processing ZAPI result for lun-copy-get-iter: " + srcController.getName(), e);
        }
        if (results.size() == 0) {
            logger.debug("No file copy status information found: " + srcController.getName() + " for job:" + jobUuid);
        }
        return results;
    }

    /**
     * Moves all the luns in the provided map to their respective destinations.
     *
     * @param srcController  the controller to pull the luns from
     * @param dstController  the controller to push the luns to
     * @param naServer  the ntap server connection.
     * @param paths  the map of src path to dest path.
     * @return  the uuid of the move job
     * @throws NaAPIFailedException  when the filer rejects the api call.
     */
    public String lunMoveSFOD(NtapDataVServer srcController, NtapDataVServer dstController,
            NaServer naServer, Map<String, String> paths) throws NaAPIFailedException {
        logger.debug("Entered lunMoveSFOD");
        String jobUuid = null;
        NaElement xi = new NaElement("lun-move-start");
        NaElement xa = new NaElement("paths");
        for (String srcPath : paths.keySet()) {
            if (StringUtils.isReal(paths.get(srcPath))) {
                String srcSfodPath = srcPath;
                String dstSfodPath = paths.get(srcPath);
                NaElement  xb = new NaElement("lun-path-pair");
                xb.addNewChild("destination-path", dstSfodPath);
                xb.addNewChild("source-path", srcSfodPath);
                xa.addChildElem(xb);
                logger.debug("Going to SFMod src lun=" + srcSfodPath + " to destination=" + dstSfodPath);
            }
        }
        xi.addChildElem(xa);

        try {
                NaElement xo = controllerUtil.invokeZAPI(srcController, naServer, xi, 0);
                logger.debug("Invoking Zapi lun-move-start");
                jobUuid = xo.getChildContent("job-uuid");
        } catch(Exception e) {
            logger.error("Unable to SfMod luns with src,dest:" + paths);
            throw controllerUtil.makeNaAPIFailedException("Unable to SfMod luns with src,dest:" + paths+" "+e.getMessage(), e);
        }
        return jobUuid;
    }


    /**
     * GetLunMove
     *
     * @param srcController  the controller
     * @param naServer  the ntap server connection.
     * @param jobUuid  the guid returned from lun-move-start
     * @return  list of NtapSFODInfo state info blocks for the move job
     */
    public List<NtapSFODInfo> getLunMoveSFODStatus(
            NtapDataVServer srcController, NaServer naServer, String jobUuid) {
        logger.debug("Entered getLunMoveSFODStatus for controller: " + srcController.getName());
        NaElement xi = new NaElement("lun-move-get-iter");
        NaElement query = new NaElement("query");
        NaElement jobDetails = new NaElement("lun-move-info");
        jobDetails.addNewChild("job-uuid", jobUuid);
        query.addChildElem(jobDetails);
        xi.addChildElem(query);

        List<NtapSFODInfo> results = new ArrayList<NtapSFODInfo>();

        try {

            NaElement xo = controllerUtil.invokeZAPI(srcController, naServer, xi, 0);
            if(xo == null || xo.getChildByName("attributes-list") == null) {
                // nothing
            } else {
                List<NaElement> lun_move_infos = ControllerUtil.getChildren(xo.getChildByName("attributes-list").getChildren());
                for (NaElement currXML : lun_move_infos) {
                    String destinationPath= currXML.getChildContent("destination-path");
                    String uuid = currXML.getChildContent("job-uuid");
                    String scannerStatus = currXML.getChildContent("job-status");

                    NtapSFODInfo lunMoveInfo = new NtapSFODInfo(destinationPath, uuid, scannerStatus);
                    // Same state rules as the copy status: progress only in data and complete,
                    // failure reason only in destroyed and destroying.
                    if (scannerStatus.equalsIgnoreCase(NtapSFODInfo.ScannerStates.data.toString()) ||
                            scannerStatus.equalsIgnoreCase(NtapSFODInfo.ScannerStates.complete.toString()) ) {
                            lunMoveInfo.setScannerProgressPercentage(Integer.parseInt(currXML.getChildContent("progress-percent")));
                            lunMoveInfo.setDestinationReady(Boolean.parseBoolean(currXML.getChildContent("is-destination-ready")));
                    }
                    if  ( scannerStatus.equalsIgnoreCase(NtapSFODInfo.ScannerStates.destroyed.toString()) ||
                            scannerStatus.equalsIgnoreCase(NtapSFODInfo.ScannerStates.destroying.toString()) ) {
                        lunMoveInfo.setFailureReason(currXML.getChildContent("last-failure-reason"));
                    }
                    results.add(lunMoveInfo);
                }
            }
        } catch(NaAPIFailedException e) {
            logger.error("ZAPI failure trying to get lun move status: " + srcController.getName(), e);
        } catch(Exception e) {
            logger.error("Unexpected error processing ZAPI result for lun-move-get-iter: " + srcController.getName(), e);
        }
        if (results.size() == 0) {
            logger.debug("No lun move status information found: " + srcController.getName() + " for job:" + jobUuid);
        }

        return results;
    }

    // Update the igroup mapping info of the lun.
    void updateLunMapList(NtapController controller, NaServer naServer, NtapLun lun ) throws NaAPIFailedException {

            // A null lun or path is ignored, so callers can pass an uncached lookup straight in.
            if (lun==null || lun.getPath()==null) {
                    return;
            }

            // fast out
            if (!prefs.wantsLunMaps() && !"protocol-endpoint".equals(lun.getLunClass()) &&
            		!"protocol_endpoint".equals(lun.getLunClass()) &&
            		!"regular".equals(lun.getLunClass()) && StringUtils.isReal(lun.getLunClass()) ) {
                    return;
            }

            logger.debug("updateLunMapList");

            NaElement lunMapListApi = new NaElement("lun-map-list-info");
            lunMapListApi.addNewChild("path", lun.getPath());
            Set<NtapIGroup> igroups = new HashSet<NtapIGroup>();
            boolean foundAluaEnabled = false;
            boolean foundAluaDisabled = false;

            try {
                // Uses the inherited invokeZAPI with a 10-minute (10*60*1000 ms) cache duration.
                NaElement lunMapListInfo = invokeZAPI(controller, naServer, lunMapListApi, 10*60*1000);
                NaElement initiatorGroupsResponse = lunMapListInfo.getChildByName("initiator-groups");
                if(initiatorGroupsResponse != null) {
                    List<NaElement> igroupsInfo = getChildren(initiatorGroupsResponse.getChildren());
                    NtapIGroup lastIGroup = null;
                    for (NaElement iGroupInfo: igroupsInfo) {
                        NtapIGroup igroup = new NtapIGroup();

                            igroup.setName(iGroupInfo.getChildContent("initiator-group-name"));
                            igroup.setProtocol(iGroupInfo.getChildContent("initiator-group-type"));
                            igroup.setOsType(iGroupInfo.getChildContent("initiator-group-os-type"));
                            igroup.setLunId(iGroupInfo.getChildIntValue("lun-id", 0));
                            igroup.setAluaEnabled(Boolean.parseBoolean(iGroupInfo.getChildContent("initiator-group-alua-enabled")));
                            if (igroup.isAluaEnabled()) {
                                    foundAluaEnabled = true;
                            } else {
                                    foundAluaDisabled = true;
                            }

                            igroup.setPortsetName(iGroupInfo.getChildContent("initiator-group-portset-name"));
                            if( iGroupInfo.getChildByName("initiators") != null) {
                                    for (NaElement initiatorInfo: getChildren(iGroupInfo.getChildByName("initiators").getChildren()) ) {
                                            igroup.getInitiatorIds().add(initiatorInfo.getChildContent("initiator-name"));
                                    }
                            }

                            // Igroups without a name are left out of the set, but can still become
                            // the last igroup.
                            if (igroup.getName()!=null) {
                                    igroups.add(igroup);
                            }
                            lastIGroup = igroup;
                        }

                        // The last igroup in response order is kept on the lun, whether or not it
                        // has a name.
                        if (null != lastIGroup) {
                            lun.setLastIGroup(lastIGroup);
                        }
                }
            } catch (NaAPIFailedException e) {
                    controller.setErrorMessage("Exception while calling lun-map-list-info" + lun.getPath());
                    controller.setErrorEncountered(true);
            }

            // True only when this lun is mapped both to an ALUA-enabled igroup and to one without
            // ALUA.
            lun.setMultiStateAlua( foundAluaEnabled && foundAluaDisabled );

            // An empty result marks the lun unmapped but leaves its igroup set as it was; the set
            // is replaced only when mappings were found.
            if (igroups.isEmpty()) {
                    lun.setMapped(false);
            } else {
                    lun.setMapped(true);
                    lun.setIgroups(igroups);
            }

            lun.setLastUpdate(new Date());
    }

    /**
     * Reads raw data from a lun.
     *
     * @param filer
     * @param naServer
     * @param file
     * @param length
     * @param offset
     * @return
     * @throws NaAPIFailedException
     */
    String lunRawRead (NtapController filer, NaServer naServer, NtapFile file, long length, long offset) throws NaAPIFailedException {
        // The raw read is done by fileUtil with the lun-read-raw API.
        return controllerUtil.fileUtil.readFromFileOrLun(filer, naServer, file, length, offset, null, "lun-read-raw");
    }


    /**
     * Writes raw data to a lun.
     *
     * @param filer
     * @param naServer
     * @param filePath
     * @param fileData  should be base-64 encoded
     * @param offset
     * @throws NaAPIFailedException
     */
    void lunWriteRaw (NtapController filer, NaServer naServer, String filePath, String fileData, long offset) throws NaAPIFailedException {
        // fileData is required; length is sent as the length of the encoded string, not of the
        // decoded bytes.
        if (fileData == null) {
            throw new NullPointerException();
        }
        NaElement xi = new NaElement("lun-write-raw");
        xi.addNewChild("path", filePath);
        xi.addNewChild("offset", Long.toString(offset));
        xi.addNewChild("length", ""+ fileData.length());

        xi.addNewChild("encoded-data", fileData.toString());

        try {
            invokeZAPI(filer, naServer, xi, 0);
            // Only cached lun-read responses are cleared, since only raw reads can see the written
            // data.
            blastCacheValues("lun-read");
        } catch (Exception e) {
            throw makeNaAPIFailedException("lun-write-raw failed to write to path "+filePath+" with error: " + e.getMessage(), e);
        }
    }

    /**
     * Unmaps a particular lun from a group specified
     *
     * @param controller
     * @param naServer
     * @param lunPath
     * @param igroup
     * @throws NaAPIFailedException
     */
    void unMapLun(NtapController controller, NaServer naServer, String lunPath, String igroup) throws NaAPIFailedException {

        logger.debug("unmapLun: " + lunPath + " to igroup:" + igroup);
        NaElement unmapLunApi = new NaElement("lun-unmap");
        unmapLunApi.addNewChild("path", lunPath);
        unmapLunApi.addNewChild("initiator-group", igroup);

        try {
            invokeZAPI(controller, naServer, unmapLunApi, 0);
            blastCacheValues("lun-");
            logger.info("UnMap lun: " + lunPath + ".");
        } catch (NaAPIFailedException e) {
            // errno 9016 is logged as "not mapped" and the map list is still refreshed. Every
            // other API error is rethrown.
            if (e.getErrno()== 9016) {
                logger.warn("Controller reported that this lun ("+lunPath+") was not mapped to this group ("+igroup+").");
            } else {
                logger.error("Failed to unmap lun " + lunPath + ".", e);
                throw makeNaAPIFailedException("Failed to unmap lun"
                        + lunPath + ".  Error: " + e.getMessage(), e);
            }
        } catch (Exception e) {
            logger.error("Failed to unmap lun " + lunPath + ".", e);
            throw makeNaAPIFailedException("Failed to unmap lun"
                    + lunPath + ".  Error: " + e.getMessage(), e);
        }

        // Only luns already in the cached map get their map list refreshed.
        NtapLun lun = controller.getLuns().get(lunPath);
        if (lun != null) {
            updateLunMapList(controller, naServer, lun);
            logger.debug("UnMapLun Completed for lun:" + lunPath);
        }
    }

}
