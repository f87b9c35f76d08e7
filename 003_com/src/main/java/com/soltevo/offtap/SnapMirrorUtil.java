/*
 * Issues SnapMirror and job-schedule ZAPI requests to storage controllers and turns the replies
 * into NtapSnapMirrorInfo objects, volume flags and schedule strings. Each method builds an
 * NaElement request, sends it through the inherited invokeZAPI, and wraps any failure with
 * makeNaAPIFailedException; most state-changing calls then run blastCacheValues("snap"), and only
 * after a successful call. Most operations come as overloads chosen by the declared controller
 * type: NtapFiler versions use the calls marked OnTap 7.x, and NtapVServer versions use the calls
 * marked cDOT, such as snapmirror-get and job-schedule-cron. On cDOT a schedule is set in a fixed
 * order: read the relationship's schedule name, create or modify the cron job, then attach it with
 * snapmirror-modify. Relationship queries fetch a cron string for each scheduled relationship
 * through getScheduleInCronJobFormat. Both getSnapMirrorStatus overloads that do the work are
 * synchronized on this one instance.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapSnapMirrorInfo;
import com.soltevo.offtap.data.NtapSnapMirrorSchedule;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.data.NtapVersion;
import com.soltevo.offtap.data.NtapVolume;
import com.soltevo.offtap.utils.OntapScheduleUtils;
import com.soltevo.offtap.utils.StatsCollector;
import com.soltevo.offtap.utils.StringUtils;
import com.soltevo.offtap.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

/**
 * Declares no fields of its own, so all shared state comes from BaseControllerUtil and the
 * controllerUtil it holds. Overload resolution uses the compile-time type of the controller
 * argument, so a caller holding an NtapController reference reaches only the overloads that accept
 * NtapController.
 */
class SnapMirrorUtil extends BaseControllerUtil {

	SnapMirrorUtil(ControllerUtil controllerUtil, OfftapPreferences prefs) {
		super(controllerUtil, prefs);
	}
	
	void initializeSnapMirror(NtapController controller, NaServer naServer, String destinationLocation, 
			String sourceLocation, SnapMirrorRelationshipType relationshipType) throws NaAPIFailedException {
		logger.debug("Enter initializeSnapMirror: " + destinationLocation + ", source: " + sourceLocation);
		// An explicit snapmirror-create is sent first only when all three hold: the controller is
		// an NtapVServer, a type was given, and that type is not data_protection. For example, a
		// vserver with a null type or data_protection goes straight to snapmirror-initialize, and
		// so does any non-vserver controller whatever its type.
		if(controller instanceof NtapVServer && relationshipType != null && relationshipType != SnapMirrorRelationshipType.data_protection){
			createSnapMirror((NtapVServer)controller, naServer, destinationLocation, sourceLocation, relationshipType);
		}
		
		NaElement xi = new NaElement("snapmirror-initialize");
		xi.addNewChild("destination-location", destinationLocation);
		// The source is optional here, so the request then names only the destination and the
		// controller must resolve the relationship from that alone.
		if (sourceLocation != null) {
			xi.addNewChild("source-location", sourceLocation);
		}
		
		try {
			// The catch takes every Exception, including an NaAPIFailedException from invokeZAPI,
			// so callers always receive a freshly wrapped exception and blastCacheValues never
			// runs after a failure.
			invokeZAPI(controller, naServer, xi, 0);
			blastCacheValues("snap");
		} 
		catch (Exception e) {
			logger.error("Unable to initialize SnapMirror.", e);
			throw makeNaAPIFailedException("Unable to initialize SnapMirror.", e);
		}
	}
	
	private void createSnapMirror(NtapVServer vserver, NaServer naServer, String destinationLocation, String sourceLocation, SnapMirrorRelationshipType relationshipType) throws NaAPIFailedException{
		logger.debug("Enter createSnapMirror: " + destinationLocation + ", source: " + sourceLocation);
		// Built like the initialize request, but it also carries relationship-type. It is only
		// reached from initializeSnapMirror, which then goes on to initialize the same locations.
		NaElement xi = new NaElement("snapmirror-create");
		xi.addNewChild("destination-location", destinationLocation);
		if (sourceLocation != null) {
			xi.addNewChild("source-location", sourceLocation);
		}
		if(relationshipType != null){
			// The enum constant's name() is sent verbatim, so renaming a constant changes the
			// value sent to the controller.
			xi.addNewChild("relationship-type", relationshipType.name());
		}
		
		try {
			invokeZAPI(vserver, naServer, xi, 0);
			blastCacheValues("snap");
		} 
		catch (Exception e) {
			logger.error("Unable to initialize SnapMirror.", e);
			throw makeNaAPIFailedException("Unable to initialize SnapMirror.", e);
		}
	}

	/**
	 * Builds "vserver:volume", or the bare volume when no vserver is given. For example, ("vs1",
	 * "vol1") gives "vs1:vol1" and (null, "vol1") gives "vol1". A null volume is concatenated as
	 * the text "null".
	 */
	private String createSnapMirrorLocationString(String vserver, String volume) {
		String location = "";
		if(vserver != null){
			location = vserver + ":";
		}
		location += volume;
		return location;
	}
	
	void initializeSnapMirror(NtapVServer vserver, NaServer naServer, String destinationVServer, String destinationVolume, 
			String sourceLocation, SnapMirrorRelationshipType relationshipType) throws NaAPIFailedException{
		// Only the destination is assembled from parts. sourceLocation is passed on exactly as
		// given, and may be null.
		String destinationLocation = createSnapMirrorLocationString(destinationVServer, destinationVolume);
		initializeSnapMirror(vserver, naServer, destinationLocation, sourceLocation, relationshipType);		
	}
	
	void initializeSnapMirror(NtapVServer vserver, NaServer naServer, String destinationVServer, String destinationVolume, String sourceVServer, String sourceVolume,
				SnapMirrorRelationshipType relationshipType) throws NaAPIFailedException{
		
		// Both ends are assembled the same way, so a null vserver on either side yields a bare
		// volume name for that end.
		String destinationLocation = createSnapMirrorLocationString(destinationVServer, destinationVolume);
		String sourceLocation = createSnapMirrorLocationString(sourceVServer, sourceVolume);
		initializeSnapMirror(vserver, naServer, destinationLocation, sourceLocation, relationshipType);
	}

	
	void determineIfVolIsSnapMirrorSourceAndGetSnapMirrorInfos(NtapDataVServer controller,
			NaServer naServer, String volName, NtapVolume vol) throws NaAPIFailedException {
		// This lookup sits outside the try, so its NaAPIFailedException, or an
		// UnsupportedOperationException for a direct vserver without admin access, reaches the
		// caller without the error-number check below.
		List<NtapSnapMirrorInfo> snapMirrorInfos = getSnapMirrorSourceRelationships(controller, volName);
		try {
			// The volume's lists are cleared and the flag reset before they are refilled, so
			// entries from an earlier refresh never survive a call that finds no relationships.
			vol.getSnapMirrorInfos().clear();
			vol.setSnapMirrorSource(false);
			//if there are any snapmirror relationships for this source volume then set the flag to true and add the relationships
			if(Utils.isReal(snapMirrorInfos)){
				vol.getSnapMirrorInfos().addAll(snapMirrorInfos);
				vol.setSnapMirrorSource(true);
			}
			// Destination relationships are looked up only when the controller reports
			// isSNOrLater. For other controllers the destination list is left as it was.
			if(controller.isSNOrLater()){
				vol.getSnapMirrorDestinationInfos().clear();
				List<NtapSnapMirrorInfo> snapMirrorDestinationInfos = getSnapMirrorDestinationRelationships(controller, volName);
				if(Utils.isReal(snapMirrorDestinationInfos)){
					vol.getSnapMirrorDestinationInfos().addAll(snapMirrorDestinationInfos);
					vol.setSnapMirrorSource(true); //the same flag is also set for destination relationships
				}
			}
			//if we found either a source OR destination relationship then we don't need to make any more calls
			if(vol.isSnapMirrorSource()){
				return;
			}
			vol.setSnapMirrorSource(false);
		} 
		catch (Exception e) {
			// The match is on the exception's toString text. Any failure mentioning 15661 or 13001
			// leaves the volume marked as not a source and returns normally, and every other
			// failure is rewrapped and thrown.
			if(e.toString().contains("15661") || e.toString().contains("13001")){
				vol.setSnapMirrorSource(false);
			}
			else{
				throw makeNaAPIFailedException("Unable to determine snapmirror relationship", e);
			}
		}
	}
	
	void setSnapMirrorSchedule(NtapFiler filer, NaServer naServer,
			/* OnTap 7.x */ String destinationLocation, String sourceLocation, NtapSnapMirrorSchedule schedule) 
			throws NaAPIFailedException {
		logger.debug("setSnapmirrorSchedule(" + sourceLocation + " -> " + destinationLocation + "): enter");

		// The schedule fields are copied as they are, with no filtering of "*" or empty values,
		// unlike the cDOT cron path, which drops such fields.
		NaElement xi = new NaElement("snapmirror-set-schedule");
		xi.addNewChild("destination-location", destinationLocation);
		xi.addNewChild("source-location", sourceLocation);
		xi.addNewChild("minutes", schedule.getMinutes());
		xi.addNewChild("hours", schedule.getHours());
		xi.addNewChild("days-of-month", schedule.getDaysOfMonth());
		xi.addNewChild("days-of-week", schedule.getDaysOfWeek());
		
		try {
			// The filer versions send the request through the NtapFiler, and the vserver versions
			// send it through the vserver, so the same operation is addressed differently per
			// controller type.
			invokeZAPI(filer, naServer, xi, 0);
			blastCacheValues("snap");
		}
		catch (Exception e) {
			logger.error("Unable to set SnapMirror schedule.", e);
			throw makeNaAPIFailedException("Unable to set SnapMirror schedule." + e.getMessage(), e);
		}
			
		logger.debug("setSnapmirrorSchedule(" + sourceLocation + " -> " + destinationLocation + "): exit");
	}
	
	String getSnapMirrorScheduleName(NtapVServer vserver, NaServer naServer, String destinationLocation) throws NaAPIFailedException {
		// Passing a null source leaves source-location out of the snapmirror-get request.
		return getSnapMirrorScheduleName(vserver,naServer,destinationLocation,null);
	}

	String getSnapMirrorScheduleName(NtapVServer vserver, NaServer naServer, String destinationLocation, String sourceLocation) throws NaAPIFailedException {
		logger.debug("getSnapMirrorScheduleName(" + sourceLocation + " -> " + destinationLocation + "): enter");

		NaElement xi = new NaElement("snapmirror-get");
		xi.addNewChild("destination-location", destinationLocation);
		if (sourceLocation != null) {
			xi.addNewChild("source-location", sourceLocation);
		}
		
		String scheduleName = null;
		try {			
			// 21 * 60 * 1000 = 1,260,000 ms. Only the first child of the attributes element is
			// read, and a missing schedule child yields null, which createOrModifyJobScheduleCron
			// treats as "create". Any failure, including a reply with no attributes or an empty
			// one, ends in the catch and is rethrown wrapped.
			NaElement xo = invokeZAPI(vserver, naServer, xi, 21 * 60 * 1000);  //21 minute timeout
			NaElement attributesList = xo.getChildByName("attributes");
			NaElement snapMirrorInfo = (NaElement) attributesList.getChildren().get(0);
			scheduleName = snapMirrorInfo.getChildContent("schedule");
		}
		catch (Exception e) {
			logger.error("Unable to retrieve SnapMirror information.", e);
			throw makeNaAPIFailedException("Unable to retrieve SnapMirror information." + e.getMessage(), e);
		}
		return scheduleName;
	}

	String createOrModifyJobScheduleCron(NtapAdminVServer vserver, NaServer naServer, String scheduleName, 
			NtapSnapMirrorSchedule schedule) throws NaAPIFailedException {
		logger.debug("createOrModifyJobScheduleCron(" + scheduleName + ", " + schedule + "): enter");
		
		NaElement xi;
		// A null name selects job-schedule-cron-create under a fresh random UUID name, and a
		// non-null name selects job-schedule-cron-modify of that existing job. Either way, the
		// name used is returned so the caller can attach it to the relationship.
		if(scheduleName == null){
			//create
			scheduleName = UUID.randomUUID().toString();
			xi = new NaElement("job-schedule-cron-create");
		}
		else{
			//modify
			xi = new NaElement("job-schedule-cron-modify");
		}
		xi.addNewChild("job-schedule-name", scheduleName);
		
		// The minute field is always sent, even when it is "*" or empty. The month, day-of-week,
		// day-of-month and hour fields are added only when isValidCronParam accepts them. For
		// example, minutes "0", hours "2", daysOfWeek "*" and months null produce a request
		// carrying only cron-minute 0 and cron-hour 2.
		NaElement jobTag = new NaElement("job-schedule-cron-minute");
		jobTag.addNewChild("cron-minute", schedule.getMinutes());
		xi.addChildElem(jobTag);

		if(isValidCronParam(schedule.getMonths())){
			NaElement jobTag1 = new NaElement("job-schedule-cron-month");
			jobTag1.addNewChild("cron-month", schedule.getMonths());
			xi.addChildElem(jobTag1);
		}

		if(isValidCronParam(schedule.getDaysOfWeek())){
			NaElement jobTag1 = new NaElement("job-schedule-cron-day-of-week");
			jobTag1.addNewChild("cron-day-of-week", schedule.getDaysOfWeek());
			xi.addChildElem(jobTag1);
		}
		
		if(isValidCronParam(schedule.getDaysOfMonth())){
			NaElement jobTag1 = new NaElement("job-schedule-cron-day");
			jobTag1.addNewChild("cron-day-of-month", schedule.getDaysOfMonth());
			xi.addChildElem(jobTag1);
		}
		
		if(isValidCronParam(schedule.getHours())){
			NaElement jobTag1 = new NaElement("job-schedule-cron-hour");
			jobTag1.addNewChild("cron-hour", schedule.getHours());
			xi.addChildElem(jobTag1);
		}
			
		try {
			// No blastCacheValues here. setSnapMirrorSchedule runs it only after the later
			// snapmirror-modify succeeds.
			invokeZAPI(vserver, naServer, xi, 0);
		}
		catch (Exception e) {
			logger.error("Unable to create cron schedule for SnapMirror", e);
			throw makeNaAPIFailedException("Unable to create cron schedule for SnapMirror." + e.getMessage(), e);
		}
			
		return scheduleName;
	}

	private boolean isValidCronParam(String cronParam){
		// Null, empty and "*" all mean "leave this field out of the request". For example, "*"
		// gives false and "1-5" gives true.
		if(cronParam == null || cronParam.length() == 0 || cronParam.equals("*")){
			return false;
		}
		return true;
	}
	
	void setSnapMirrorSchedule(NtapAdminVServer vserver, NaServer naServer,
			/* cDOT */ String destinationLocation, String sourceLocation, NtapSnapMirrorSchedule schedule) 
			throws NaAPIFailedException {
		
		logger.debug("setSnapmirrorSchedule(" + sourceLocation + " -> " + destinationLocation + "): enter");

		// The existing schedule name must be read first, because it decides whether the next step
		// modifies that cron job in place or creates a new one. A lookup failure aborts the method
		// before any cron job is touched.
		String scheduleName = getSnapMirrorScheduleName(vserver, naServer, destinationLocation, sourceLocation);
		// The returned name replaces the looked-up one. For a new schedule it is the generated
		// UUID, and that is what snapmirror-modify attaches below.
		scheduleName = createOrModifyJobScheduleCron(vserver, naServer, scheduleName, schedule);

		//now set the schedule name on the snapmirror
		NaElement xi = new NaElement("snapmirror-modify");
		// Both locations are sent unconditionally here, although getSnapMirrorScheduleName
		// accepted a null source.
		xi.addNewChild("destination-location", destinationLocation);
		xi.addNewChild("source-location", sourceLocation);
		xi.addNewChild("schedule", scheduleName);
		
		try {
			invokeZAPI(vserver, naServer, xi, 0);
			blastCacheValues("snap");
		}
		catch (Exception e) {
			logger.error("Unable to set SnapMirror schedule.", e);
			throw makeNaAPIFailedException("Unable to set SnapMirror schedule." + e.getMessage(), e);
		}
			
		logger.debug("setSnapmirrorSchedule(" + sourceLocation + " -> " + destinationLocation + "): exit");
	}
	
	void deleteSnapMirrorSchedule(NtapFiler filer, NaServer naServer,
			/* OnTap 7.x */ String destinationLocation) 
			throws NaAPIFailedException {		
		logger.debug("Enter deleteSchedule: " + destinationLocation);
		// On 7.x the schedule is identified by its destination location alone, not by a schedule
		// name.
		NaElement xi = new NaElement("snapmirror-delete-schedule");
		xi.addNewChild("destination-location", destinationLocation);
		
		try {
			
			invokeZAPI(filer, naServer, xi, 0);
			blastCacheValues("snap");
		}
		catch (Exception e) {
			logger.error("Unable to delete SnapMirror schedule.", e);
			throw makeNaAPIFailedException("Unable to delete SnapMirror schedule." + e.getMessage(), e);
		}
	}
	
	void deleteSnapMirrorSchedule(NtapVServer vserver, NaServer naServer,
			/* cDOT */ String scheduleName) 
			throws NaAPIFailedException {		
		logger.debug("Enter deleteSchedule: " + scheduleName);
		// Takes the cron job's name, such as the one returned by createOrModifyJobScheduleCron or
		// read from getSnapMirrorScheduleName.
		NaElement xi = new NaElement("job-schedule-cron-destroy");
		xi.addNewChild("job-schedule-name", scheduleName);
		
		try {
			invokeZAPI(vserver, naServer, xi, 0);
			blastCacheValues("snap");
		}
		catch (Exception e) {
			logger.error("Unable to delete cron schedule for SnapMirror", e);
			throw makeNaAPIFailedException("Unable to delete cron schedule for SnapMirror." + e.getMessage(), e);
		}
	}
	
	void updateSnapMirror(NtapController filer, NaServer naServer,
			String destinationLocation) throws NaAPIFailedException {
		// Delegates with a null source, so the request carries only destination-location.
		updateSnapMirror(filer, naServer, destinationLocation, null);
	}
	
	void updateSnapMirror(NtapController filer, NaServer naServer,
			String destinationLocation, String sourceLocation) throws NaAPIFailedException {
		
		logger.debug("updateSnapMirror: " + destinationLocation);
		
		NaElement xi = new NaElement("snapmirror-update");
		xi.addNewChild("destination-location", destinationLocation);
		if (sourceLocation != null) {
			xi.addNewChild("source-location", sourceLocation);
		}
		
		try {
			// The success log says the update started, because the method returns once the call
			// returns and does not wait for the transfer.
			invokeZAPI(filer, naServer, xi, 0);
			blastCacheValues("snap");
			logger.debug("SnapMirror update started for " + destinationLocation);
		}
		catch (Exception e) {
			logger.error("Unable to start SnapMirror update for " + destinationLocation);
			throw makeNaAPIFailedException("Unable to update SnapMirror: " + e.getMessage(), e);
		}
	}
	
	void breakSnapMirrorRelation(NtapController filer, NaServer naServer, String destinationLocation, int secondsToRetry)
		throws NaAPIFailedException, InterruptedException {

		logger.debug("Enter breakRelation: " + destinationLocation);
		NaElement xi = new NaElement("snapmirror-break");
		xi.addNewChild("destination-location", destinationLocation);
		
		// Loops until one snapmirror-break call succeeds, with the deadline fixed at startTime +
		// secondsToRetry * 1000.
		boolean brokenOff = false;
		long startTime = System.currentTimeMillis();
		while (!brokenOff) {
			try {
				invokeZAPI(filer, naServer, xi, 0);
				brokenOff = true;
				blastCacheValues("snap");
				logger.debug(destinationLocation + " SnapMirror break issued.");
			}
			catch (Exception e) {
				//retry on error 17131 until secondsToRetry have passed
				if (e.getMessage() != null && e.getMessage().contains("17131") &&  
						(startTime + (secondsToRetry * 1000) > System.currentTimeMillis())) {
					// Only failures whose message contains 17131 are retried, and only before the
					// deadline. For example, with secondsToRetry 30 and instant failures, attempts
					// run at about 0, 5, …, 30 seconds, and the one at 30 throws because 30000 is
					// not greater than 30000. With 0 there is a single attempt. An
					// InterruptedException from the sleep escapes unwrapped.
					Thread.sleep(5000);
					continue;
				}
				logger.error("Unable to break SnapMirror relation.");
				throw makeNaAPIFailedException("Unable to break SnapMirror relation" + e.getMessage(), e);
			}
		}
	}
	
	void releaseSnapMirror(NtapController filer, NaServer naServer, String sourceLocation, String destinationLocation) 
				throws NaAPIFailedException{
		logger.debug("Enter release: " + sourceLocation + " destination: " + destinationLocation);
		NaElement xi = new NaElement("snapmirror-release");
		// Both ends must be given. The request is sent to whichever controller the caller passes.
		xi.addNewChild("source-location", sourceLocation);
		xi.addNewChild("destination-location", destinationLocation);
		
		try {
			invokeZAPI(filer, naServer, xi, 0);
			blastCacheValues("snap");
			logger.debug("SnapMirror release issued to: " + sourceLocation);
		}
		catch (Exception e) {
			logger.error("Unable to release SnapMirror relation.");
			throw makeNaAPIFailedException("Unable to break SnapMirror relation" + e.getMessage(), e);
		}
	}
	
	void destroySnapMirror(NtapVServer vserver, NaServer naServer, String sourceLocation, String destinationLocation)
				throws NaAPIFailedException{
		logger.debug("Enter release: " + sourceLocation + " destination: " + destinationLocation);
		// Only an NtapVServer overload exists, so this call cannot be made through an NtapFiler
		// reference.
		NaElement xi = new NaElement("snapmirror-destroy");
		xi.addNewChild("source-location", sourceLocation);
		xi.addNewChild("destination-location", destinationLocation);
		
		try {
			invokeZAPI(vserver, naServer, xi, 0);
			blastCacheValues("snap");
			logger.debug("SnapMirror release issued to: " + sourceLocation);
		}
		catch (Exception e) {
			logger.error("Unable to release SnapMirror relation.");
			throw makeNaAPIFailedException("Unable to break SnapMirror relation" + e.getMessage(), e);
		}
	}
	
	boolean isSnapMirrorTerminated(NtapController filer, NaServer naServer, String volume) throws NaAPIFailedException {
		
		boolean terminated = false;
		try {
			logger.debug("Getting snapmirror-get-volume-status for " + filer.getName() + ":" + volume);
			NaElement xi = new NaElement("snapmirror-get-volume-status");
			xi.addNewChild("volume", volume);
			NaElement snapMirrorInfo = invokeZAPI(filer, naServer, xi, 21 * 60 * 1000);  //21 minute timeout
			// Boolean.parseBoolean gives false for a missing field or any text other than "true"
			// in any case, so an absent is-transfer-broken reads as not terminated.
			terminated = Boolean.parseBoolean(snapMirrorInfo.getChildContent("is-transfer-broken"));
			logger.debug("Finished snapmirror-get-volume-status for " + filer.getName() + ":" + volume);
		}
		catch (Exception e) {
			logger.error("Exception while getting SnapMirrorInfo for " + filer.getName() + ":" + volume, e);
			throw makeNaAPIFailedException(
					"Exception while getting SnapMirrorInfo for " + filer.getName() + ":" + volume + e.getMessage(), e);
		}
		
		return terminated;
	}
	
	boolean isSnapMirrorTerminated(NtapVServer vserver, NaServer naServer, String volume) throws NaAPIFailedException {
		
		logger.debug("Getting mirror state for " + vserver.getName() + ":" + volume);
		// The volume is treated as the destination of the relationship on this vserver.
		// getSnapMirrorStatus already wraps its failures, so they propagate unchanged.
		String destinationLocation = createSnapMirrorLocationString(vserver.getName(), volume);
		Set<NtapSnapMirrorInfo> infos = getSnapMirrorStatus(vserver, naServer, destinationLocation, null);
		Iterator<NtapSnapMirrorInfo> iter = infos.iterator();
		// Only the first entry the HashSet iterator yields is checked, so with several matching
		// relationships which one decides is unspecified. An empty set gives false.
		if(iter.hasNext()){
			NtapSnapMirrorInfo info = iter.next();
			logger.debug("mirror state: " + info.getState());
			return "broken-off".equals(info.getState());
		}
		
		return false;
	}
	
	boolean isSnapMirrorDestination(NtapFiler filer, NaServer naServer, String volume) throws NaAPIFailedException {
		
		boolean snapMirrorDest = false;
		
		try {
			logger.debug("Getting snapmirror-get-volume-status for " + filer.getName() + ":" + volume);
			NaElement xi = new NaElement("snapmirror-get-volume-status");
			xi.addNewChild("volume", volume);
			NaElement snapMirrorInfo = invokeZAPI(filer, naServer, xi, 21 * 60 * 1000);  //21 minute timeout
			// Same status call as the terminated check, reading is-destination instead. A missing
			// field parses as false.
			snapMirrorDest = Boolean.parseBoolean(snapMirrorInfo.getChildContent("is-destination"));
			logger.debug("Finished snapmirror-get-volume-status for " + filer.getName() + ":" + volume);
		}
		catch (Exception e) {
			logger.error("Exception while getting SnapMirrorInfo for " + filer.getName() + ":" + volume, e);
			throw makeNaAPIFailedException(
					"Exception while getting SnapMirrorInfo for " + filer.getName() + ":" + volume + e.getMessage(), e);
		}
		
		return snapMirrorDest;
	}
	
	boolean isSnapMirrorDestination(NtapVServer vserver, NaServer naServer, String volume) throws NaAPIFailedException {
		boolean snapMirrorDest = false;
		logger.debug("Getting snapmirror-get (volume-status) for " + vserver.getName() + ":" + volume);
		try {
			NaElement xi = new NaElement("snapmirror-get");
			// The destination vserver is the name MCCManager returns for this vserver, not
			// vserver.getName(). The getName value appears only in log and error text.
			xi.addNewChild("destination-vserver", MCCManager.getInstance(controllerUtil.controllerManager).getVServerNameByUuid(vserver));
			xi.addNewChild("destination-volume", volume);
			
			NaElement snapMirrorInfo = invokeZAPI(vserver, naServer, xi, 21 * 60 * 1000);  //21 minute timeout
			// Any reply carrying an attributes element counts as a destination. Its content is not
			// inspected.
			snapMirrorDest = snapMirrorInfo.getChildByName("attributes") != null;
		}
		catch (Exception e) {
			// Only a message containing 15661 is swallowed, leaving the result false. A null
			// message or any other text is rethrown, and the finishing log line runs in both
			// surviving cases.
			if(e.getMessage() != null && e.getMessage().contains("15661")){
				//no relationship so just return
			}
			else{
				logger.error("Exception while getting SnapMirrorInfo for " + vserver.getName() + ":" + volume, e);
				throw makeNaAPIFailedException("Exception while getting SnapMirrorInfo for " + vserver.getName() + ":" + volume + e.getMessage(), e);
			}
		}
		
		logger.debug("Finished snapmirror-get (volume-status) for " + vserver.getName() + ":" + volume);
		return snapMirrorDest;
	}
	
	/**
	 * Calls snapmirror-get-status and reports whether SnapMirror is available on the filer.
	 * 
	 * @param filer
	 * 		NtapFiler on which snapmirror-get-status should be called
	 */
	boolean isSnapMirrorAvailable(NtapFiler filer, NaServer naServer) throws NaAPIFailedException {
		// Nothing here checks the reply beyond is-available, and a missing field parses as false.
		boolean available = false;
		try {
			logger.debug("Getting snapmirror-get-status for " + filer.getName());
			NaElement xi = new NaElement("snapmirror-get-status");
			NaElement snapMirrorInfo = invokeZAPI(filer, naServer, xi, 21 * 60 * 1000);  //21 minute timeout
			available = Boolean.parseBoolean(snapMirrorInfo.getChildContent("is-available"));
			logger.debug("Finished snapmirror-get-status for " + filer.getName());
		}
		catch (Exception e) {
			logger.error("Exception while getting SnapMirrorInfo for " + filer.getName(), e);
			throw makeNaAPIFailedException(
					"Exception while getting SnapMirrorInfo for " + filer.getName() + ": " + e.getMessage(), e);
		}
		
		return available;
	}
	
	boolean isSnapMirrorAvailable(NtapVServer vserver, NaServer naServer) throws NaAPIFailedException {
		// No request is sent and the naServer argument is ignored, so this never throws despite
		// its throws clause.
		return true; //always reported as available for vservers
	}
	
	boolean isSnapMirrorSource(NtapFiler filer, NaServer naServer, String volume) throws NaAPIFailedException {
		boolean snapMirrorSource = false;
		
		try {
			logger.debug("Getting snapmirror-get-volume-status for " + filer.getName() + ":" + volume);
			NaElement xi = new NaElement("snapmirror-get-volume-status");
			xi.addNewChild("volume", volume);
			NaElement snapMirrorInfo = invokeZAPI(filer, naServer, xi, 21 * 60 * 1000);  //21 minute timeout
			// Same status call as the destination check, reading is-source instead. A missing
			// field parses as false.
			snapMirrorSource = Boolean.parseBoolean(snapMirrorInfo.getChildContent("is-source"));
			logger.debug("Finished snapmirror-get-volume-status for " + filer.getName() + ":" + volume);
		}
		catch (Exception e) {
			logger.error("Exception while getting SnapMirrorInfo " + filer.getName() + ":" + volume, e);
			throw makeNaAPIFailedException(
					"Exception while getting SnapMirrorInfo " + filer.getName() + ":" + volume + e.getMessage(), e);
		}
		
		return snapMirrorSource;
	}
	
	void updateLSMirror(NtapDataVServer vserver, String volume, int timeout) throws NaAPIFailedException{
		logger.debug("updating LS mirror set for volume " + volume + " on vserver " + vserver.getName());
		NaElement xi = new NaElement("snapmirror-update-ls-set");
		NaServer naServer;
		
		try{
			// Picks the connection. A vserver that is not direct sends the request through its
			// admin vserver's NaServer and names that admin vserver as source-cluster, while a
			// direct vserver uses its own NaServer. invokeZAPI is still given the data vserver as
			// controller in both cases.
			if(!vserver.isDirectVServer()){
				xi.addNewChild("source-cluster", vserver.getAdminVServer().getName());
				naServer = this.getNaServer(vserver.getAdminVServer());
			}
			else{
				naServer = this.getNaServer(vserver);
			}
		}catch(Exception exception){
			// Failures while obtaining the NaServer are wrapped here without retry, before the
			// request is ever sent.
			throw makeNaAPIFailedException("Exception while updating LS mirror on vserver " + vserver.getName() + " for volume " + volume, exception);
		}
	
		// Unlike the code above, this lookup is outside any try, so its exceptions reach the
		// caller unwrapped.
		xi.addNewChild("source-vserver", MCCManager.getInstance(controllerUtil.controllerManager).getVServerNameByUuid(vserver));
		xi.addNewChild("source-volume", volume);
			
		boolean updated = false;
		long startTime = System.currentTimeMillis();
		// 3600 s = 3,600,000 ms of busy-retry budget, counted from startTime. The timeout
		// parameter instead bounds each job wait.
		int retryTimeout = 3600;
		logger.debug("Retry timeout for LS mirror is now " + retryTimeout);
		while (!updated) {
			try {
				NaElement xo = invokeZAPI(vserver, naServer, xi, 0);
				String status = xo.getChildContent("result-status");
				String jobIdString = xo.getChildContent("result-jobid");
				logger.debug("LS mirror update requested. Result status: " + status + " and job ID: " + jobIdString);
	
				logger.debug("LS Mirror update has started. Waiting for max timeout value of "
						+ timeout + " for job to complete.");
				
				//if we got a job back, wait for it
				if(jobIdString != null){
					// A reply without result-jobid skips the wait entirely and is treated as done.
					// A non-numeric id throws NumberFormatException, which the catch rethrows
					// wrapped because its message does not contain the busy text.
					long jobId = Long.parseLong(jobIdString);
					
					//wait for the job to complete but every 5 seconds retry and check for flag to exit
					String completionState = controllerUtil.clusterUtil.blockUntilJobCompletion(naServer, jobId, timeout, 5, true);
					// A null completion state is only logged, and control still reaches the
					// success path below.
					if(completionState == null){
						logger.error("LS mirror update job (" + jobId + ") did not complete!");
					}
					else if(completionState.contains("Another transfer is in progress")){
						logger.debug("Another transfer is in progress. We shall wait and trigger for an update later");
						//the catch block sleeps and retries the call at the top of the loop
						throw new Exception("Another transfer is in progress");
					}
					else if(!completionState.equals("success")){
						// Any state other than success or the busy text ends the method quietly
						// after a warning, so blastCacheValues is not run and no exception reaches
						// the caller.
						logger.warn("LS mirror update job (" + jobId + ") did not complete successfully!  " +
								"The volume " + volume + " may fail to mount.");
						return;
					}
				}
				
				logger.debug("Done updating LS mirror.");
				blastCacheValues("snap");
				updated = true;
			}
			catch (Exception e) {
				// Retries happen both when the busy exception is thrown from the job result and
				// when invokeZAPI's own failure message contains the same text, sleeping 5 s
				// between attempts until the 3600 s budget runs out.
				if(e.getMessage() != null && e.getMessage().contains("Another transfer is in progress") &&  
						(startTime + (retryTimeout * 1000) > System.currentTimeMillis())) {
					StatsCollector.sleep(5000, "snapmirror-update-ls-set");
					continue;
				}
				else{
					logger.error("Exception while updating LS mirror on vserver " + vserver.getName() + 
							" for volume " + volume, e);
					throw makeNaAPIFailedException("Exception while updating LS mirror on vserver " + vserver.getName() + 
							" for volume " + volume, e);
				}
			}
		}
	}
	
	/**
	 * Non-direct vservers always support LS mirror updates; direct vservers need FS or 8.2.3 and later.
	 * @param vServer
	 */

	boolean supportsDirectLsMirrorUpdate(NtapDataVServer vServer){
		// For example, a direct vserver on 8.2.2 that fails atLeastFS gives false, while the same
		// vserver on 8.2.3 gives true, and any vserver that is not direct gives true whatever its
		// version.
		NtapVersion version =  NtapVersion.create(vServer);
		return !vServer.isDirectVServer() || version.atLeastFS() ||
				version.compareTo(new NtapVersion(8,2,3)) >= 0;
	}

	boolean isSnapMirrorSource(NtapDataVServer vserver, String volume) throws NaAPIFailedException {
		// Safe to call isEmpty, because getSnapMirrorSourceRelationships either returns its list
		// or throws, and never returns null.
		return !getSnapMirrorSourceRelationships(vserver,volume).isEmpty();
	}
	
	/**
	 * This returns a list of all SnapMirror destinations where the vserver and volume is the source of the relationship
	 * @param vserver
	 * @param volume
	 * @throws NaAPIFailedException
	 */
	List<NtapSnapMirrorInfo> getSnapMirrorDestinationRelationships(NtapDataVServer vserver, String volume) throws NaAPIFailedException {
		// Here getVServerForSnapmirrorCalls runs inside the try, so a missing admin vserver
		// arrives as a wrapped NaAPIFailedException, unlike in getSnapMirrorSourceRelationships.
		try {
			List<NtapSnapMirrorInfo> toReturn = new ArrayList<>();
			NtapVServer vserverToUse = getVServerForSnapmirrorCalls(vserver);
			
			NaElement xi = new NaElement("snapmirror-get-destination-iter");
			// A null volume sends no query at all, so every destination record the chosen vserver
			// can see is returned. Otherwise the filter is source-vserver = vserver.getName() plus
			// source-volume.
			if (volume != null) {
				NaElement query = new NaElement("query");
				NaElement info = new NaElement("snapmirror-destination-info");
				info.addNewChild("source-vserver", vserver.getName());
				info.addNewChild("source-volume", volume);
				query.addChildElem(info);
				xi.addChildElem(query);
			}
			
			NaServer naServer = this.getNaServer(vserverToUse);
			// 10 * 60 * 1000 = 600,000 ms. The connection comes from getNaServer for the chosen
			// vserver rather than from a caller-supplied NaServer.
			NaElement xo = invokeZAPI(vserverToUse, naServer, xi, 10 * 60 * 1000);  //10 minute timeout
			logger.debug("snapmirror-get-destination-iter returning " + xo.getChildIntValue("num-records", 0) + " results");

			NaElement attributesList = xo.getChildByName("attributes-list");
			if(attributesList != null){
				for (NaElement snapMirrorInfo : getChildren(attributesList.getChildren())) {
					NtapSnapMirrorInfo toAddSnapMirrorInfo = new NtapSnapMirrorInfo();
					// Only the location, cluster, vserver, volume and relationship-type fields are
					// filled, so state, status, lag time and schedule stay at their defaults for
					// destination records.
					convertNaElementToSnapmirrorInfo(snapMirrorInfo, toAddSnapMirrorInfo);
					
					toReturn.add(toAddSnapMirrorInfo);
				}
			}
			return toReturn;
		} 
		catch (Exception e) {
			logger.error("Exception while getting SnapMirrorInfo " + vserver.getName() + " for volume " + volume, e);
			throw makeNaAPIFailedException(
					"Exception while getting SnapMirrorInfo " + vserver.getName() + " for volume " + volume, e);
		}
	}
	
	/**
	 * This returns a list of all SnapMirror relationships where the vserver and volume is the source of the relationship
	 * @param vserver
	 * @param volume
	 * @throws NaAPIFailedException
	 */
	List<NtapSnapMirrorInfo> getSnapMirrorSourceRelationships(NtapDataVServer vserver, String volume) throws NaAPIFailedException {
		
		List<NtapSnapMirrorInfo> toReturn = new ArrayList<>();
		// Resolved before the try, so an UnsupportedOperationException for a direct vserver
		// without admin access reaches the caller unwrapped.
		NtapVServer vserverToUse = getVServerForSnapmirrorCalls(vserver);
		
		try {
			logger.debug("snapmirror-get-iter for " + vserver.getName() + " with volume " + volume);
			NaElement xi = new NaElement("snapmirror-get-iter");
			if (volume != null) {
				NaElement query = new NaElement("query");
				NaElement info = new NaElement("snapmirror-info");
				info.addNewChild("source-vserver", vserver.getName());
				info.addNewChild("source-volume", volume);
				query.addChildElem(info);
				xi.addChildElem(query);
			}
			
			NaServer naServer = getNaServer(vserverToUse);
			NaElement xo = invokeZAPI(vserverToUse, naServer, xi, 10 * 60 * 1000);  //10 minute timeout
			logger.debug("snapmirror-get-iter returning " + xo.getChildIntValue("num-records", 0) + " results");
	
			NaElement attributesList = xo.getChildByName("attributes-list");
			if(attributesList != null){
				for (NaElement snapMirrorInfo : getChildren(attributesList.getChildren())) {
					NtapSnapMirrorInfo toAddSnapMirrorInfo = new NtapSnapMirrorInfo();
					
					//determine if we can retrieve info about this source relationship
					boolean isAdminVServer = vserverToUse instanceof NtapAdminVServer;
					// vserverToUse is either the data vserver passed in or its admin vserver, so
					// when it is not an NtapAdminVServer the cast to NtapDataVServer holds.
					// Controller objects are resolved only when an admin vserver is reachable, and
					// otherwise they stay unset.
					if(isAdminVServer || ((NtapDataVServer)vserverToUse).getAdminVServer() != null){
						NtapAdminVServer adminVServer = null;
						if(isAdminVServer){
							adminVServer = (NtapAdminVServer)vserverToUse;
						}
						else{
							adminVServer = ((NtapDataVServer)vserverToUse).getAdminVServer();
						}
						toAddSnapMirrorInfo.setDestinationController(adminVServer.getvServer(snapMirrorInfo.getChildContent("destination-vserver")));
						toAddSnapMirrorInfo.setSourceController(adminVServer.getvServer(snapMirrorInfo.getChildContent("source-vserver")));
					}
					
					// Shared fields are copied after the controllers are set, and
					// relationship-type is set again further down from the same child.
					convertNaElementToSnapmirrorInfo(snapMirrorInfo, toAddSnapMirrorInfo);
					toAddSnapMirrorInfo.setState(snapMirrorInfo.getChildContent("mirror-state"));
					toAddSnapMirrorInfo.setStatus(snapMirrorInfo.getChildContent("relationship-status"));
					// The numeric fields fall back to 0 when the child is missing, so an absent
					// lag-time reads as zero rather than failing.
					toAddSnapMirrorInfo.setLagTime(snapMirrorInfo.getChildLongValue("lag-time", 0));
					toAddSnapMirrorInfo.setTransferProgress(snapMirrorInfo.getChildLongValue("relationship-progress", 0));
					toAddSnapMirrorInfo.setMirrorTimestamp(snapMirrorInfo.getChildLongValue("last-transfer-end-timestamp", 0));
					toAddSnapMirrorInfo.setCurrentTransferType(snapMirrorInfo.getChildContent("current-transfer-type"));
					toAddSnapMirrorInfo.setCurrentTransferError(snapMirrorInfo.getChildContent("current-transfer-error"));
					toAddSnapMirrorInfo.setLastTransferType(snapMirrorInfo.getChildContent("last-transfer-type"));
					toAddSnapMirrorInfo.setLastTransferSize(snapMirrorInfo.getChildIntValue("last-transfer-size",0));
					toAddSnapMirrorInfo.setLastTransferDuration(snapMirrorInfo.getChildIntValue("last-transfer-duration",0));
					toAddSnapMirrorInfo.setLastTransferFrom(snapMirrorInfo.getChildContent("last-transfer-from"));
					if(snapMirrorInfo.getChildContent("schedule") != null){
						toAddSnapMirrorInfo.setScheduleName(snapMirrorInfo.getChildContent("schedule"));
						// Each scheduled relationship costs one more job-schedule-cron-get call,
						// made against the original vserver rather than vserverToUse. A failure
						// there only flags the vserver and never aborts this loop.
						toAddSnapMirrorInfo.setScheduleInCronJobFormat(getScheduleInCronJobFormat(snapMirrorInfo.getChildContent("schedule"), vserver));
					}
					toAddSnapMirrorInfo.setRelationshipType(snapMirrorInfo.getChildContent("relationship-type"));
					toAddSnapMirrorInfo.setPolicy(snapMirrorInfo.getChildContent("policy"));
					toAddSnapMirrorInfo.setIshealthy(Boolean.parseBoolean(snapMirrorInfo.getChildContent("is-healthy")));
					
					toReturn.add(toAddSnapMirrorInfo);
					logger.debug("SnapMirror relationships found for volume '" + volume + "' : " + toAddSnapMirrorInfo);
				}
			}
			return toReturn;
		} 
		catch (Exception e) {
			logger.error("Exception while getting SnapMirrorInfo " + vserver.getName() + " for volume " + volume, e);
			throw makeNaAPIFailedException(
					"Exception while getting SnapMirrorInfo " + vserver.getName() + " for volume " + volume, e);
		}
	}

	/**
	 * Shared by both relationship queries. It copies the destination and source location, cluster,
	 * vserver and volume fields plus relationship-type, and nothing else.
	 */
	private void convertNaElementToSnapmirrorInfo(NaElement snapMirrorInfo, NtapSnapMirrorInfo toAddSnapMirrorInfo) {
		toAddSnapMirrorInfo.setDestinationLocation(snapMirrorInfo.getChildContent("destination-location"));
		toAddSnapMirrorInfo.setDestinationCluster(snapMirrorInfo.getChildContent("destination-cluster"));
		toAddSnapMirrorInfo.setDestinationVServer(snapMirrorInfo.getChildContent("destination-vserver"));
		toAddSnapMirrorInfo.setDestinationVolume(snapMirrorInfo.getChildContent("destination-volume"));
		
		toAddSnapMirrorInfo.setSourceLocation(snapMirrorInfo.getChildContent("source-location"));
		toAddSnapMirrorInfo.setSourceCluster(snapMirrorInfo.getChildContent("source-cluster"));
		toAddSnapMirrorInfo.setSourceVServer(snapMirrorInfo.getChildContent("source-vserver"));
		toAddSnapMirrorInfo.setSourceVolume(snapMirrorInfo.getChildContent("source-volume"));
		toAddSnapMirrorInfo.setRelationshipType(snapMirrorInfo.getChildContent("relationship-type"));
	}
	
	private NtapVServer getVServerForSnapmirrorCalls(NtapDataVServer vserver) {
		NtapVServer vserverToUse = null;
		// A vserver reporting isSNOrLater issues SnapMirror calls itself. Any other vserver must
		// go through its admin vserver, and a null admin vserver throws
		// UnsupportedOperationException.
		if(vserver.isSNOrLater()){
			//we can use this data vserver object for snapmirror calls
			vserverToUse = vserver;
		}
		else{
			//we'll need to use the admin vserver object that this data vserver belongs to for the snapmirror calls
			if(vserver.getAdminVServer() == null){
				throw new UnsupportedOperationException("SnapMirror operation requires admin vserver access, and " + vserver.getName() + " is a direct connect vserver.");
			}
			else{
				vserverToUse = vserver.getAdminVServer();
			}
		}
		return vserverToUse;
	}
	
	private String getScheduleInCronJobFormat(String scheduleName, NtapVServer vserver) throws NaAPIFailedException {
		logger.debug("getScheduleInCronJobFormat: start " + vserver);
		String cronJobFormat = null;
		NaElement xo;
		List<Integer> mins = new ArrayList<Integer>();
		List<Integer> hours = new ArrayList<Integer>();
		List<Integer> daysOfMonth = new ArrayList<Integer>();
		List<Integer> daysOfWeek = new ArrayList<Integer>();
		List<Integer> months = new ArrayList<Integer>();
		
		try {
			// The schedule is read through getNaServer for the given vserver, not through any
			// NaServer a caller holds. A null server skips the call and leaves every list empty.
			NaServer threadNaServerAdmin = getNaServer(vserver);
			if (threadNaServerAdmin != null) {
				logger.trace("Invoking job-schedule-cron-get for " + scheduleName);
				NaElement xi = new NaElement("job-schedule-cron-get");
				xi.addNewChild("job-schedule-name", scheduleName);
				xo = invokeZAPI(vserver, threadNaServerAdmin, xi, 0);
				NaElement attributes = xo.getChildByName("attributes");
				if (attributes != null) {
					NaElement jobScheduleCronInfo = attributes.getChildByName("job-schedule-cron-info");
					if(jobScheduleCronInfo != null){
						if(jobScheduleCronInfo.getChildByName("job-schedule-cron-minute") != null){
							// Each cron field arrives as a list of child values parsed with
							// Integer.parseInt. For example, minute children 0 and 30 with a
							// single hour child 2 give mins [0, 30] and hours [2], and a missing
							// field leaves its list empty.
							for (NaElement minute : getChildren(jobScheduleCronInfo.getChildByName("job-schedule-cron-minute").getChildren()))  {
								int minValue = Integer.parseInt(minute.getContent());
								mins.add(minValue);
							}
						}
						if(jobScheduleCronInfo.getChildByName("job-schedule-cron-hour") != null){
							for (NaElement hour : getChildren(jobScheduleCronInfo.getChildByName("job-schedule-cron-hour").getChildren()))  {
								int hourValue = Integer.parseInt(hour.getContent());
								hours.add(hourValue);
							}
						}
						if(jobScheduleCronInfo.getChildByName("job-schedule-cron-day") != null){
							for (NaElement dayofMonth : getChildren(jobScheduleCronInfo.getChildByName("job-schedule-cron-day").getChildren()))  {
								int dayofMonthValue = Integer.parseInt(dayofMonth.getContent());
								daysOfMonth.add(dayofMonthValue);
							}
						}
						if(jobScheduleCronInfo.getChildByName("job-schedule-cron-month") != null){
							for (NaElement month : getChildren(jobScheduleCronInfo.getChildByName("job-schedule-cron-month").getChildren()))  {
								int monthValue = Integer.parseInt(month.getContent());
								months.add(monthValue);
							}
						}
						if(jobScheduleCronInfo.getChildByName("job-schedule-cron-day-of-week") != null){
							for (NaElement day : getChildren(jobScheduleCronInfo.getChildByName("job-schedule-cron-day-of-week").getChildren()))  {
								int dayOfWeek = Integer.parseInt(day.getContent());
								daysOfWeek.add(dayOfWeek);
							}
						}
					}
				}	
			}

		}
		catch(NaAPIFailedException e){
			// An API failure only sets the vserver's error flag. Other failures, including
			// NumberFormatException from a non-numeric value, also log and set an error message,
			// and neither case is rethrown.
			vserver.setErrorEncountered(true);
		}
		catch (Exception e) {
			logger.error("getScheduleInCronJobFormat: " + vserver + " " + scheduleName + " failed to get job schedule cron info : " + e.getMessage());
			vserver.setErrorMessage(scheduleName + " failed to get job schedule cron info");
			vserver.setErrorEncountered(true);
		}
		// Runs on every path, so after a failure the string is built from whatever lists were
		// filled before it. The argument order is minutes, hours, days of month, months, days of
		// week.
		cronJobFormat = OntapScheduleUtils.constructCronJobString(mins, hours, daysOfMonth, months, daysOfWeek);
		return cronJobFormat;
	}
	
	Set<NtapSnapMirrorInfo> getSnapMirrorStatus(NtapFiler filer, NaServer naServer) throws NaAPIFailedException {
		// A null location sends snapmirror-get-status with no filter.
		return getSnapMirrorStatus(filer, naServer, null);
	}
	
	/**
	 * Synchronized on this instance, as is the cDOT overload, so a filer query and a vserver query
	 * through the same SnapMirrorUtil never run at the same time.
	 */
	synchronized Set<NtapSnapMirrorInfo> getSnapMirrorStatus(NtapFiler filer, NaServer naServer, String location) 
			/* OnTap 7.x */ throws NaAPIFailedException {
		String prefix = "getStatus(" + filer.getName() + ", " + location + "): ";
		logger.trace(prefix + "enter");
		Set<NtapSnapMirrorInfo> snapMirrorInfos = new HashSet<NtapSnapMirrorInfo>();
		
		NaElement xi = new NaElement("snapmirror-get-status");
		if (location != null) {
			xi.addNewChild("location", location);
		}
		
		try {
			NaElement xo = invokeZAPI(filer, naServer, xi, 10 * 60 * 1000);  //10 minute timeout
			logger.trace(prefix + xo);
			String isAvailable = xo.getChildContent("is-available");
			// A false or missing is-available produces only a warning and an empty set, not an
			// exception.
			if(Boolean.parseBoolean(isAvailable)) {
				NaElement snapMirrorStatus = xo.getChildByName("snapmirror-status");
				if(snapMirrorStatus != null) {
					List<NaElement> statusInfos = snapMirrorStatus.getChildren();
					for (NaElement status : statusInfos) {
						NtapSnapMirrorInfo info = new NtapSnapMirrorInfo();
						// The same filer is recorded as both source and destination controller,
						// because the 7.x status carries only location strings.
						info.setSourceController(filer);
						info.setSourceLocation(status.getChildContent("source-location"));
						info.setDestinationController(filer);
						info.setDestinationLocation(status.getChildContent("destination-location"));
						info.setState(status.getChildContent("state"));
						info.setStatus(status.getChildContent("status"));
						// These fields are parsed with Integer.parseInt, so a missing or
						// non-numeric value throws and the catch fails the whole query, unlike the
						// cDOT overload, which defaults to 0.
						info.setLagTime(Integer.parseInt(status.getChildContent("lag-time")));
						info.setTransferProgress(Integer.parseInt(status.getChildContent("transfer-progress")));
						info.setMirrorTimestamp(Integer.parseInt(status.getChildContent("mirror-timestamp")));
						info.setBaseSnapshot(status.getChildContent("base-snapshot"));
						info.setCurrentTransferType(status.getChildContent("current-transfer-type"));
						info.setCurrentTransferError(status.getChildContent("current-transfer-error"));
						info.setContents(status.getChildContent("contents"));
						info.setLastTransferType(status.getChildContent("last-transfer-type"));
						info.setLastTransferSize(Integer.parseInt(status.getChildContent("last-transfer-size")));
						info.setLastTransferDuration(Integer.parseInt(status.getChildContent("last-transfer-duration")));
						info.setLastTransferFrom(status.getChildContent("last-transfer-from"));
						// Duplicate handling follows NtapSnapMirrorInfo's equals and hashCode,
						// since results are collected in a HashSet.
						snapMirrorInfos.add(info);
					}
					if(statusInfos.isEmpty()) {
						logger.warn(prefix + "SnapMirrorInfo list is empty!");
					}
				}
			}
			else{
				logger.warn(prefix + "Unable to get SnapMirror status for " + filer.getName() + ": SnapMirror unavailable.");
			}
		}
		catch (Exception e) {
			logger.error("Unable to get SnapMirror status.", e);
			throw makeNaAPIFailedException("Unable to get SnapMirror status" + e.getMessage(), e);
		}
		logger.trace(prefix + "exit");
		return snapMirrorInfos;
	}
	
	Set<NtapSnapMirrorInfo> getSnapMirrorStatus(NtapVServer vserver, NaServer naServer) throws NaAPIFailedException {
		// With both locations null, snapmirror-get is sent with no location children.
		return getSnapMirrorStatus(vserver, naServer, null, null);
	}
	
	synchronized Set<NtapSnapMirrorInfo> getSnapMirrorStatus(NtapVServer vserver, NaServer naServer, String destinationLocation, String sourceLocation) 
			/* cDOT */ throws NaAPIFailedException {
		String prefix = "getStatus(" + vserver.getName() + ", " + destinationLocation + ", " + sourceLocation + "): ";
		logger.trace(prefix + "enter");
		Set<NtapSnapMirrorInfo> snapMirrorInfos = new HashSet<NtapSnapMirrorInfo>();
		
		NaElement xi = new NaElement("snapmirror-get");
		if (destinationLocation != null) {
			xi.addNewChild("destination-location", destinationLocation);
		}
		if (sourceLocation != null) {
			xi.addNewChild("source-location", sourceLocation);
		}
		
		try {
			// 21 * 60 * 1000 = 1,260,000 ms. The lock on this instance stays held for this call
			// and for any cron lookups below.
			NaElement xo = invokeZAPI(vserver, naServer, xi, 21 * 60 * 1000);  //21 minute timeout
			logger.trace(prefix + xo);
			
			NaElement attributesList = xo.getChildByName("attributes");
			if(attributesList != null){
				List<NaElement> mirrorInfos = getChildren(attributesList.getChildren());
				for (NaElement mirror : mirrorInfos) {
					NtapSnapMirrorInfo info = new NtapSnapMirrorInfo();
					// As on 7.x, the same vserver is recorded as both source and destination
					// controller.
					info.setSourceController(vserver);
					info.setSourceLocation(mirror.getChildContent("source-location"));
					info.setDestinationController(vserver);
					info.setDestinationLocation(mirror.getChildContent("destination-location"));
					info.setState(mirror.getChildContent("mirror-state"));
					info.setStatus(mirror.getChildContent("relationship-status"));
					// Only lag-time is null-checked by hand. The other numeric fields use
					// getChildIntValue with a default of 0.
					if(mirror.getChildContent("lag-time") != null){
						info.setLagTime(Integer.parseInt(mirror.getChildContent("lag-time")));
					}
					else{
						info.setLagTime(0);
					}
					info.setTransferProgress(mirror.getChildIntValue("relationship-progress",0));
					info.setMirrorTimestamp(mirror.getChildIntValue("last-transfer-end-timestamp", 0));
					info.setCurrentTransferType(mirror.getChildContent("current-transfer-type"));
					info.setCurrentTransferError(mirror.getChildContent("current-transfer-error"));
					info.setLastTransferType(mirror.getChildContent("last-transfer-type"));
					info.setLastTransferSize(mirror.getChildIntValue("last-transfer-size", 0));
					info.setLastTransferDuration(mirror.getChildIntValue("last-transfer-duration", 0));
					info.setLastTransferFrom(mirror.getChildContent("last-transfer-from"));
					if(mirror.getChildContent("schedule") != null){
						info.setScheduleName(mirror.getChildContent("schedule"));
						// One extra job-schedule-cron-get per scheduled relationship. Its failures
						// flag the vserver but never fail this query.
						info.setScheduleInCronJobFormat(getScheduleInCronJobFormat(info.getScheduleName(), vserver));
					}
					info.setRelationshipType(mirror.getChildContent("relationship-type"));
					info.setPolicy(mirror.getChildContent("policy"));
					info.setIshealthy(Boolean.parseBoolean(mirror.getChildContent("is-healthy")));
					snapMirrorInfos.add(info);
				}
			}
		}
		catch (Exception e) {
			logger.error("Unable to get SnapMirror status.", e);
			throw makeNaAPIFailedException("Unable to get SnapMirror status" + e.getMessage(), e);
		}
		logger.trace(prefix + "exit");
		return snapMirrorInfos;
	}
	
	void turnOnSnapMirror(NtapFiler filer, NaServer naServer) throws NaAPIFailedException {
		logger.debug("turnOnSnapMirror: " + filer.getName());
		NaElement xi = new NaElement("snapmirror-on");
		
		try {
			// Switches SnapMirror on for the whole filer rather than for one relationship.
			invokeZAPI(filer, naServer, xi, 0);
			blastCacheValues("snap");
			logger.debug("Turning on SnapMirror");
		}
		catch (Exception e) {
			logger.error("Unable to turn on SnapMirror.");
			throw makeNaAPIFailedException("Unable to turn on SnapMirror" + e.getMessage(), e);
		}
	}
	
	void turnOnSnapMirror(NtapVServer vserver, NaServer naServer) throws NaAPIFailedException {
		logger.debug("turnOnSnapMirror: " + vserver.getName());
		// The vserver versions of on and off only log, and send no request.
		logger.info("Attempted to turn on SnapMirror on cDOT which is not supported.");		
	}
	
	void turnOffSnapMirror(NtapFiler filer, NaServer naServer) throws NaAPIFailedException {
		logger.debug("turnOffSnapMirror: " + filer.getName());
		NaElement xi = new NaElement("snapmirror-off");
		
		try {
			// Switches SnapMirror off for the whole filer rather than for one relationship.
			invokeZAPI(filer, naServer, xi, 0);
			blastCacheValues("snap");
			logger.debug("Turning off SnapMirror");
		}
		catch (Exception e) {
			logger.error("Unable to turn off SnapMirror.");
			throw makeNaAPIFailedException("Unable to turn off SnapMirror" + e.getMessage(), e);
		}
	}
	
	void turnOffSnapMirror(NtapVServer vserver, NaServer naServer) throws NaAPIFailedException{
		logger.debug("turnOffSnapMirror: " + vserver.getName());
		logger.info("Attempted to turn off SnapMirror on cDOT which is not supported.");
	}
	
	void resyncSnapMirror(NtapController filer, NaServer naServer,
			String destinationLocation) throws NaAPIFailedException {
		
		logger.debug("Enter resyncSnapMirror: " + destinationLocation);
		NaElement xi = new NaElement("snapmirror-resync");
		// Only the destination is sent, so the controller must resolve the relationship from it.
		xi.addNewChild("destination-location", destinationLocation);
		
		try {
			invokeZAPI(filer, naServer, xi, 0);
			blastCacheValues("snap");
			logger.debug("Resyncing SnapMirror for " + destinationLocation);
		}
		catch (Exception e) {
			logger.error("Unable to resync SnapMirror");
			throw makeNaAPIFailedException("Unable to resync SnapMirror" + e.getMessage(), e);
		}
	}
	
	/**
	 * This will initiate a snapmirror-restore call to recover from snapshot.
	 * @throws NaAPIFailedException
	 */
	public void snapMirrorRestore(NtapVServer filer, NaServer naServer, String destinationLocation, String sourceLocation,
			String optionalSourceSnapshot) throws NaAPIFailedException {
		
		// Has no try block and runs no blastCacheValues, so whatever invokeZAPI throws reaches the
		// caller as is.
		NaElement xi = new NaElement("snapmirror-restore");
		xi.addNewChild("source-location", sourceLocation);
		xi.addNewChild("destination-location", destinationLocation);
		if(StringUtils.isReal(optionalSourceSnapshot)){
			xi.addNewChild("source-snapshot", optionalSourceSnapshot);
		}
		// clean-up-failure is always sent as "false", and callers cannot change it.
		xi.addNewChild("clean-up-failure", "false");
		invokeZAPI(filer, naServer, xi, 0);
	}
	
	/**
	 * If any or all of the optional params passed in are not empty, all snapmirrors matching the 
	 * criteria will be updated
	 * @throws NaAPIFailedException
	 */
	public void updateSnapMirrorIter(NtapVServer filer, NaServer naServer,
			String optionalSourceSnapshot, String optionalDestinationLocation, String optionalRelationshipType, 
			String optionalVserver, String optionalMaxTransferRate) throws NaAPIFailedException {
		// Pages through snapmirror-update-iter, feeding each reply's next-tag back as tag and
		// stopping at the first reply without one. A fresh request is built each pass, and the
		// filters are re-added to every page.
		String nextTag = null;
		do {
			NaElement xi = new NaElement("snapmirror-update-iter");
			// max-records is sent only for a positive iteratorSize, and otherwise the page size is
			// left to the controller.
			if(controllerUtil.iteratorSize > 0){
				xi.addNewChild("max-records", controllerUtil.iteratorSize + "");
			}
			if (StringUtils.isReal(nextTag)) {
				xi.addNewChild("tag", nextTag);
			}
			
			NaElement query = new NaElement("query");
			NaElement snapmirrorInfo = new NaElement("snapmirror-info");
			// The query and its snapmirror-info element are always sent, even when no filter is
			// set. The source snapshot and the transfer rate go on the request itself, and the
			// destination, relationship-type and vserver filters go inside snapmirror-info.
			xi.addChildElem(query);
			query.addChildElem(snapmirrorInfo);
			
			if(StringUtils.isReal(optionalSourceSnapshot)){
				xi.addNewChild("source-snapshot", optionalSourceSnapshot);
			}
			if(StringUtils.isReal(optionalDestinationLocation)){
				snapmirrorInfo.addNewChild("destination-location", optionalDestinationLocation);
			}
			if(StringUtils.isReal(optionalRelationshipType)){
				snapmirrorInfo.addNewChild("relationship-type", optionalRelationshipType);
			}
			if(StringUtils.isReal(optionalVserver)){
				snapmirrorInfo.addNewChild("vserver", optionalVserver);
			}
			if(StringUtils.isReal(optionalMaxTransferRate)){
				xi.addNewChild("max-transfer-rate", optionalMaxTransferRate);
			}
			
			NaElement xo = invokeZAPI(filer, naServer, xi, 0);
			// A null next-tag ends the loop. The while condition tests null rather than
			// StringUtils.isReal, so a reply carrying a next-tag the isReal check rejects would
			// loop again without a tag.
			nextTag = xo.getChildContent("next-tag");
		
			logger.debug("Snapmirror-update-iter saw " + xo);
		} while (nextTag != null);
	}
}
