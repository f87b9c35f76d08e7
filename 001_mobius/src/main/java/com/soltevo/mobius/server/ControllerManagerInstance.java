package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.soltevo.mobius.server.persistence.ControllerConfiguration;
import com.soltevo.mobius.server.persistence.StorageConfiguration;
import com.soltevo.mobius.shared.ControllerFlags;
import com.soltevo.mobius.shared.UsageControls;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.mobius.shared.data.ProvisioningPrivilege;
import com.soltevo.mobius.shared.data.VolumeWrapperPolicy;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapConnectionInfo;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.utils.Utils;
import com.soltevo.offtap.utils.volmaximums.VolumeMaximumsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaException;
import netapp.manage.NaProtocolException;

/**
 * Wraps the ControllerManager.
 * Translates controller management related requests into using the intended 
 * ControllerManager from OffTap.
 */
public class ControllerManagerInstance {

	private static final String className = ControllerManagerInstance.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(ControllerManagerInstance.class.getName());
    
    public static final int     MAX_RETRY_ATTEMPTS = 3;
    /**
     * In milliseconds. It is multiplied by the attempt number in retryUpdateController.
     */
    public static final int 	DEFAULT_RETRY_LENGTH = 10000; // 10 secs.
    /**
     * Static, so setRetryLengthBase changes the back-off for every instance.
     */
    private static int 			retryAttemptLengthBase = DEFAULT_RETRY_LENGTH;
    
    // List of resources that the ControllerManagerInstance.updateController(..) will use.
    public enum Resources {
    	/**
    	 * ALL, or an empty selection, asks updateController for a full refresh instead of
    	 * per-resource updates.
    	 */
    	ADAPTERS, AGGREGATES, EXPORTS, IGROUPS, ISCSI_CONNECTIONS, LICENSES, LUNS, 
    	SERVICES, SNAPSHOTS, SYSTEM_INFO, VOLUMES, ALL
    };

    /* List of NAApi failure error numbers that are retryable. */
    public static final List<Integer> RETRYABLE_ERROR_NUM = 
      Arrays.asList(16, 15698, 51, 52, 53, 54, 13002);

    
    /** Reference to the underlying ControllerManager used for connectivity etc. */
    @Inject private ControllerManager controllerManager;
    
    /** Local list of provisioning controllers as they are discovered using this instance of ControllerManagerInstance. */
    private final Map<String, ProvisioningController> provisioningControllers = new HashMap<String, ProvisioningController>();
    
    /** Using passthroughVControllers map to keep track of what controllers we wish to not report back to client.  */
    private final Map<String,String> passthroughVControllers = new HashMap<String,String>();

    /** Set of all Mobius privileges. */
    private final Set<String> all_privileges = new HashSet<String>();

    /** Offtap Storage Configuration used to store controller configuration data.  */
    @Inject protected StorageConfiguration storageConfiguration;


    /**
     * Default Constructor.
     */
    @Inject
	public ControllerManagerInstance() {
    	
        // preload set of all privileges
        for (final ProvisioningPrivilege pp: ProvisioningPrivilege.values()) {
            // Privilege ids granted all at once to direct-connect vServers in setUserPrivileges.
            all_privileges.add(pp.getId());
        }
	}
	
    /**
     * Returns a reference to the underlying controllerManager used for connectivity etc.
     * 
     * @return the underlying controller manager
     */
	public ControllerManager getControllerManager() { return controllerManager; }
	
    /**
     * Cleans up pass through controller maps.
     * 
     * @param id of pass through controller.
     */
    private void cleanPassThroughController(String id) {
        // Does nothing unless the id is registered as a pass-through child. Its parent must still
        // be in provisioningControllers.
        if (passthroughVControllers.containsKey(id)) {
             // Since we can't count on the parent to tell us the vController ID, we need to be able to find
            // the pFiler via the vFiler's ID
            
            String parentId = passthroughVControllers.get(id);
            ProvisioningController parent = provisioningControllers.get(parentId);
            ProvisioningController child = parent.getVControllers().get(id);
            parent.getVControllers().remove(id);
            passthroughVControllers.remove(id);
            logger.finest("cleanPassThroughController("+id+"): removed "+child+" from passthrough map and its parent, "+parent);
        }
    }
    
    /**
     * Adds a new controller to the ControllerManager and storage configuration.
     * 
     * @param controller
     */
    public synchronized String addController(ControllerConfiguration controller) {
            logger.entering(className, "addController", controller);
            // If this id was registered as a pass-through child, detach it from its parent first
            // so it is not held both as a child and as a direct controller.
            cleanPassThroughController(controller.getId());
            Map<String, ProvisioningController> controllers = getDiscoveredControllers(controller, true); // force a discovery
            if (getStorageConfiguration() == null) {
            	System.err.println("StorageConfiguration is NULL");
            }
            logger.finest("added controller, new controller map = "+controllers);
            // The configuration is stored only if discovery left an entry under its possibly
            // reassigned id. Failed connections also leave an unverified entry under that id, so
            // those are stored too.
            if (controllers.get(controller.getId()) != null) {
                    getStorageConfiguration().addController(controller);
            }
            logger.exiting(className, "addController", controller.getId());
            // This may be a different id from the one passed in, because discovery can reassign
            // it.
            return controller.getId();
    }

    /**
     * Deletes controllers if they exist.
     * 
     * @param controllerIds A set of controller IDs to be deleted.
     */
    public synchronized Set<String> deleteControllers(Set<String> controllerIds) {
        logger.entering(className, "deleteControllers", controllerIds);
        Set<String> failedDeletions = new HashSet<String>();
        for (String controllerId: controllerIds) {
            ProvisioningController controller = getController(controllerId);
            // Unverified placeholders are removed locally and from storage whatever the manager
            // reports. The manager is only asked to remove a model if one exists.
            if (controller != null && !controller.isVerified()) {
				provisioningControllers.remove(controllerId);
				getStorageConfiguration().removeController(controllerId);
				
				if (controller.getModel() != null) {
	            	controllerManager.removeController(controller.getModel());
	            	passthroughVControllers.values().removeAll(Collections.singleton(controllerId));
				}
				logger.finest("Unverified controller removed.");
			}
			else if ((controller != null) && controllerManager.removeController(controller.getModel())) {
                provisioningControllers.remove(controllerId);
                // Drop every child whose parent is this controller.
                passthroughVControllers.values().removeAll(Collections.singleton(controllerId));
                getStorageConfiguration().removeController(controllerId);
                logger.finest("Controller "+controller.getName()+" successfully removed.");
            } else if (controller == null) {
                // remove controller from local list of controllers
            	provisioningControllers.remove(controllerId);
                passthroughVControllers.values().removeAll(Collections.singleton(controllerId));
                
                getStorageConfiguration().removeController(controllerId);
                logger.finest("Null controller removed from controllerManager.");
            	continue;
            } else {
                failedDeletions.add(controllerId);
            }
        }
        logger.exiting(className, "deleteControllers", failedDeletions);
        return failedDeletions;
    }

    /* a flag that lets us know that a controller has been updated
     * (newly discovered or has some updated information)
     */
    private volatile boolean controllersUpdated;

    /**
     * Updates specific controller data as requested by the webclient.
     * 
     * @param controller The provisioning controller (storage system) to update
     */
	public synchronized void updateController(final ProvisioningController controller) throws NaAPIFailedException {
		logger.entering(className, "updateController", controller);
		// Raised before the update is attempted, so it stays set even if the update throws.
		controllersUpdated = true;
		// Update the actual controller instance and its data
		controllerManager.updateController(controller.getId());
		logger.exiting(className, "updateController");
	}

    public StorageConfiguration getStorageConfiguration() {
		return storageConfiguration;
	}

	/**
	 * A fresh id-keyed map is built on each call. Discovery can re-key this copy without touching
	 * the stored collection's keys.
	 */
	private Map<String, ControllerConfiguration> getControllers() {
        logger.entering(className, "getControllers");
        Collection<ControllerConfiguration> controllers = getStorageConfiguration().getControllers();
        
        Map<String, ControllerConfiguration> controllerConfigs = new HashMap<String, ControllerConfiguration>();
        for (final ControllerConfiguration config : controllers) {
                controllerConfigs.put(config.getId(), config);
        }
        logger.exiting(className, "getControllers", controllerConfigs);
        return controllerConfigs;
    }

	/**
	 * Returns a map of provisioning controllers as identified by their controller ID.
	 *  
	 * Returns the previously discovered set of controllers if discovery already happened;
	 * otherwise discovers the controllers from the storage configuration. 
	 * 
	 * @return A map of provisioning controllers; empty if no controllers managed by this instance.
	 */
    public synchronized Map<String, ProvisioningController> getDiscoveredControllers() {
		return getDiscoveredControllers(false);
    }

	private boolean controllersDiscovered;

    /**
     * Returns a map of provisioning controllers as identified by their controller ID. This method
     * forces a refresh of the controllers (contingent upon the passed-in parameter) and potentially
     * cause a re-discovery.
     * 
     * Returns the set of controllers if they were already discovered and no forced discovery requested; 
     * otherwise discovers the controllers from the storage configuration. 
     * 
     * @param refresh Flag to force discovery of controllers.
     * 
     * @return A map of provisioning controllers; empty if no controllers managed by this instance.
     */
    public synchronized Map<String, ProvisioningController> getDiscoveredControllers(boolean refresh) {
        return getDiscoveredControllers(getControllers(), refresh);
    }
    private GetNtapReturnType getNtapControllers(
			final Map<String, ControllerConfiguration> controllerConfigs)
			 {
    	logger.entering(className, "getNtapControllers");
    	
		GetNtapReturnType ret = new GetNtapReturnType();
		final ControllerManager controllerManager = getControllerManager();

		logger.finest("Configuration storage returned " + controllerConfigs.size() + " controller configurations");
		logger.finest(controllerConfigs.toString());

		// A new pool of up to 10 threads per call, so at most 10 connections are attempted at
		// once.
		ExecutorService execService = Executors.newFixedThreadPool(10);
		ExecutorCompletionService<NtapConnectionInfo> completionService = new ExecutorCompletionService<NtapConnectionInfo>(
				execService);

		final List<ControllerConfiguration> configList = new ArrayList<ControllerConfiguration>(controllerConfigs.values());
		for (final ControllerConfiguration config : configList) {
			completionService.submit(new Callable<NtapConnectionInfo>() {
				public NtapConnectionInfo call() {
					NtapConnectionInfo connectionInfo = new NtapConnectionInfo();
					connectionInfo.setConnectIpAddress(config.getAddress());
					connectionInfo.setConnectPort(config.getPort());
					connectionInfo.setConnectUserName(config.getUsername());
					connectionInfo.setConnectPassword(config.getPassword());
					connectionInfo.setConnectSSL(config.isSsl());
					connectionInfo.setName(config.getName());

					logger.finest("adding connection " + connectionInfo);
					
					try {
						NtapController controller = controllerManager
								.addConnection(connectionInfo);
						// Re-key the configuration under the id the controller manager assigned.
						// Later steps look up the stored settings by ntapController.getId(), and
						// addController returns this id, so it may differ from the id that was
						// passed in.
						synchronized (controllerConfigs) {
							controllerConfigs.remove(config.getId());
							config.setId(controller.getId());
							controllerConfigs.put(config.getId(), config);
						}
					} catch (NaAuthenticationException e) {
						// Not a valid controller -- mark it as such
						logger.throwing(className, "getNtapControllers", e);
						// A failed connection is recorded against its configuration. It later
						// becomes an unverified placeholder instead of being dropped.
						ret.getFlagMap().put(
								config,
								Utils.toSet(ControllerFlags.FAILED_AUTHENTICATION));
					} catch (NaProtocolException | NaAPIFailedException
							| IOException e) {
						logger.throwing(className, "getNtapControllers", e);
						ret.getFlagMap()
								.put(config,
										Utils.toSet(ControllerFlags.UNKNOWN));
					}
					// The returned value is unused. take() serves only as a completion signal.
					return connectionInfo;
				}
			});
		}
		
		// Each take() waits for one submitted task to finish. Tasks never throw, because
		// connection failures go into the flag map instead. An interrupted wait still counts as
		// one pass of this loop.
		for (int i = 0; i < configList.size(); i++) {
			try {
				// Wait until the submitted connections finish
				completionService.take();
			} catch (InterruptedException ie) {
				logger.finer(ie.getMessage());
			}
		}
		// Lets the pool threads exit. All tasks have already been awaited above.
		execService.shutdown();

		// This is every controller the manager knows about, not only the ones requested here. The
		// filtering below drops those already processed.
		Set<NtapController> controllers = new HashSet<NtapController>(
				controllerManager.getControllers());
		ret.setControllerList(controllers);
		
		logger.exiting(className, "getNtapControllers", ret);
		return ret;
	}
    
	// Reusable helper map for when only a single discovery is requested 
	// (eg. during addController)
	private static final Map<String,ControllerConfiguration> discoverMapHelper = new HashMap<String,ControllerConfiguration>(5);

    /**
     * Returns a map of provisioning controllers as identified by their controller ID. This method
     * forces a refresh of the controllers (contingent upon the passed-in parameter) and potentially
     * cause a re-discovery.
     * 
     * Returns the set of controllers if they were already discovered and no forced discovery requested; 
     * otherwise discovers the given controller. 
     * 
     * @param controllerConfig The configuration of a controller (storage system) to discover.
     * @param refresh Flag to force discovery of controllers.
     * 
     * @return A map of provisioning controllers; empty if no controllers managed by this instance.
     */
    public synchronized Map<String,ProvisioningController> getDiscoveredControllers(ControllerConfiguration controllerConfig, boolean refresh) {
    	// Static map shared by every instance. It is cleared first so only this one configuration
    	// is discovered. Discovery may re-key its entry.
    	discoverMapHelper.clear();
    	discoverMapHelper.put(controllerConfig.getId(), controllerConfig);
        return getDiscoveredControllers(discoverMapHelper, refresh);
    }
    
	/* Marked synchronized so that other methods that acquire a lock on this
	 * instance will wait until we are done discovering all the controllers
	 * before their lock is granted
	 */
    public synchronized Map<String, ProvisioningController> getDiscoveredControllers(
									final Map<String, ControllerConfiguration> controllerConfigs,
										boolean refresh) {
			logger.entering(className, "getDiscoveredControllers",
							controllerConfigs);
		
			// Without refresh, the live internal map from the first discovery is returned and the
			// given configurations are ignored.
			if (controllersDiscovered && !refresh) {
				logger.finest("Initial controllers already discovered.");
				logger.exiting(className, "getDiscoveredControllers",
						provisioningControllers);
				return provisioningControllers;
			}
		
			
			// Forget the requested controllers and their vControllers so they are rebuilt from
			// fresh discovery rather than skipped as already processed.
			if (refresh) {
				logger.finest("Refreshing controller data.");
				
				// Walk through the list of controller IDs that we're interested in refreshing
				for (String configId : controllerConfigs.keySet()) {
					// Drop stale entries for this controller and its vControllers
					
					ProvisioningController p = provisioningControllers.get(configId);
					if (p != null) {
						for (String vId : p.getVControllers().keySet()) {
							provisioningControllers.remove(vId);
							passthroughVControllers.remove(vId);
						}
						provisioningControllers.remove(configId);
					}
					
					passthroughVControllers.remove(configId);
				}
			}
			
			GetNtapReturnType getControllerValue = getNtapControllers(controllerConfigs);
			Set<NtapController> controllers = getControllerValue.getControllerList();
			Map<ControllerConfiguration,Set<ControllerFlags>> flagMap = getControllerValue.getFlagMap();
			
			synchronized (provisioningControllers) {
				// if provisioningControllers already has the configured controller 
				// (if it was already processed) then don't process it again!
					Iterator<NtapController> controllerIterator = controllers.iterator();
					while (controllerIterator.hasNext()) {
						NtapController ntapController = controllerIterator.next();
						// A controller already in the map is normally skipped. An NtapFiler that
						// now reports a physical filer is removed from the map but left in the
						// set, so it is rebuilt below as a pass-through vFiler.
						if (provisioningControllers.containsKey(ntapController.getId())) {
							// reprocess if this was already processed as a
							// direct-connect controller but is now passthrough
							if (ntapController instanceof NtapFiler
									&& ((NtapFiler) ntapController).getPhysicalFiler() != null) {
								logger.finest("reprocessing "
										+ ntapController
										+ "since it was previously processed as direct connect but is now passthrough");
								provisioningControllers.remove(ntapController.getId());
								continue;
							}
							logger.finest("skipping over " + ntapController
											+ " since it was already processed.");
							// Removing it from the set means neither loop below touches this
							// controller.
							controllerIterator.remove();
						} else if (passthroughVControllers.containsKey(ntapController.getId())) {
							logger.finest("skipping over " + ntapController
											+ " since it was already processed.");
							controllerIterator.remove();
						}
					}
			}
			
			/*
			 * Wrap each remaining controller in a ProvisioningController entry;
			 * pass-through controllers not in the requested configuration are handled below.
			 */	
			for (NtapController ntapController: controllers) {
					logger.finest("working on " + ntapController.getName() + " ["
							+ ntapController.getId() + "]");
					ProvisioningController provisioningController = new ProvisioningController(
							ntapController);
					String id = ntapController.getId();
					loadVolumeMaximums(ntapController);
		
					// A pass-through vFiler or vServer that was not requested by configuration is
					// not wrapped here. Pass-through vFilers are attached to their parent in the
					// next loop.
					if (provisioningController.isPassThroughVFiler()
							|| provisioningController.isPassThroughDataVServer()) {
						// here we get a vfiler/vserver but NOT as an entry
						// from the controller list sent in!
						if (!controllerConfigs.containsKey(id)) {
							logger.finest(provisioningController.getName()
									+ " is a pass-through controller... will deal with it shortly.");
							continue;
						}
						// Requested explicitly, so try it as a direct-connect controller. On
						// failure it keeps the model from discovery.
						try {
							controllerManager.updateController(id);
							provisioningController.setModel(controllerManager.getController(id));
						} catch (NaAPIFailedException e) {
						// not an exception, just means we can't access it as a
						// direct-connect controller
							logger.finer("Failed to update "+ ntapController.getName()
									+" as a direct-connect controller");
							logger.throwing(className, "getDiscoveredControllers", e);
						}
					}
		
					// initialize usables based on prior configuration from storage
					// (for direct-connect controllers)
					ControllerConfiguration config = controllerConfigs.get(id);
					if (config != null) {
						setUsables(provisioningController, config.getUsageControls());
						setVolumeWrapper(provisioningController, config.getVolumeWrapperPolicy());
						setUserPrivileges(provisioningController, config.getUserPrivileges());
					}
					provisioningControllers.put(id, provisioningController);
				}
			
				// propagate parent settings into vServers/vFilers and
				// register the pass-through controllers with their parents
				for (NtapController ntapController : controllers) {
					String id = ntapController.getId();
					// Every branch for a controller already in the map ends in continue. The code
					// from the construction below onward therefore only runs for controllers that
					// are not in the map.
					if (provisioningControllers.containsKey(id)) {
						ProvisioningController provisioningController = provisioningControllers.get(id);
						if (provisioningController.isAdminVServer()) {
							// An admin vServer with no vServers cannot be used. It is dropped here
							// and comes back from the flag loop below as an unverified placeholder
							// flagged NO_USABLE_VCONTROLLERS, with port 0.
							if (provisioningController.getVControllers().isEmpty()) {
								provisioningControllers.remove(id);
								ControllerConfiguration cc = new ControllerConfiguration(ntapController.getId(),
																				ntapController.getName(), 
										ntapController.getConnectIpAddress(), 0, ntapController.getConnectUserName(),
											ntapController.getConnectPassword(), ntapController.isConnectSSL());
								Set<ControllerFlags> flagSet = new HashSet<ControllerFlags>();
								flagSet.add(ControllerFlags.NO_USABLE_VCONTROLLERS);
								flagMap.put(cc, flagSet);
								continue;
							}
							for (ProvisioningController vserver: provisioningController.getVControllers().values()) {
								// Record child-to-parent so getController and getParentController
								// can resolve a vServer id to its admin vServer.
								passthroughVControllers.put(vserver.getId(), provisioningController.getId());
								setUsables(vserver, provisioningController);
								setVolumeWrapper(vserver, provisioningController);
								setUserPrivileges(vserver, provisioningController.getPrivileges());
							}
							continue;
						} 						
						continue; 
					} else
						loadVolumeMaximums(ntapController);
					ProvisioningController provisioningController = new ProvisioningController(
							ntapController);
					// Only pass-through vFilers are attached here. Any other controller missing
					// from the map is skipped.
					if (provisioningController.isPassThroughVFiler()) {
						NtapFiler ntapFiler = (NtapFiler) ntapController;
						NtapFiler physicalFiler = ntapFiler.getPhysicalFiler();
						if (physicalFiler == null) {
							logger.finer("vFiler without a pFiler exception: "
												+ ntapFiler.getName());
							continue;
						}
						logger.finest(ntapFiler.getName() + " has physical filer "
										+ physicalFiler.getName());
						logger.finest("working on " + ntapController.getName() + " ["
										+ ntapController.getId() + "]");
						
						// The physical filer must already be in provisioningControllers, either
						// from the loop above or from an earlier discovery, because its settings
						// are copied to the vFiler.
						ProvisioningController parentController = provisioningControllers
									.get(physicalFiler.getId());
						passthroughVControllers.put(ntapFiler.getId(),
								physicalFiler.getId());
						setUsables(provisioningController, parentController);
						setVolumeWrapper(provisioningController, parentController);
						setUserPrivileges(provisioningController, parentController.getPrivileges());
		
						parentController.getVControllers().put(
								provisioningController.getId(), provisioningController);
					} 
				}
		
				// Each failed connection or unusable admin vServer becomes a stand-alone NtapFiler
				// with version "-". It is stored under the configuration's id, which was not
				// re-keyed because addConnection failed.
				for (Map.Entry<ControllerConfiguration, Set<ControllerFlags>> e: flagMap.entrySet()) {
					ControllerConfiguration config = e.getKey();
					NtapConnectionInfo connectionInfo = new NtapConnectionInfo();
					connectionInfo.setConnectIpAddress(config.getAddress());
					connectionInfo.setConnectPort(config.getPort());
					connectionInfo.setConnectUserName(config.getUsername());
					connectionInfo.setConnectPassword(config.getPassword());
					connectionInfo.setConnectSSL(config.isSsl());
					connectionInfo.setName(config.getName());
					
					NtapFiler filer = new NtapFiler(connectionInfo);
					filer.setVersion("-");
					filer.setId(config.getId());
					
					ProvisioningController p = new ProvisioningController(filer);
					p.setFlags(e.getValue()); // setting the flags is what makes the client realize this is unverified. 
					// Unverified entries skip the model refresh in getController and take the
					// separate removal path in deleteControllers.
					p.setVerified(false);
					provisioningControllers.put(p.getId(), p);
				}

				controllersDiscovered = true;
				// Signals the client that the controller list changed, even when nothing new was
				// found.
				controllersUpdated = true;
				
				logger.exiting(className, "getDiscoveredControllers",
						provisioningControllers);
				return provisioningControllers;
	}
    
    /**
     * Populates usable resources (e.g. volumes, aggregates, interfaces, etc) on controller instance
     * with usable resources as defined in the stored configuration.  Will either set the usables to 
     * the values specified in the supplied <code>usageControls</code> or all usables will become usable.
     * 
     * @param controller the controller on which to set the usables
     * @param usageControls the controller's stored usage control data or NULL to set all usables to be usable
     */
    private void setUsables(ProvisioningController controller, UsageControls usageControls) {
    	
        logger.finest("Controller name: "+controller.getName());
        
		UsageControls controllerUsables = controller.getUsables();
        Set<String> aggregateNames;
        Set<String> interfaceNames;
        Set<String> volumeNames;
        
        
		// Non-null stored controls replace the current usables and the lock flag. With null,
		// everything in the model becomes usable and the lock flag is left as it was.
		if (usageControls != null) {
            logger.finest("setting usables "+usageControls);
            
            controllerUsables.setLocked(usageControls.isLocked());
            aggregateNames = usageControls.getUsableAggregateNames();
            interfaceNames = usageControls.getUsableInterfaceNames();
            volumeNames = usageControls.getUsableVolumeNames();
        } else {
            logger.finest("initializing usables from model.");
            aggregateNames = controller.getModel().getAggregates().keySet();
            interfaceNames = controller.getModel().getInterfaces().keySet();
            volumeNames = controller.getModel().getVolumes().keySet();
        }
        
        // Clear before addAll so names dropped from the source do not linger.
        controllerUsables.getUsableAggregateNames().clear(); controllerUsables.getUsableAggregateNames().addAll(aggregateNames);
        controllerUsables.getUsableInterfaceNames().clear(); controllerUsables.getUsableInterfaceNames().addAll(interfaceNames);
        controllerUsables.getUsableVolumeNames().clear(); controllerUsables.getUsableVolumeNames().addAll(volumeNames);
        
        logger.finest("    Locked: " + controllerUsables.isLocked());
        logger.finest("Aggregates: " + controllerUsables.getUsableAggregateNames());
        logger.finest("Interfaces: " + controllerUsables.getUsableInterfaceNames());
        logger.finest("   Volumes: " + controllerUsables.getUsableVolumeNames());
    }
    
    /**
     * Sets the controller's volume wrapper policy from the stored controller configuration.
     * 
     * @param controller the controller on which to set the volume wrapper policy.
     * @param volumeWrapper the controller's stored volume wrapper policy, or null to apply defaults 
     */
    private void setVolumeWrapper(ProvisioningController controller, VolumeWrapperPolicy volumeWrapper) {
    	
        logger.finest("Controller name: "+controller.getName());
        
		VolumeWrapperPolicy vwp = controller.getVolumeWrapper();

		logger.finest("old volume wrapper settings-");
		logger.finest("    Create vol wrapper: " + vwp.isCreateVolumeWrapper());
    	logger.finest("Delete vol if last LUN: " + vwp.isDeleteVolumeIfLastLun());
    	logger.finest("     Reserve vol space: " + vwp.isReserveVolumeSpace());
    	logger.finest("  Thin prov vol clones: " + vwp.isThinProvisionVolumeClones());
    	logger.finest("    Vol wrapper buffer: " + vwp.getVolumeWrapperBuffer());
        
		// With null, only create-wrapper and reserve-space are reset to false. The other policy
		// fields keep their current values.
		if (volumeWrapper != null) {
            logger.finest("setting volume wrapper policy "+volumeWrapper);
            
            vwp.setCreateVolumeWrapper(volumeWrapper.isCreateVolumeWrapper());
            vwp.setDeleteVolumeIfLastLun(volumeWrapper.isDeleteVolumeIfLastLun());
            vwp.setReserveVolumeSpace(volumeWrapper.isReserveVolumeSpace());
            vwp.setThinProvisionVolumeClones(volumeWrapper.isThinProvisionVolumeClones());
            vwp.setVolumeWrapperBuffer(volumeWrapper.getVolumeWrapperBuffer());
        } else {
        	// setting up initial volume wrapper defaults for controller
            logger.finest("getting defaults from user preferences");
            vwp.setCreateVolumeWrapper(false); 
            vwp.setReserveVolumeSpace(false);
        }
        logger.finest("new volume wrapper settings-");
		logger.finest("    Create vol wrapper: " + vwp.isCreateVolumeWrapper());
    	logger.finest("Delete vol if last LUN: " + vwp.isDeleteVolumeIfLastLun());
    	logger.finest("     Reserve vol space: " + vwp.isReserveVolumeSpace());
    	logger.finest("  Thin prov vol clones: " + vwp.isThinProvisionVolumeClones());
    	logger.finest("    Vol wrapper buffer: " + vwp.getVolumeWrapperBuffer());
    }

    /**
     * Populates usable resources (e.g. volumes, aggregates, interfaces, etc) on controller instance
     * with usable resources as defined in the parent controller's usables.
     * 
     * @param vController the controller (vserver) on which to set the usables
     * @param parentController the parent controller (vserver's parent) containing the usables to propagate
     */
    public void setUsables(ProvisioningController vController, ProvisioningController parentController) {
    	
        logger.finest("vController: " + vController.getName() +
           ", Parent controller: " + parentController.getName());

        UsageControls usageControls = parentController.getUsables();
        
		// Names are added, never cleared, and volume names are not propagated. The child keeps its
		// own usable volumes.
		if (usageControls != null) {
            logger.finest("setting vfiler usables " + usageControls);
            
            vController.getUsables().setLocked(usageControls.isLocked());
            vController.getUsables().getUsableAggregateNames().addAll(usageControls.getUsableAggregateNames());
            vController.getUsables().getUsableInterfaceNames().addAll(usageControls.getUsableInterfaceNames());
        }
    }

    /**
     * Copies the parent controller's volume wrapper policy onto the child controller.
     * 
     * @param vController the controller (vserver) on which to set the volume wrapper policy
     * @param parentController the parent controller containing the policy to propagate
     */
    public void setVolumeWrapper(ProvisioningController vController, ProvisioningController parentController) {
    	
        logger.finest("vController: " + vController.getName() +
                ", Parent controller: " + parentController.getName());
        
        VolumeWrapperPolicy volumeWrapper = parentController.getVolumeWrapper();
        // Each field of the parent's policy overwrites the child's.
        if (volumeWrapper != null) {
            logger.finest("setting vfiler volume wrapper policy "+volumeWrapper);
            
            vController.getVolumeWrapper().setCreateVolumeWrapper(volumeWrapper.isCreateVolumeWrapper());
            vController.getVolumeWrapper().setDeleteVolumeIfLastLun(volumeWrapper.isDeleteVolumeIfLastLun());
            vController.getVolumeWrapper().setReserveVolumeSpace(volumeWrapper.isReserveVolumeSpace());
            vController.getVolumeWrapper().setThinProvisionVolumeClones(volumeWrapper.isThinProvisionVolumeClones());
            vController.getVolumeWrapper().setVolumeWrapperBuffer(volumeWrapper.getVolumeWrapperBuffer());   
        }
    }

    private void setUserPrivileges(ProvisioningController controller, Set<String> privileges) {
        logger.finest("Controller: "+controller.getName());
        logger.finest("old privileges: "+controller.getPrivileges());
        // A direct-connect vServer always gets every privilege added, whatever is passed in. Null
        // leaves other controllers unchanged. A non-null set replaces their privileges.
        if (controller.isDirectConnectVServer()) {
            logger.finest("adding ALL privileges to direct-connect vserver "+controller.getName());
            controller.getPrivileges().addAll(all_privileges);
        } else if (privileges != null) {
            logger.finest("new privileges: "+privileges);
            controller.getPrivileges().clear();
            controller.getPrivileges().addAll(privileges);
        } else {
            logger.finest("privileges NOT modified");
        }             
    }
    
    
    /**
     * Refreshes all the data within the controller.
     * 
     * @param controllerId The ID of the controller (storage system) to update.
     *
     * @return A provisioning controller updated with resources requested.
     * @throws NaAuthenticationException Invalid credential exception.
     * @throws NaProtocolException Issue with communications to the controller (storage system).
     * @throws NaAPIFailedException NAPI failure occured.
     * @throws IOException NAPI failure occured.
     */
    public synchronized ProvisioningController updateController(String controllerId, Resources... resource) throws IOException, NaAPIFailedException, NaAuthenticationException, NaProtocolException {
    	return updateController(controllerId, null, resource);
    }

    
    /**
     * Refreshes all or partial data within the controller selectively
     * 
     * @param controllerId The ID of the controller (storage system) to update.
     * @param controllerConfig The new controller credential and controller configuration for the controller. Used to re-configure controller.
     * @param resource A set of resources (one or more) from the ENUM list specified in this class header.
     * @return A provisioning controller updated with resources requested.
     * @throws NaAuthenticationException Invalid credential exception.
     * @throws NaProtocolException Issue with communications to the controller (storage system).
     * @throws NaAPIFailedException NAPI failure occured.
     * @throws IOException NAPI failure occured.
     */
    private ProvisioningController updateController(String controllerId, ControllerConfiguration controllerConfig, Resources... resource) 
         throws NaAPIFailedException, NaAuthenticationException, NaProtocolException, IOException  {
    	return updateController(controllerId, controllerConfig, 1, resource);
    }

    
    /**
     * Refreshes all or partial data within the controller selectively
     * 
     * @param controllerId The ID of the controller (storage system) to update.
     * @param controllerConfig The new controller credential and controller configuration for the controller. Used to re-configure controller.
     * @param attempt The attempt number the update had been requested.  
     * @param resource A set of resources (one or more) from the ENUM list specified in this class header.
     * 
     * @return A provisioning controller updated with resources requested.
     * @throws NaAuthenticationException Invalid credential exception.
     * @throws NaProtocolException Issue with communications to the controller (storage system).
     * @throws NaAPIFailedException NAPI failure occured.
     * @throws IOException NAPI failure occured.
     */
    private ProvisioningController updateController(String controllerId, ControllerConfiguration controllerConfig, 
                                                    int attempt, Resources... resource) throws IOException, 
                                                    NaAPIFailedException, NaAuthenticationException, NaProtocolException {
    	    	
    	logger.finest("Controller ID: " + controllerId);

        // A null varargs array is treated as empty. Empty, like ALL, means a full update.
        final List<Resources> resources = Arrays.asList(resource != null ? resource : new Resources[]{});
        final Set<Resources> unfinishedResources = new HashSet<Resources>(resources);
		// The id must resolve through getController, which may return a parent's vController.
		// Every path below dereferences provController.
		final ProvisioningController provController = getController(controllerId);
		if (provController == null) {
			throw new IOException("Controller " + controllerId + " not found");
		}

        if (controllerConfig != null) {
    		logger.finest("updating controller credentials and connection information.");
    		
    		// update connect information: address, port, user name, password, ssl
    		logger.finest("old connect information-");
    		NtapController controller = provController.getModel();
    		logger.finest(" Address: " + controller.getConnectIpAddress());
    		logger.finest("    Port: " + controller.getConnectPort());
    		logger.finest("     SSL: " + controller.isConnectSSL());
    		logger.finest("Username: " + controller.getConnectUserName());
    		controller.setConnectIpAddress   (controllerConfig.getAddress());
    		controller.setConnectPort        (controllerConfig.getPort());
    		controller.setConnectSSL         (controllerConfig.isSsl());
    		controller.setConnectUserName    (controllerConfig.getUsername());
    		controller.setConnectPassword    (controllerConfig.getPassword());
    		logger.finest("\n");
    		logger.finest("new connect information-");
    		logger.finest(" Address: " + controller.getConnectIpAddress());
    		logger.finest("    Port: " + controller.getConnectPort());
    		logger.finest("     SSL: " + controller.isConnectSSL());
    		logger.finest("Username: " + controller.getConnectUserName());

    		// updates usables, privileges and volume wrapper settings from storage configuration
    		logger.finest("updating usables, privileges and volume wrapper settings");
    		setUsables         (provController, controllerConfig.getUsageControls());
    		setUserPrivileges  (provController, controllerConfig.getUserPrivileges());
    		setVolumeWrapper   (provController, controllerConfig.getVolumeWrapperPolicy());
    		
    		if (!provController.getVControllers().isEmpty()) {
    			logger.finest("updating child vserver/vfiler settings as well");
    			for (ProvisioningController vController: provController.getVControllers().values()) {
    			    // Children of an admin vServer keep their own usables when the parent is
    			    // reconfigured. Other children have the parent's usables added to theirs.
    			    if(!provController.isAdminVServer())
    			        setUsables(vController, provController);
    				setVolumeWrapper(vController, provController);
    				setUserPrivileges(vController, provController.getPrivileges());
    			}
    		}
    	} else {
			logger.finest("will NOT update usables, privileges nor volume wrapper settings as the config is null");
		}

		// Handle partial updates
		if (!resources.isEmpty() && !resources.contains(Resources.ALL)){ 
			logger.finest(provController.getName()+" will only update "+resources);
			
			try {
				// With retries, need to update the unfinishedResources after completion otherwise
				// a retry might merely attempt the same update a second time.
				
				if (resources.contains(Resources.ADAPTERS)) {
					controllerManager.updateAdapters(controllerId);
					unfinishedResources.remove(Resources.ADAPTERS);
				}

				if (resources.contains(Resources.AGGREGATES)) {
					controllerManager.updateAggregates(controllerId);
					unfinishedResources.remove(Resources.AGGREGATES);
				}

				if (resources.contains(Resources.EXPORTS)) {
					controllerManager.updateExports(controllerId);
					unfinishedResources.remove(Resources.EXPORTS);
				}

				if (resources.contains(Resources.IGROUPS)) {
					controllerManager.updateIGroups(controllerId);
					unfinishedResources.remove(Resources.IGROUPS);
				}

				if (resources.contains(Resources.ISCSI_CONNECTIONS)) { 
					controllerManager.updateISCSIConnections(controllerId);
					unfinishedResources.remove(Resources.ISCSI_CONNECTIONS);
				}


				if (resources.contains(Resources.LUNS)) {
					controllerManager.updateLuns(controllerId);
					unfinishedResources.remove(Resources.LUNS);
				}

				if (resources.contains(Resources.SYSTEM_INFO)) {
					controllerManager.updateSystemInfo(controllerId);
					unfinishedResources.remove(Resources.SYSTEM_INFO);
				}

				if (resources.contains(Resources.SNAPSHOTS)) {
					controllerManager.updateSnapshots(controllerId);
					unfinishedResources.remove(Resources.SNAPSHOTS);
				}

				if (resources.contains(Resources.VOLUMES)) {
					controllerManager.updateVolumes(controllerId);
					unfinishedResources.remove(Resources.VOLUMES);
				}

				if (resources.contains(Resources.LICENSES)) {
					controllerManager.updateLicenses(controllerId);
					unfinishedResources.remove(Resources.LICENSES);
				}

				if (resources.contains(Resources.SERVICES)) {
					controllerManager.updateServices(controllerId);
					unfinishedResources.remove(Resources.SERVICES);
				}	
			} catch (NaException nae) {
				// Any NaException here triggers a retry. Example: a request for {LUNS, VOLUMES}
				// that fails on VOLUMES retries with {VOLUMES} only.
				return retryUpdateController(controllerId, controllerConfig, attempt, unfinishedResources, nae);
			}
		} else {
			// We're fully updating this guy...
			logger.finest(provController.getName()+" will be fully updated");
			
			try {
				controllerManager.updateController(controllerId);
			} catch (NaAPIFailedException nafe) {
				// On the full path, unfinishedResources still holds the original request, which is
				// empty or contains ALL, so a retry repeats the full update. Other exceptions
				// propagate without retry.
				return retryUpdateController(controllerId, controllerConfig, attempt, unfinishedResources, nafe);
			}
			
			NtapController ntapController = controllerManager.getController(controllerId);
			
			// The vServer children are rebuilt from the refreshed model. Each new child inherits
			// the admin vServer's usables, wrapper policy and privileges.
			if (ntapController instanceof NtapAdminVServer) {
				ProvisioningController provAdminVServer = provController;
				// rebuild the vServer list from the refreshed model
				provAdminVServer.getVControllers().clear();
				for (NtapDataVServer vserver: ((NtapAdminVServer) ntapController).getvServers()) {
					loadVolumeMaximums(vserver);
					ProvisioningController provVServer = new ProvisioningController(vserver);
					setUsables(provVServer, provAdminVServer);
					setVolumeWrapper(provVServer, provAdminVServer);
					setUserPrivileges(provVServer, provAdminVServer.getPrivileges());                							
					provAdminVServer.getVControllers().put(provVServer.getId(), provVServer);
					passthroughVControllers.put(provVServer.getId(), provAdminVServer.getId());
				}
			}
    	}
		
        // Reload the model after the update, whether the update was partial or full.
        provController.setModel(controllerManager.getController(provController.getId()));
        controllersUpdated = true;
        return provController;
    }

    private void loadVolumeMaximums(NtapController controller) {
        try {
            controllerManager.getVolumeMaximums(controller);
        } catch (VolumeMaximumsException e) {
            logger.log(Level.WARNING, "Unable to load volume maximums for controller "+controller.getName()
                    , e);
        }
    }

    
    /**
     * Retry updating the controller's information when needed.
     *
     * @param controllerId The ID of the controller (storage system) to update.
     * @param controllerConfig The new controller credential and controller configuration for the controller. Used to re-configure controller.
     * @param attempt The attempt number the update had been requested.  
     * @param unfinishedResources Resources requested that are not yet updated.
     * @param nae Exception that occured. 
     * 
     * @return A provisioning controller updated with resources requested.
     * @throws NaAuthenticationException Invalid credential exception.
     * @throws NaProtocolException Issue with communications to the controller (storage system).
     * @throws NaAPIFailedException NAPI failure occured.
     * @throws IOException NAPI failure occured.
     */
    ProvisioningController retryUpdateController(String controllerId, ControllerConfiguration controllerConfig, int attempt, 
    		                                Set<Resources> unfinishedResources, NaException nae) throws IOException, 
                                                    NaAPIFailedException, NaAuthenticationException, NaProtocolException {    	

		logger.finest("retryUpdateController: attempt=" + attempt + " Called due to Exception:" + nae.getLocalizedMessage());
    	boolean needToRetry = false; 

		// Only API failures whose errno is in RETRYABLE_ERROR_NUM, and authentication failures,
		// are retried. Everything else is rethrown at once.
		if (nae instanceof NaAPIFailedException) {
			NaAPIFailedException nafe = (NaAPIFailedException) nae;
			if (RETRYABLE_ERROR_NUM.contains(nafe.getErrno())) {
				needToRetry = true;
			}
		}
		else if ((Object) nae instanceof NaAuthenticationException) {
				needToRetry = true;
		}
		else 
			logger.finest("retryUpdateController: "+nae.getLocalizedMessage()+ " is not something we retry for.");
		
		try {
			if (needToRetry) {
				try {
					// Attempts start at 1, so with the default base the waits are 10, 20 and 30
					// seconds. Attempt 4 rethrows, which gives at most three retries and 60
					// seconds of waiting.
					if (attempt > MAX_RETRY_ATTEMPTS) {
						throw nae;
					} else {
						// back off a little longer with each attempt
						Thread.sleep(attempt * retryAttemptLengthBase);						
					}
				} catch (InterruptedException e) {
					// An interrupted back-off is logged and the retry goes ahead immediately.
					logger.warning("retryUpdateController: hit an InterruptedException");
				}
				attempt++;
				return updateController(controllerId, controllerConfig, attempt, 
								unfinishedResources.toArray(new Resources[] {}));
			} else
				throw nae;		
		} catch (NaAPIFailedException e) {
			throw e;
		} catch(NaAuthenticationException e) {
			throw e;
		} catch(NaProtocolException e) {
			throw e;
		} catch(Exception e) {
			logger.throwing(className, "retryUpdateController", e);
			throw new NaAPIFailedException(1234, "retryUpdateController() failed.");
		}
	}

    /**
     * Gets a specific controller based on the controller ID given.
     * 
     * @param id The controller id to be located.
     * 
     * @return A provisioning controller matching the given id, null if none exist.
     */
    public synchronized ProvisioningController getController(String id) {
        logger.finest("getController("+id+"): starting");
        
        // Falls back to the vController registered under its parent through the pass-through map.
        ProvisioningController controller = provisioningControllers.get(id); 
        if (controller == null) {
            controller = getParentController(id);
            if (controller != null)
                controller = controller.getVControllers().get(id);
        }
        // Only verified controllers get a fresh model. Unverified placeholders keep their
        // stand-alone filer.
        if (controller != null && controller.isVerified())
            controller.setModel(controllerManager.getController(controller.getId()));
        logger.finest("getController("+id+"): returning "+controller);
        return controller;
	}

  // Allows the retry back-off base to be shortened, e.g. for tests
  protected void setRetryLengthBase(int retryLength) {
    retryAttemptLengthBase = retryLength;
  }


  private synchronized ProvisioningController getParentController(String childId) {

      ProvisioningController parent = null;

      // Since we can't count on the parent to tell us the vController ID, we need to be able to find
      // the pFiler via the vFiler's ID
      String parentId = passthroughVControllers.get(childId);
      if (parentId != null) {
          parent = provisioningControllers.get(parentId);
      }
      return parent;
  }

  /**
   * Tells the client if there are controllers list updated information.
   * 
   * @return true if the client needs to re-get controllers, false otherwise
   */
public boolean isControllerListUpdated() {
	return controllersUpdated;
}

  /**
   * Acknowledges that the client now has the updated list of controllers
   */
  public void resetControllerListUpdated() {
    controllersUpdated = false;
  }

  class DiscoverControllerResults {
  
    /**
     * Null arguments leave these as empty immutable sets, so the getters never return null.
     */
    private Set<Exception> exceptions = Collections.emptySet();
    private Set<NtapController> controllers = Collections.emptySet();
    
    public DiscoverControllerResults(Set<NtapController> controllers, Set<Exception> exceptions) {
      if (controllers != null) {
        this.controllers = controllers;
      }
      if (exceptions != null) {
        this.exceptions = exceptions;
      }
    }
    public Set<NtapController> getControllers() { return controllers; }
    public Set<Exception> getExceptions() { return exceptions; }
  }
  /**
   * Carries the discovered controllers together with the failure flags for each configuration from
   * a discovery pass.
   */
  private class GetNtapReturnType {
	  
	  private Set<NtapController> controllerList = new HashSet<NtapController>();
	  private final Map<ControllerConfiguration, Set<ControllerFlags>> flagMap = Collections.synchronizedMap(new HashMap<ControllerConfiguration, Set<ControllerFlags>>());
	  
	  public GetNtapReturnType() {}
	  
	  public Set<NtapController> getControllerList() { return controllerList; }
	  public void setControllerList(Set<NtapController> s) { controllerList = s; }
	  public Map<ControllerConfiguration,Set<ControllerFlags>> getFlagMap() { 
		  return flagMap; 
	  }
  }

  
  
} // ControllerManagerInstance
