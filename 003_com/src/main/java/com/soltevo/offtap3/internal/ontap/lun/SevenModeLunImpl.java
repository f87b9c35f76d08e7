/*
 * Specialises the generic lun for pfiler and vfiler controllers. Stats come from the
 * "lun-stats-list-info" call. Attributes are set by running a "lun set" command through
 * "system-cli". Snapshot clones are made with "lun-create-clone" and then looked up after the
 * controller's lun list is refreshed. destroy takes the lun offline before the generic forced
 * delete, and the proxy handed out for this lun is built lazily, once per instance.
 */
package com.soltevo.offtap3.internal.ontap.lun;

import com.soltevo.offtap3.ControllerResource;
import com.soltevo.offtap3.StorageSystem;
import com.soltevo.offtap3.factories.DataLoaderException;
import com.soltevo.offtap3.internal.HasProxy;
import com.soltevo.offtap3.internal.OfftapProxy;
import com.soltevo.offtap3.internal.ontap.controller.AbstractOntapDataController;
import com.soltevo.offtap3.internal.ontap.controller.FilerImpl;
import com.soltevo.offtap3.internal.ontap.proxy.LunProxy;
import com.soltevo.offtap3.ontap.ApiFailedException;
import com.soltevo.offtap3.ontap.Filer;
import com.soltevo.offtap3.ontap.LunOperationException;
import com.soltevo.offtap3.ontap.NaElement;
import com.soltevo.offtap3.ontap.OntapConnection;
import com.soltevo.offtap3.ontap.OntapLun;
import com.soltevo.offtap3.ontap.OntapVolume;
import com.soltevo.offtap3.ontap.Snapshot;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class SevenModeLunImpl<F extends Filer>
    extends OntapLunImpl<OntapLun,F,FilerImpl<F>>
    implements HasProxy<OntapLun>
{

  private static final Logger LOGGER = Logger.getLogger(SevenModeLunImpl.class);

  private static final Set<StorageSystem> storageSystems = EnumSet.of(StorageSystem.pfiler, StorageSystem.vfiler);

  private OntapLun proxy;

  public SevenModeLunImpl(FilerImpl<F> controller) {
    super(controller);
  }

  @Override
  public void loadStats()
      throws DataLoaderException {
    AbstractOntapDataController filer = getControllerImpl();

    NaElement xi = new NaElement("lun-stats-list-info");
    xi.addNewChild("path", getPath());

    try {
      NaElement xo = filer.invokeZapi(xi, 1260000L);

      // When the reply has no lun-stats child, the current stats are left as they were.
      if ( xo.getChildByName("lun-stats") != null ) {
        List<NaElement> pps = xo.getChildByName("lun-stats").getChildren();

        for ( NaElement lunStatsXml : pps ) {

          LunStatsImpl lunStats = new LunStatsImpl(lunStatsXml, this);
          // Only an entry for this lun's own path is kept, and the last matching entry wins.
          // Entries for other paths are logged as errors and ignored.
          if ( lunStats.getPath().equals(getPath()) ) {

            setLunStats(lunStats);
          } else {
            LOGGER.error(filer + " did not find lun stats for " + this + " but for " + lunStats.getPath());
          }
        }
      }
    } catch ( ApiFailedException e ) {
      throw new DataLoaderException(filer + " failed to get lun stats", e);
    }

  }

  @Override
  public void setAttribute(String attributeName, String enabled) {
    NaElement xi = new NaElement("system-cli");
    xi.addNewChild("priv", "admin");
    NaElement xa = new NaElement("args");
    ((FilerImpl) getControllerImpl()).addSystemCliArgs(xa);
    // The command goes out on the non-pass-through connection, not through the controller's
    // invokeZapi.
    OntapConnection conn = ((FilerImpl) getControllerImpl()).getNonPassThroughConnection();

        /* Runs: lun set <attribute> <lun_path> enable|disable */
    xa.addNewChild("arg", "lun");
    xa.addNewChild("arg", "set");
    xa.addNewChild("arg", attributeName);
    xa.addNewChild("arg", getPath());
    // Any string other than a case-insensitive "true" becomes disable.
    xa.addNewChild("arg", Boolean.valueOf(enabled) ? "enable" : "disable");
    xi.addChildElem(xa);
    try {
      NaElement xo = conn.invokeZapi(xi, 0);
      ((FilerImpl) getControllerImpl()).getZapiCache().blastCacheValues("lun-");
      int rc = xo.getChildIntValue("cli-result-value", 0);
      String output = xo.getChildContent("cli-output");

      // A result value other than 1 is logged as an error; with 1, output longer than one
      // character is logged as a warning. Neither case, nor an API failure, throws, so callers are
      // not told that the change failed.
      if ( rc != 1 ) {
        LOGGER.error(getController() + " was unable to set LUN Attribute (" + attributeName + ") on " + getPath() + ". Response from server =" + output);
      } else if ( output != null && output.length() > 1 ) {
        LOGGER.warn("Unable to set LUN Attribute." + output);
      } else {
        LOGGER.info(String.format("Set attribute (%s) on LUN (%s) to (%s)", attributeName, getPath(), enabled));
      }

    } catch ( ApiFailedException ex ) {
      LOGGER.error(String.format("Failed to set attribute (%s) on LUN (%s) to (%s)", attributeName, getPath(), enabled), ex);

    }
  }

  @Override
  public OntapLun createSnapshotClone(String targetLunPath, Snapshot snapshot, boolean spaceReservationEnabled) {

    OntapVolume volume = ((Filer) getController()).getVolume(getVolumeName());
    // Turns the given target path into a full path within this lun's volume, so the getLun lookup
    // below uses the same form.
    targetLunPath = volume.toFullPath(targetLunPath);

    NaElement input = new NaElement("lun-create-clone");

    input.addNewChild("path", targetLunPath);
    input.addNewChild("parent-lun-path", getPath());
    input.addNewChild("parent-snap", snapshot.getName());
    input.addNewChild("space-reservation-enabled", String.valueOf(spaceReservationEnabled));

    try {
      ((FilerImpl) getControllerImpl()).invokeZapi(input, 0);
      ((FilerImpl) getControllerImpl()).getZapiCache().blastCacheValues("lun-");
      ((Filer)getController()).refresh(ControllerResource.luns);
      return ((Filer) getController()).getLun(targetLunPath);

    } catch ( ApiFailedException e ) {
      throw new LunOperationException("Error while creating clone for lun " + getPath() + " from snapshot " + snapshot.getName());
    }

  }

  @Override
  public void destroy() {
    // offline ignores error 9014 but throws on other failures, which stops the destroy before any
    // delete is sent.
    offline();
    super.destroy();
  }

  @Override
  public synchronized OntapLun getProxy() {
    // Synchronized lazy creation gives one proxy per instance, even with concurrent callers.
    if ( proxy == null ) proxy = OfftapProxy.create(OntapLun.class, LunProxy.class, this);
    return proxy;
  }

  @Override
  public Set<StorageSystem> getStorageSystems() {
    return storageSystems;
  }

  @Override
  public OntapConnection getConnection() {
    return ((FilerImpl) getControllerImpl()).getConnection();
  }
}
