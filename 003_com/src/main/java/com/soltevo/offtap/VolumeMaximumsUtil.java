/*
 * Works out volume size limits for a controller and stores them with setVolumeMaximums. The
 * controller's API is tried first when its version supports it; on failure or absence, a bundled
 * XML table keyed by release and platform model is tried, and then fixed defaults. The API path
 * copies the defaults and replaces only the 64-bit dense volume size with the value the controller
 * reports. The XML is unmarshalled with JAXB once per instance, under a lock shared by all
 * instances, and then reused.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapNodeVServer;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVersion;
import com.soltevo.offtap.data.NtapVolumeMaximums;
import com.soltevo.offtap.utils.StringUtils;
import com.soltevo.offtap.utils.volmaximums.OntapRelease;
import com.soltevo.offtap.utils.volmaximums.StorageController;
import com.soltevo.offtap.utils.volmaximums.VolumeMaximum;
import com.soltevo.offtap.utils.volmaximums.VolumeMaximumsException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import netapp.manage.NaElement;
import netapp.manage.NaServer;

import org.apache.log4j.Logger;

public class VolumeMaximumsUtil {

    /**
     * Classpath resource, read relative to this class's loader.
     */
    private static final String VOLMAX_FILE_NAME = "/com/soltevo/offtap/utils/volmaximums/volumemaximums.xml";
    private static final Logger LOGGER = Logger.getLogger(VolumeMaximumsUtil.class);
    /**
     * The JAXB context is built from these three classes so that the whole document tree can be
     * unmarshalled.
     */
    private static final Class<?>[] DATA_CLASSES = new Class<?>[] {
            VolumeMaximum.class, OntapRelease.class, StorageController.class
    };
    /**
     * Stands in as the model for direct vservers that report no model, so they can still match a
     * platform entry in the XML.
     */
    private static final String DIRECT_VSERVER_MODEL = "direct-vserver";
    /**
     * When every other source fails, populateVolumeMaximums assigns this same instance to the
     * controller; the API loaders copy it instead.
     */
    private static final NtapVolumeMaximums DEFAULT_MAXIMUMS = new NtapVolumeMaximums();

    public static final int DEFAULT_32BIT_DENSE_SIZE_TB = 14;
    public static final int DEFAULT_32BIT_SHARED_DENSE_SIZE_TB = 32;
    public static final int DEFAULT_64BIT_DENSE_SIZE_TB = 64;
    public static final int DEFAULT_64BIT_SHARED_DENSE_SIZE_TB = 64;

    static {
        // Fallback values, used only when neither the controller nor the xml file provide the maximums
        DEFAULT_MAXIMUMS.setMax32BitDenseVolumeSize(Size.convert(DEFAULT_32BIT_DENSE_SIZE_TB, Size.TERABYTE, Size.BYTE));
        DEFAULT_MAXIMUMS.setMax32BitDenseSharedVolumeSize(Size.convert(DEFAULT_32BIT_SHARED_DENSE_SIZE_TB, Size.TERABYTE, Size.BYTE));
        DEFAULT_MAXIMUMS.setMax64BitDenseVolumeSize(Size.convert(DEFAULT_64BIT_DENSE_SIZE_TB, Size.TERABYTE, Size.BYTE));
        DEFAULT_MAXIMUMS.setMax64BitDenseSharedVolumeSize(Size.convert(DEFAULT_64BIT_SHARED_DENSE_SIZE_TB, Size.TERABYTE, Size.BYTE));
    }

    private ControllerUtil controllerUtil;
    /**
     * Lazily filled by loadVolumeMaximumsXml; null until the first XML lookup on this instance.
     */
    private VolumeMaximum volumeMaximum;
    private static final Object volumeMaximumLoadLock = new Object();

    public VolumeMaximumsUtil(ControllerUtil controllerUtil) {
        this.controllerUtil = controllerUtil;
    }

    /**
     * Any exception from the API path is logged and the XML is tried instead, but a
     * VolumeMaximumsException from the XML path is passed on to the caller.
     */
    void populateVolumeMaximums(NtapController controller) throws VolumeMaximumsException {
        NtapVolumeMaximums volMax = null;
        if (hasVolumeMaximumsApi(controller)) {
            try {
                // only the max volume size is read from the controller, the rest are defaults
                if (controller instanceof NtapFiler) {
                    volMax = loadVolumeMaximumsApi((NtapFiler) controller);
                } else {
                    volMax = loadVolumeMaximumsApi((NtapVServer) controller);
                }
            } catch (Exception e) {
                LOGGER.warn("An error occurred while loading the volume maximums from the controller "
                        + controller.getName() + ", attempting to fallback to XML.", e);
            }
        }
        if (volMax == null) {
            volMax = loadVolumeMaximumsXml(controller);
        }
        if (volMax == null) {
            volMax = DEFAULT_MAXIMUMS;
        }

        controller.setVolumeMaximums(volMax);
    }

    /**
     * A reported model wins; for a data vserver without one, only direct vservers get a model, and
     * everything else gets null, which makes the XML lookup return null.
     */
    private String getModel(NtapController controller) {
        if (controller.getModel() != null) {
            return controller.getModel();
        } else if (controller instanceof NtapDataVServer) {
            if (((NtapDataVServer) controller).isDirectVServer()) {
                return DIRECT_VSERVER_MODEL;
            }
        }

        return null;
    }

    /**
     * Requires atLeastSN, and excludes direct data vservers even when the version passes.
     */
    private boolean hasVolumeMaximumsApi(NtapController controller) {
        NtapVersion version = NtapVersion.create(controller);
        boolean result = version.atLeastSN();
        if (controller instanceof NtapDataVServer) {
            result &= !((NtapDataVServer) controller).isDirectVServer();
        }
        return result;
    }

    private String getRelease(NtapController controller) throws VolumeMaximumsException {
        NtapVersion version = NtapVersion.create(controller);
        // Joins generation and major with a dot, so generation G and major M give "G.M", which is
        // compared with the release strings in the XML.
        return version.getGeneration() + "." + version.getMajor();
    }

    private NtapVolumeMaximums loadVolumeMaximumsXml(NtapController controller) throws VolumeMaximumsException {
        NtapVolumeMaximums volMax = null;
        VolumeMaximum volumeMaximumsXml = loadVolumeMaximumsXml();
        String releaseString = getRelease(controller);
        String model = getModel(controller);

        // Looks for an exact release match and then an exact platform match; if several platforms
        // match, the last one wins.
        if ((releaseString != null) && (model != null)) {
            for (OntapRelease release : volumeMaximumsXml.getOntapReleases()) {
                if (releaseString.equals(release.getRelease())) {
                    for (StorageController controllerMaximums : release.getStorageControllers()) {
                        if (controllerMaximums.getPlatform().equals(model)) {
                            volMax = new NtapVolumeMaximums(controllerMaximums);
                        }
                    }
                }
            }
        }

        return volMax;
    }

    private VolumeMaximum loadVolumeMaximumsXml() throws VolumeMaximumsException {
        // The lock is static, so loads on different instances do not run at the same time, while
        // the result is kept per instance.
        synchronized (volumeMaximumLoadLock) {
            if (volumeMaximum == null) {
                try {
                    volumeMaximum = new VolumeMaximum();

                    // Parse the volume maximums from the xml file
                    InputStream volMaxStream = VolumeMaximumsUtil.class.getResourceAsStream(VOLMAX_FILE_NAME);
                    if (volMaxStream != null) {
                        try {
                            JAXBContext context = JAXBContext.newInstance(DATA_CLASSES);
                            Unmarshaller unmarshaller = context.createUnmarshaller();

                            // Take over the release list
                            VolumeMaximum root = (VolumeMaximum) unmarshaller.unmarshal(volMaxStream);
                            // A document without releases leaves the empty object's release list
                            // untouched.
                            if (root.getOntapReleases() != null) {
                                volumeMaximum.setOntapReleases(root.getOntapReleases());
                            }
                        } finally {
                            try {
                                volMaxStream.close();
                            } catch (IOException e) {
                                LOGGER.debug("Unable to close the volume maximums xml stream.", e);
                            }
                        }
                    }
                    else {
                        LOGGER.warn("Warning: Unable to load volume maximums from the xml file " +
                                    VOLMAX_FILE_NAME + " which should be located in the manage offtap jar.");
                    }
                } catch (JAXBException e) {
                    throw new VolumeMaximumsException("Unable to unmarshall volume maximums xml file.", e);
                }
            }
        }
        return volumeMaximum;
    }

    /**
     * Get the maximum volume size of a filer via the system-get-info api
     * @param filer
     * @return
     * @throws Exception
     */
    private NtapVolumeMaximums loadVolumeMaximumsApi(NtapFiler filer) throws Exception {
        // The reported size is parsed as a long, so a missing or non-numeric value throws
        // NumberFormatException, which populateVolumeMaximums catches before falling back to XML.
        NaServer naServer = controllerUtil.getNaServer(filer);

        NaElement input = new NaElement("system-get-info");
        NaElement output = controllerUtil.invokeZAPI(filer, naServer, input, 1260000L);
        NaElement systemInfo = output.getChildByName("system-info");
        if (systemInfo!=null) {
            String maxVolumeSize = systemInfo.getChildContent("maximum-flexible-volume-size");

            NtapVolumeMaximums volumeMaximums = new NtapVolumeMaximums(DEFAULT_MAXIMUMS);
            volumeMaximums.setMax64BitDenseVolumeSize(Long.parseLong(maxVolumeSize));
            return volumeMaximums;
        } else {
            throw new VolumeMaximumsException("Unable to load the maximum volume size for the controller " + filer.getName());
        }
    }

    /**
     * Get the maximum volume size of a vserver via the system-node-get-iter api
     * @param vServer
     * @return
     * @throws Exception
     */
    private NtapVolumeMaximums loadVolumeMaximumsApi(NtapVServer vServer) throws Exception {
        NaServer naServer = null;
        if (vServer instanceof NtapDataVServer )
        {
            // Data and node vservers talk through their admin vserver's connection, while the
            // request is still issued for vServer itself.
            naServer = controllerUtil.getNaServer(((NtapDataVServer)vServer).getAdminVServer());
        }
        else if (vServer instanceof NtapNodeVServer) {
            naServer = controllerUtil.getNaServer(((NtapNodeVServer)vServer).getAdminVServer());
        } else {
            naServer = controllerUtil.getNaServer(vServer);
        }

        NaElement input = new NaElement("system-node-get-iter");
        NaElement output = controllerUtil.invokeZAPI(vServer, naServer, input, 1260000L);
        NaElement attributesList = output.getChildByName("attributes-list");
        if (attributesList!=null) {
            List<NaElement> attributes = attributesList.getChildren();
            //Just using the first node that reports a maximum volume size
            for (NaElement nodeDetailsInfo : attributes) {
                String maxVolumeSize = nodeDetailsInfo.getChildContent("maximum-volume-size");
                if (StringUtils.isReal(maxVolumeSize)) {
                    NtapVolumeMaximums volumeMaximums = new NtapVolumeMaximums(DEFAULT_MAXIMUMS);
                    volumeMaximums.setMax64BitDenseVolumeSize(Long.parseLong(maxVolumeSize));
                    return volumeMaximums;
                }
            }
        }
        throw new VolumeMaximumsException("Unable to load the maximum volume size for the controller " + vServer.getName());
    }
}
