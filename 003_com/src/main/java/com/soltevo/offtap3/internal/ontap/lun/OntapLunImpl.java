/*
 * Wraps a single lun on a storage controller. Plain fields hold the lun's attributes and are
 * filled in by setters. Each operation builds an NaElement request named after an API call such as
 * "lun-resize" or "lun-map", sends it through the controller implementation's invokeZapi, and on
 * success blasts the controller's "lun-" cache values. Failures arrive as ApiFailedException: a
 * few error numbers are tolerated, and the rest are wrapped in LunOperationException. move and
 * destroy also keep the controller's getLuns() map, keyed by path, in step with the lun's path and
 * existence. loadStats is left abstract.
 */
package com.soltevo.offtap3.internal.ontap.lun;

import com.google.common.base.Objects;
import com.soltevo.offtap3.ControllerResource;
import com.soltevo.offtap3.File;
import com.soltevo.offtap3.LunResource;
import com.soltevo.offtap3.Refreshable;
import com.soltevo.offtap3.Resource;
import com.soltevo.offtap3.Size;
import com.soltevo.offtap3.factories.DataLoaderException;
import com.soltevo.offtap3.internal.DataView;
import com.soltevo.offtap3.internal.HasProxy;
import com.soltevo.offtap3.internal.LunImpl;
import com.soltevo.offtap3.internal.ontap.HasOntapController;
import com.soltevo.offtap3.internal.ontap.controller.AbstractOntapDataController;
import com.soltevo.offtap3.internal.ontap.utils.StatsCollector;
import com.soltevo.offtap3.ontap.ApiFailedException;
import com.soltevo.offtap3.ontap.LunOperationException;
import com.soltevo.offtap3.ontap.LunStats;
import com.soltevo.offtap3.ontap.NaElement;
import com.soltevo.offtap3.ontap.OntapDataController;
import com.soltevo.offtap3.ontap.OntapFile;
import com.soltevo.offtap3.ontap.OntapIGroup;
import com.soltevo.offtap3.ontap.OntapLun;
import com.soltevo.offtap3.ontap.OntapVolume;
import com.soltevo.offtap3.utils.Utils;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Generic lun implementation.      
 */
public abstract class OntapLunImpl<
	I extends OntapLun, 
	C extends OntapDataController, 
	M extends AbstractOntapDataController<C>
>
	extends LunImpl
	implements OntapLun, HasProxy<I>, HasOntapController<C, M>
{

	private static final Logger logger = Logger.getLogger(OntapLunImpl.class);
	
	/**
	 * Implementation-side controller used for every API call and cache access in this class;
	 * getController hands out its proxy instead.
	 */
	private final M controller;
	private String volumeName;
	private String qtree;
	private boolean spaceReserve = false;
	private boolean multiStateAlua;
	private long prefixBytes;
	private String shareState;
	private boolean mapped;
	private int deviceId;
	private long maxResizeSize;
	private String lunClass;
	/**
	 * Stays null until setLunStats is called, for example by a subclass's loadStats.
	 */
	private LunStats lunStats = null;
	/**
	 * Starts at zero, so getFreeSize returns the whole total size unless this is set otherwise.
	 */
	private Size usedSize = Size.ZERO;

	protected OntapLunImpl(M controller) {
		super(controller);
		this.controller = controller;
	}

	@Override
	@SuppressWarnings("unchecked")
	public C getController() {
		// Casts the controller's proxy to C for outside callers, while requests made by this class
		// go through the implementation returned by getControllerImpl.
		return (C) controller.getProxy();
	}
	
	@Override
	public M getControllerImpl() {
		return controller;
	}
	
	public abstract void loadStats() throws DataLoaderException;
	
	@DataView
	@Override
	public String getQtree() {
		return qtree;
	}
	
	public void setQtree(String qtree) {
		this.qtree = qtree;
	}
	
	@DataView
	@Override
	public boolean isSpaceReserve() {
		return spaceReserve;
	}
	
	public void setSpaceReserve(boolean spaceReserve) {
		this.spaceReserve = spaceReserve;
	}
	
	@DataView
	@Override
	public String getVolumeName() {
		return volumeName;
	}
	
	public void setVolumeName(String volumeName) {
		// Interned so luns on the same volume share one String instance; null stays null.
		this.volumeName = volumeName == null ? null : volumeName.intern();
	}
	
	@DataView
	@Override
	public Size getUsedSize() {
		return usedSize;
	}

	
	@DataView
	@Override
	public Size getFreeSize() {
		// Total minus used: for example, a 10 GB lun with 4 GB used reports 6 GB free.
		return getTotalSize().minus(usedSize);
	}
	

	@Override
	public boolean isMultiStateAlua() {
		return multiStateAlua;
	}
	
    public void setMultiStateAlua(boolean b) {
		multiStateAlua = b;
	}
    
	@Override
	@DataView
	@SuppressWarnings("unchecked")
	public Set<OntapIGroup> getIgroups() {
		return (Set<OntapIGroup>) super.getIgroups();
	}

	/**
	 * Strips the "/vol/<volumeName>/" prefix: path "/vol/vol1/lun0" with volume "vol1" gives
	 * prefix length 9, so the substring starts at index 10 and returns "lun0". A path without that
	 * prefix is returned unchanged.
	 */
	public String getRelativePath() {
		String relativePath = getPath();
		String fullPathPrefix = "/vol/" + volumeName;
		if (relativePath.startsWith(fullPathPrefix)) {
			relativePath = relativePath.substring(fullPathPrefix.length() + 1);
		}
		return relativePath;
	}
	
	@DataView
	@Override
	public String getShareState() {
		return shareState;
	}
	
	public void setShareState(String shareState) {
		// Interned like the volume name; null passes through.
		this.shareState = shareState == null ? null : shareState.intern();
	}
	
	@DataView
	@Override
	public boolean isMapped() {
		return mapped;
	}
	
	public void setMapped(boolean mapped) {
		this.mapped = mapped;
	}
	
	@DataView
	@Override
	public int getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}
	
	@DataView
	@Override
	public long getMaxResizeSize() {
		return maxResizeSize;
	}
	
	public void setMaxResizeSize(long maxResizeSize) {
		this.maxResizeSize = maxResizeSize;
	}
	
	@DataView
	@Override
	public long getPrefixBytes() {
		return prefixBytes;
	}
	
	public void setPrefixBytes(long prefixBytes) {
		this.prefixBytes = prefixBytes;
	}
	
	@DataView
	@Override
	public LunStats getLunStats() {
		return lunStats;
	}
	
	public  void setLunStats(LunStats lunStats) {
		this.lunStats = lunStats;
	}
	
	
	
	@Override
	public void setAttribute(String name, boolean on) {
		// Passes the boolean as "true" or "false" to the String overload, which does the actual
		// work.
		setAttribute(name, String.valueOf(on));
	}

	@Override
	public String getAttribute(String name) {
		NaElement lunApi = new NaElement("lun-get-attribute");
		lunApi.addNewChild("path", getPath());
		lunApi.addNewChild("name", name);

		try {
			NaElement xo = getControllerImpl().invokeZapi(lunApi, 600000L);
			return xo.getChildContent("value");
		} catch ( ApiFailedException nfe) {
			// A failure whose message mentions "No such attribute" means the attribute is unset
			// and yields null. Any other failure, including one with a null message, becomes a
			// LunOperationException.
			if (nfe.getMessage() != null && nfe.getMessage().contains("No such attribute"))
				return null;
			else
				throw new LunOperationException("Error occurred while retrieving value for attribute " + name, nfe);
		}
	}

	
	

	@Override
	public void offline() {


		NaElement offlineLunApi = new NaElement("lun-offline");
		offlineLunApi.addNewChild("path", getPath());

		try {
			controller.invokeZapi(offlineLunApi,0);
			// Cache values are blasted only after the call succeeds, so a failed offline leaves
			// the cache untouched.
			controller.getZapiCache().blastCacheValues("lun-");

			logger.info(controller + " offlined lun:" + getPath() + ".");
			
		} catch ( ApiFailedException e) {
			// Error 9014 is swallowed with no log and no rethrow, so offline returns normally;
			// every other failure is logged and wrapped.
			if(e.getErrno() != 9014) {
				logger.error("Failed to offline " + getPath() + ".", e);
				throw new LunOperationException(controller + " failed to offline lun " + getPath() + ".  Error: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public void online() {


		NaElement offlineLunApi = new NaElement("lun-online");
		offlineLunApi.addNewChild("path", getPath());

		try {
			controller.invokeZapi(offlineLunApi,0);
			controller.getZapiCache().blastCacheValues("lun-");
			logger.info(controller + " onlined lun:" + getPath() + ".");
			
		} catch ( ApiFailedException e) {
			// Error 9015 is treated as the lun already being online: it is logged at debug level
			// and the call returns normally.
			if(e.getErrno() != 9015) {
				logger.error("Failed to online " + getPath() + ".", e);
				throw new LunOperationException(controller + " failed to online lun " + getPath() + ".  Error: " + e.getMessage(), e);
			}else{
				logger.debug("The lun with path " + getPath() +" is already online.");
				
			}
		}
	}



	@Override
	public Size resize(Size newSize)  {
		logger.debug("resizeLun: " + getPath() + " to " + newSize.toMB() + " MB.");
		NaElement resizeLunApi = new NaElement("lun-resize");

		resizeLunApi.addNewChild("path", getPath());
		resizeLunApi.addNewChild("size", String.valueOf(newSize.toBytes()));
		resizeLunApi.addNewChild("force", Boolean.toString(true));
		
		try {
			NaElement resizeApiOutput = getControllerImpl().invokeZapi(resizeLunApi, 0);
			getControllerImpl().getZapiCache().blastCacheValues("lun-");
			logger.info("Resize lun:" + getPath() + ".");
			
			// The reply's actual-size, not newSize, becomes both the new total size and the return
			// value; it defaults to -1 bytes when that child is absent.
			Size retVal = Size.createB(resizeApiOutput.getChildLongValue("actual-size", -1));
			setTotalSize(retVal.toBytes());
			
			
			return retVal;
			
		} catch (Exception e) {
			
			
			// Catches every Exception, not only API failures, so an error while reading the reply
			// is wrapped the same way.
			logger.error("Failed to resize lun " + getPath() + ".", e);
			throw new LunOperationException(controller + " failed to resize lun " + getPath() + ".  Error: " + e.getMessage(), e);

		}
		
	}



	@Override
	public File getFile() {
		OntapVolume vol = getController().getVolume(getVolumeName());
		return vol.getFile(getPath());
	}

	@Override
	public void move(File newLocation) {
		
		// The same-volume check runs only when the destination is an OntapFile; other File types
		// go straight to the move call.
		if(newLocation instanceof OntapFile) {
			OntapVolume destVol = ((OntapFile)newLocation).getVolume();
			OntapVolume thisVol = controller.getVolume(getVolumeName());
			if(!destVol.equals(thisVol)){
				throw new IllegalArgumentException("cross-volume move is not supported! src=" + thisVol +" dest=" + destVol );
			}
			
		}
		
		
		NaElement xi = new NaElement("lun-move");
		xi.addNewChild("path", getPath());

		xi.addNewChild("new-path", newLocation.getFullPath());

		try {
			controller.invokeZapi(xi,0);

			controller.getZapiCache().blastCacheValues("lun-");

			logger.info("moved  " + getPath() + " " + newLocation.getFullPath());
			// Re-keys this lun in the controller's lun map. The old entry must be removed before
			// setPath changes what getPath returns; the lun is then stored under the new path.
			controller.getLuns().remove(getPath());
			setPath(newLocation.getFullPath());
			controller.getLuns().put(newLocation.getFullPath(),this);
			
		} catch ( Exception e) {
			logger.error(controller + " failed to move lun " + getPath() +"to " + newLocation.getFullPath(), e);
			throw new LunOperationException(controller + " failed to move lun "+getPath()+"to " + newLocation.getFileType() + ". Error: " + e.getMessage(), e);
		}		
		
	}

	@Override
	public void setComment(String comment) {
		
		NaElement xi = new NaElement("lun-set-comment");
		xi.addNewChild("comment", comment);
		xi.addNewChild("path", getPath());
		
		try {
			getControllerImpl().invokeZapi(xi, 0);
			getControllerImpl().getZapiCache().blastCacheValues("lun-");
			logger.info("Added comment to "+ getPath() + ".");
			
		} catch ( Exception e) {
			logger.error("Failed to set comment on lun " + getPath() + ".", e);		
			throw new LunOperationException(controller + " failed to set comment on lun " + getPath() + ".  Error: " + e.getMessage(), e);
		}
	}





	@Override
	public void setSpaceReservation(boolean enabled) {


		NaElement xi = new NaElement("lun-set-space-reservation-info");
		xi.addNewChild("enable", Boolean.toString(enabled));
		xi.addNewChild("path", getPath());


		try {
			getControllerImpl().invokeZapi(xi, 0);

			getControllerImpl().getZapiCache().blastCacheValues("lun-");


		} catch ( ApiFailedException e) {

			// Only ApiFailedException is caught. The message uses toString, so it shows name,
			// serial and type rather than the path.
			throw new LunOperationException(getController() + " failed to set space reservation for " + this, e);		 



		}


	}

	@Override
	public long getOccupiedSize() {
		NaElement xi = new NaElement("lun-get-occupied-size");
		xi.addNewChild("path", getPath());

		try {
			NaElement xo = getControllerImpl().invokeZapi(xi, 600000L);
			// Returns 0 when the reply has no occupied-size child.
			return xo.getChildLongValue("occupied-size", 0);	
		} catch (ApiFailedException e) {
			 
			throw new LunOperationException(controller + " failed to get occupied size for " + this, e);
		}

	}

	@Override
	public void writeRaw(long offset, String data) {
		if ( data == null ) throw new NullPointerException("Raw lun data must not be null");
		NaElement xi = new NaElement("lun-write-raw");
		xi.addNewChild("path", getPath());
		xi.addNewChild("offset", Long.toString(offset));	
		// length is the character count of data exactly as passed in.
		xi.addNewChild("length", "" + data.length());	
		xi.addNewChild("encoded-data", data);
		try {
			getControllerImpl().invokeZapi(xi,0);
			// Only "lun-read" values are blasted here, a narrower prefix than the "lun-" blast
			// used by the other operations.
			getControllerImpl().getZapiCache().blastCacheValues("lun-read");		
		} catch (ApiFailedException e) {
			throw new LunOperationException("lun-write-raw failed to write to path " + getPath() + " with error: " + e.getMessage(), e);
		}
	}

	@Override
	public String readRaw(long offset, long length) {
		logger.debug("readRaw :" + getPath());
		NaElement xi = new NaElement("lun-read-raw");
		String base64data = null;
		// A length of 0 means the lun's whole total size in bytes, whatever the offset.
		if (length == 0) length = getTotalSize().toBytes();
		xi.addNewChild("path", getPath());
		xi.addNewChild("offset", Long.toString(offset));
		xi.addNewChild("length", Long.toString(length));

		try {

			NaElement xo = getControllerImpl().invokeZapi(xi, 600000L);
			// Returns null when the reply's status attribute is anything other than "passed".
			if (xo.getAttr("status").equals("passed")) {
				base64data = xo.getChildContent("encoded-data");
			}
			return base64data;
		} catch (ApiFailedException  e) {
			
			logger.error(this + " readRaw failed " + getPath(), e );
			throw new LunOperationException(this + " readRaw failed " + getPath() + " error: " + e.getMessage(), e);
		}
	}

	@Override
	public void map(OntapIGroup igroup) {
		// Delegates with force off.
		map(igroup, false);
	}

	@Override
	public void map(OntapIGroup igroup,boolean force) {
		logger.debug("mapLun: " + getPath() + " to igroup:" + igroup +
				"using flag force:" + force);
		int newLunId = -1;
		NaElement mapLunApi = new NaElement("lun-map");
		mapLunApi.addNewChild("path", getPath());
		mapLunApi.addNewChild("initiator-group", igroup.getName());
		// A lun id is sent only when the igroup carries one of 0 or more; otherwise none is
		// requested and the reply's lun-id-assigned is read instead.
		if(igroup.getLunId() > -1){
			mapLunApi.addNewChild("lun-id", String.valueOf(igroup.getLunId()));
		}
		
		if (force){
			mapLunApi.addNewChild("force", "true");
		}
		try {
			NaElement mapApiOutput = controller.invokeZapi(mapLunApi, 0);
			controller.getZapiCache().blastCacheValues("lun-");
			// Defaults to 0 when lun-id-assigned is missing, and stays -1 when the already-mapped
			// branch is taken.
			newLunId = mapApiOutput.getChildIntValue("lun-id-assigned", 0);
			logger.info("Mapped " + getPath() + " to " + newLunId + "."); 
		} catch ( ApiFailedException e ) {
			// Error 9023 is logged as an existing mapping and not rethrown, so the map list below
			// is still refreshed.
			if ( e.getErrno() == 9023 ) {
				logger.warn("Controller reported that this lun (" + getPath() + ") is already mapped to this group (" + igroup + ").");
			} else {
				logger.error("Failed to map lun " + getPath() + " to " + igroup + ".", e);
				throw new LunOperationException(controller + " failed to map lun " + getPath() + ".  Error: " + e.getMessage(), e);
			}
		}
		((OntapLun)getProxy()).refresh(LunResource.map_list);
		logger.debug("MapLun Completed for lun:" + getPath() +"with id:" + newLunId );
	}
	
	   
   @Override
   public void unmap(OntapIGroup igroup){
	   logger.debug("unmapLun: " + getPath() +" for igroup:" + igroup);
	   NaElement unmapLunApi = new NaElement("lun-unmap");
	   unmapLunApi.addNewChild("path", getPath());
	   unmapLunApi.addNewChild("initiator-group", igroup.getName());
	   try {
		    controller.invokeZapi(unmapLunApi,0);
			controller.getZapiCache().blastCacheValues("lun-");
			logger.info("UnMap lun: " + getPath() + ".");
	    } catch ( ApiFailedException e ) {
			// Error 9016 is logged as the lun not having been mapped to this group; it is not
			// rethrown, so the refresh below still runs.
			if ( e.getErrno() == 9016 ) {
				logger.warn("Controller reported that this lun (" + getPath() + ") was not mapped to this group (" + igroup + ").");
			} else {
				logger.error("Failed to unmap lun " + getPath() + ".", e);
				throw new LunOperationException(controller + " failed to unmap lun " + getPath() + ".  Error: " + e.getMessage(), e);
			}
		}
	   
	   ((OntapLun)getProxy()).refresh(LunResource.map_list);
    logger.debug("UnMapLun Completed for lun:" + getPath());
   }
   
   
	@Override
	public void destroy() {
		// The path is captured once so every request and map removal below uses the same key.
		String lunPath = getPath();
		logger.debug(getController() + " deletelun: " + lunPath );
		NaElement deleteLunApi = new NaElement("lun-destroy");
		deleteLunApi.addNewChild("path", lunPath);
		deleteLunApi.addNewChild("force", "true");
		try {
			controller.invokeZapi(deleteLunApi,0);
			// The lun leaves the controller's lun map only after the destroy call succeeds.
			controller.getLuns().remove(lunPath);
			controller.getZapiCache().blastCacheValues("lun-");
			logger.info(controller + " deleted lun:" + lunPath + ".");
		} catch ( ApiFailedException e ) {
			// On errno 15661, wait and retry the delete.
			if(e.getErrno() == 15661) {
				
				
				// Pauses 10000 ms under the label "lun-destroy-15661", then resends the same
				// request exactly once.
				StatsCollector.sleep(10000l, "lun-destroy-15661");
				
				
				try {
					controller.invokeZapi(deleteLunApi,0);
					controller.getLuns().remove(lunPath);
					controller.getZapiCache().blastCacheValues("lun-");
					StatsCollector.getInstance().addCounter("lun-destroy-retry-success-1");
					return;
				} catch (Exception e2) {
					
					try {
						// if the retry fails, reload the luns and delete every lun with the same serial.
						controller.refresh(ControllerResource.luns);
						// After the lun map is reloaded, every listed lun whose serial equals this
						// one's is destroyed. If this lun's serial is null, nothing matches.
						// Failures on individual luns are ignored.
						boolean anySucceeded = false;
						java.util.List<String> deletedPaths = new java.util.ArrayList<String>();
						for ( OntapLun lun : controller.getLuns().values() ) {
							if ( getSerial() != null && Utils.areEqual(lun.getSerial(), getSerial()) ) {
								
								NaElement deleteLunApi2 = new NaElement("lun-destroy");
								deleteLunApi2.addNewChild("path", lun.getPath());
								deleteLunApi2.addNewChild("force", "true");
								try {
									controller.invokeZapi(deleteLunApi2,0);
									controller.getZapiCache().blastCacheValues("lun-");
									deletedPaths.add(lun.getPath());
									anySucceeded = true;
								} catch (Exception e1) {
									
								}
							}
						}
						// Removals wait until after the loop so the lun map is not changed while
						// its values are being iterated.
						for ( String deletedPath : deletedPaths ) {
							controller.getLuns().remove(deletedPath);
						}
						// One destroyed same-serial lun is enough to count as success. Otherwise
						// control falls through to the error below, carrying the original
						// exception e.
						if(anySucceeded) {
							StatsCollector.getInstance().addCounter("lun-destroy-retry-success-2");
							return;
						}
					} catch ( Exception e3) {
						logger.error("Unable to delete lun with fallback methods",e3);
					}
					
				}
				
				
				
			}
			
			
			// Reached for any error other than 15661, and for 15661 when neither the retry nor the
			// serial fallback succeeded.
			logger.error(controller + " failed to delete lun " + lunPath + ".", e);
			throw new LunOperationException(controller + " failed to delete lun" + lunPath + ".  Error: " + e.getMessage(), e);
		}
	}

	@Override
	public void refresh(Resource... resources) {
	}

	@Override
	public Refreshable refresh(Refreshable refreshable) {
		return null;
	}

	@Override
	public OntapLun refresh() {
		return (OntapLun) super.refresh();
	}

	@Override
	public String toString() {
		// Serial and type appear only when non-null, so a lun with neither prints just its name
		// and totalSize.
		return "Lun[name="+getName()+", "+(getSerial()!=null ? "serial="+getSerial()+", ":"")+(getType()!=null ? "type="+getType()+", ":"")+"totalSize="+getTotalSize()+"]";
	}

	@Override
	public boolean equals(Object obj) {
		// Only type and serial decide equality. Two luns with different paths but the same type
		// and serial are equal, and so are two of the same type whose serials are both null.
		if ( obj instanceof OntapLun ) {
			OntapLun other = (OntapLun) obj;
			return Objects.equal(getType(), other.getType()) && Objects.equal(getSerial(), other.getSerial());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashes by serial when present, matching equals; otherwise falls back to the type.
		if ( getSerial() != null ) return getSerial().hashCode();
		return Objects.hashCode(getType());
	}

	public String getLunClass() {
		return lunClass;
	}
	
	public void setLunClass(String lunClass) {
		// Interned like the other string attributes; null passes through.
		this.lunClass = lunClass==null ? null : lunClass.intern();
	}
	
	

}
