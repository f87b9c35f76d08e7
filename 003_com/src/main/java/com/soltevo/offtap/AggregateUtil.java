/*
 * Reads aggregate, disk and plex data from storage controllers through ZAPI requests and writes it
 * onto controller and vserver objects. For an NtapFiler, populateAggregate calls getPlexes, which
 * calls getDisks, which calls getDisksType; the resulting plex-to-disk-type map is merged into
 * each listed aggregate, and the aggregate map and usage totals are then replaced. For vservers,
 * requests go through the admin vserver and page with next-tag. Sections that were not requested
 * keep the previous aggregate's values, and a full refresh ends with addDiskTypes.
 * controllerUtil.iteratorSize sets the page size, and each admin connection opened here is closed
 * in a finally block.
 */
package com.soltevo.offtap;

import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapAggregate;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapDisk;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapNodeVServer;
import com.soltevo.offtap.data.NtapVServer;
import com.soltevo.offtap.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

/**
 * Helper bound to a ControllerUtil, whose iteratorSize controls paging for every iterated request
 * here.
 */
class AggregateUtil extends BaseControllerUtil
{
	AggregateUtil(ControllerUtil controllerUtil, OfftapPreferences prefs)
	{
		super(controllerUtil, prefs);
	}

	/**
	 * Pages through storage-disk-get-iter and adds each disk's type to the aggregate in aggrs
	 * named by that disk's aggregate-name. Disks whose aggregate is not a key in aggrs are
	 * ignored, so callers must fill aggrs first.
	 */
	private void addDiskTypes(NtapVServer vserver, NaServer naServer, String aggrName, Map<String, NtapAggregate> aggrs) throws NaAPIFailedException
	{
		// A null tag means the first page; the loop stops once a response carries no next-tag.
		String nextTag = null;

		do
		{
			// Build command
			NaElement request = new NaElement("storage-disk-get-iter");

			// Build desired attributes
			NaElement desiredAttributes = new NaElement("desired-attributes");
			NaElement desiredStorageDiskInfoAttributes = new NaElement("storage-disk-info");
			NaElement desiredDiskInventoryInfoAttributes = new NaElement("disk-inventory-info");
			NaElement desiredDiskTypeAttribute = new NaElement("disk-type");
			NaElement desiredDiskRaidInfoAttributes = new NaElement("disk-raid-info");
			NaElement desiredDiskAggregateInfoAttributes = new NaElement("disk-aggregate-info");
			NaElement desiredDiskAggregateNameAttribute = new NaElement("aggregate-name");
			NaElement desiredEffectiveDiskType = new NaElement("effective-disk-type");

			// The nesting asked for is storage-disk-info > disk-inventory-info > disk-type and
			// storage-disk-info > disk-raid-info > (disk-aggregate-info > aggregate-name,
			// effective-disk-type), matching what the parsing loop below reads.
			desiredDiskInventoryInfoAttributes.addChildElem(desiredDiskTypeAttribute);
			desiredDiskAggregateInfoAttributes.addChildElem(desiredDiskAggregateNameAttribute);
			desiredDiskRaidInfoAttributes.addChildElem(desiredDiskAggregateInfoAttributes);
			desiredDiskRaidInfoAttributes.addChildElem(desiredEffectiveDiskType);
			desiredStorageDiskInfoAttributes.addChildElem(desiredDiskInventoryInfoAttributes);
			desiredStorageDiskInfoAttributes.addChildElem(desiredDiskRaidInfoAttributes);

			// add to desiredAttributes
			desiredAttributes.addChildElem(desiredStorageDiskInfoAttributes);

			// add desiredAttributes to request
			request.addChildElem(desiredAttributes);

			if (controllerUtil.iteratorSize > 0)
			{
				long temporaryIteratorSize = controllerUtil.iteratorSize;

				// Page size is capped at 2000 here: an iteratorSize of 5000 sends max-records
				// 2000, one of 300 sends 300, and zero or less sends no max-records at all.
				if (temporaryIteratorSize > 2000)
				{
					temporaryIteratorSize = 2000;
				}

				request.addNewChild("max-records", temporaryIteratorSize + "");
			}

			if (nextTag != null)
			{
				request.addNewChild("tag", nextTag);
			}

			NaElement response = invokeZAPI(vserver, naServer, request, 600000);

			// Parse this subsection if there is data
			if (response.getChildByName("attributes-list") != null)
			{
				List<NaElement> diskList = getChildren(response.getChildByName("attributes-list").getChildren());

				// getChildren can hand back null, in which case the page contributes nothing but
				// paging still continues.
				if (diskList != null)
				{
					for (NaElement diskInfos: diskList)
					{
						String diskType = null;
						String localAggrName = null;

						NaElement inventoryInfo = diskInfos.getChildByName("disk-inventory-info");
						if (inventoryInfo != null)
						{
							diskType = inventoryInfo.getChildContent("disk-type");
						}

						NaElement diskRaidInfo = diskInfos.getChildByName("disk-raid-info");
						if (diskRaidInfo != null)
						{
							NaElement diskAggrInfo = diskRaidInfo.getChildByName("disk-aggregate-info");
							if (diskAggrInfo != null)
							{
								localAggrName = diskAggrInfo.getChildContent("aggregate-name");
							}

							// The effective type, when StringUtils.isReal accepts its content,
							// overrides the inventory disk-type read above, so a disk reporting
							// both is recorded under its effective type.
							NaElement effectiveType = diskRaidInfo.getChildByName("effective-disk-type");
							if (effectiveType != null && StringUtils.isReal(effectiveType.getContent()))
							{
								diskType = effectiveType.getContent();
							}
						}
						// A disk is skipped unless both its aggregate name and a type were found.
						if (localAggrName != null && diskType != null)
						{
							NtapAggregate aggr = aggrs.get(localAggrName);
							if (aggr != null)
							{
								aggr.getDiskTypes().add(diskType);
							}
						}
					}
				}
			}

			nextTag = response.getChildContent("next-tag");
		}
		while (nextTag != null);
	}

	/**
	 * Renames an aggregate through the given vserver and connection, passing 0 as the invokeZAPI
	 * timeout argument.
	 */
	void aggrRename(NtapAdminVServer dataVServer, NaServer naServer, String oldName, String newName) throws NaAPIFailedException
	{
		// Build command
		NaElement request = new NaElement("aggr-rename");

		// Add Command Input
		request.addNewChild("aggregate", oldName);
		request.addNewChild("new-aggregate-name", newName);

		try
		{
			invokeZAPI(dataVServer, naServer, request, 0);

			// The cache entries under "aggr" are cleared only after the call succeeds, so a failed
			// rename leaves them as they were.
			blastCacheValues("aggr");
			logger.info("Renamed aggr " + oldName + " to " + newName + ".");
		}
		catch (NaAPIFailedException e)
		{
			// Failures are logged and rethrown wrapped by makeNaAPIFailedException, so callers
			// still see an NaAPIFailedException.
			logger.error("aggrRename: " + dataVServer + " Unable to aggrRename.", e);
			throw makeNaAPIFailedException("aggrRename: " + dataVServer + " Unable to aggrRename.", e);
		}
	}

	/**
	 * Builds one NtapDisk per entry of raid-info-listdisk, taking each disk's type from the
	 * name-to-type map of getDisksType. That makes two controller requests per call.
	 */
	Set<NtapDisk> getDisks(NtapFiler controller, NaServer naServer) throws NaAPIFailedException
	{
		logger.debug("Enter getDisks");

		Set<NtapDisk> disks = new HashSet<NtapDisk>();
		Map<String, String> diskTypes = getDisksType(controller, naServer);

		NaElement request = new NaElement("raid-info-listdisk");

		NaElement response = invokeZAPI(controller, naServer, request, 1260000);

		for (NaElement raidInfo : getChildren(response.getChildByName("disks").getChildren()))
		{
			NtapDisk disk = new NtapDisk();

			disk.setName(raidInfo.getChildContent("name"));
			// Entries without a name fall back to raid-name, and that same name is the key used
			// for the type lookup below.
			if (disk.getName() == null)
			{
				disk.setName(raidInfo.getChildContent("raid-name"));
			}
			// A disk absent from the type map gets a null type, which getPlexes later leaves out.
			disk.setType(diskTypes.get(disk.getName()));
			// A missing plex-id becomes 0, which matches a plex whose id is also missing, since
			// getPlexes defaults that to 0 as well.
			disk.setPlexId(raidInfo.getChildLongValue("plex-id", 0));
			disk.setLastUpdate(new Date());

			disks.add(disk);
		}

		logger.debug("Leave getDisks disks.size=" + disks.size());

		return disks;
	}

	/**
	 * Maps each disk name from disk-list-info to its disk-type. If a name repeats, the later entry
	 * wins.
	 */
	Map<String, String> getDisksType(NtapFiler controller, NaServer naServer) throws NaAPIFailedException
	{
		logger.debug("Enter getDisksType");

		Map<String, String> diskTypes = new HashMap<String, String>();

		NaElement request = new NaElement("disk-list-info");

		NaElement response = invokeZAPI(controller, naServer, request, 1260000);

		for (NaElement aggrInfo : getChildren(response.getChildByName("disk-details").getChildren()))
		{
			diskTypes.put(aggrInfo.getChildContent("name"), aggrInfo.getChildContent("disk-type"));
		}

		logger.debug("Leave getDisks diskTypes.size=" + diskTypes.size());

		return diskTypes;
	}

	/**
	 * Maps each plex's raid-name to the set of non-null types of disks whose plex id equals the
	 * plex id. For example, disks d1 (plex 0, type A), d2 (plex 0, type B) and d3 (plex 1, no
	 * type) give plex 0 the set {A, B} and plex 1 an empty set. Each plex scans every disk, and
	 * three controller requests are made in total.
	 */
	Map<String, Set<String>> getPlexes(NtapFiler controller, NaServer naServer) throws NaAPIFailedException
	{
		logger.debug("Enter getPlexes");

		Map<String, Set<String>> plexes = new HashMap<String, Set<String>>();
		Set<NtapDisk> disks = getDisks(controller, naServer);

		NaElement request = new NaElement("raid-info-listplex");

		NaElement response = invokeZAPI(controller, naServer, request, 1260000);

		for (NaElement aggrInfo : getChildren(response.getChildByName("plexes").getChildren()))
		{
			Set<String> diskTypesInPlex = new HashSet<String>();
			String plexName = aggrInfo.getChildContent("raid-name");
			long plexId = aggrInfo.getChildLongValue("id", 0);

			for (NtapDisk disk : disks)
			{
				if (disk.getPlexId() == plexId && disk.getType() != null)
				{
					diskTypesInPlex.add(disk.getType());
				}
			}
			plexes.put(plexName, diskTypesInPlex);
		}

		logger.debug("Leave getPlexes plexes.size=" + plexes.size());

		return plexes;
	}

	/**
	 * Full refresh: a null name lists every aggregate and replaces the controller's map.
	 */
	void populateAggregates(NtapFiler controller, NaServer naServer)
			throws NaAPIFailedException
	{
		populateAggregate(controller, naServer, null);
	}

	/**
	 * With aggrName set, the request is filtered to that aggregate and the result is put into the
	 * existing map, so other entries survive. With null, a fresh map is filled, so aggregates no
	 * longer reported drop out.
	 */
	void populateAggregate(NtapFiler controller, NaServer naServer, String aggrName)
			throws NaAPIFailedException
	{

		logger.debug("Enter populateAggregate");

		Map<String, Set<String>> plexes = new HashMap<String, Set<String>>();
		// A failure to build plexes is logged and tolerated, and the aggregates are then stored
		// with empty disk-type sets.
		try
		{
			plexes = getPlexes(controller, naServer);
		}
		catch (NaAPIFailedException ex)
		{
			logger.warn("Unable to build plexes: " + ex.getMessage());
		}

		Map<String, NtapAggregate> aggrs = controller.getAggregates();

		// The totals cover only the aggregates in this response, so a single-aggregate refresh
		// sets the controller's allocated and used figures to that aggregate's values alone.
		long totalAllocated = 0;
		long totalUsed = 0;

		NaElement request = new NaElement("aggr-list-info");

		if (aggrName != null)
		{
			request.addNewChild("aggregate", aggrName);
		}
		else
		{
			aggrs = new HashMap<String, NtapAggregate>();
		}

		NaElement response = invokeZAPI(controller, naServer, request, 600000);

		for (NaElement aggrInfo : getChildren(response.getChildByName("aggregates").getChildren()))
		{
			String name = aggrInfo.getChildContent("name");
			logger.debug("populateAggregate: " + name);
			Set<String> diskTypes = new HashSet<String>();
			String uuid = aggrInfo.getChildContent("uuid");
			String type = aggrInfo.getChildContent("type");
			String state = aggrInfo.getChildContent("state");
			String blockType = aggrInfo.getChildContent("block-type");
			long sizeUsed = aggrInfo.getChildLongValue("size-used", 0);
			int percentageUsed = aggrInfo.getChildIntValue("size-percentage-used", 0);
			long sizeTotal = aggrInfo.getChildLongValue("size-total", 0);
			long sizeAvailable = aggrInfo.getChildLongValue("size-available", 0);
			long diskCount = aggrInfo.getChildLongValue("disk-count", 0);
			List<String> volumeNames = new ArrayList<String>();

			if (aggrInfo.getChildByName("volumes").getChildContent("contained-volume-info") != null)
			{
				for (NaElement volumeElement : getChildren(aggrInfo.getChildByName("volumes").getChildren()))
				{
					// Volume entries without a name are skipped.
					if (volumeElement.getChildContent("name") != null)
					{
						volumeNames.add(volumeElement.getChildContent("name"));
					}
				}
			}

			// Each aggregate's disk types are the union over its named plexes. Plexes p0 {A} and
			// p1 {A, B} give {A, B}. The merge is skipped entirely when the plex map is empty.
			if (!plexes.isEmpty() && aggrInfo.getChildByName("plexes").getChildContent("plex-info") != null)
			{
				for (NaElement plexElement : getChildren(aggrInfo.getChildByName("plexes").getChildren()))
				{
					if (plexElement.getChildContent("name") != null && plexes.get(plexElement.getChildContent("name")) != null)
					{
						diskTypes.addAll(plexes.get(plexElement.getChildContent("name")));
					}
				}
			}

			NtapAggregate aggr = new NtapAggregate(name, uuid, type, state, sizeUsed, percentageUsed, sizeTotal, sizeAvailable,
					volumeNames, diskCount);
			// A missing block-type is recorded as "32_bit".
			aggr.setBlockType(blockType != null ? blockType : "32_bit");
			aggr.setDiskTypes(diskTypes);
			aggr.setLastUpdate(new Date());

			// Allocated sums getTotalSpace, while used sums getSizeUsed of each aggregate built
			// here.
			totalAllocated += aggr.getTotalSpace();
			totalUsed += aggr.getSizeUsed();

			aggrs.put(name, aggr);
		}

		controller.getUsage().setAllocated(totalAllocated);
		controller.getUsage().setUsed(totalUsed);

		logger.debug("populateAggregate: done");

		// The map is set after the usage figures, and on a full refresh it is the new map built
		// above.
		controller.setAggregates(aggrs);
	}

	/**
	 * Full refresh for a vserver, passing null for both the aggregate name and the section set;
	 * what a null set requests is up to wantsSection.
	 */
	void populateAggregates(NtapVServer vserver, NaServer naServer)
			throws NaAPIFailedException
	{

		populateAggregate(vserver, naServer, null, null);
	}

	/**
	 * Refreshes aggregates seen by a vserver, querying through its admin vserver. A data vserver
	 * without an admin vserver returns without changing anything.
	 */
	void populateAggregate(NtapVServer vserver, NaServer naServer, String aggrName, Set<String> elementsToRetrieve)
			throws NaAPIFailedException
	{

		if (vserver instanceof NtapDataVServer && ((NtapDataVServer) vserver).getAdminVServer() == null)
		{
			return;
		}

		logger.debug("populateAggregate: start");

		NaServer adminNaServer = null;
		NtapAdminVServer adminVServer = null;

		try
		{
			// A data vserver uses its admin vserver's connection, an admin vserver uses its own,
			// and any other vserver is treated as an NtapNodeVServer that opens its own connection
			// but sends requests as its admin vserver.
			if (vserver instanceof NtapDataVServer)
			{
				adminVServer = ((NtapDataVServer) vserver).getAdminVServer();
				adminNaServer = getNaServer(adminVServer);
			}
			else if (vserver instanceof NtapAdminVServer)
			{
				adminVServer = (NtapAdminVServer) vserver;
				adminNaServer = getNaServer((NtapAdminVServer) vserver);
			}
			else
			{
				adminVServer = ((NtapNodeVServer) vserver).getAdminVServer();
				adminNaServer = getNaServer((NtapNodeVServer) vserver);
			}
		}
		catch (Exception ex)
		{
			logger.error("populateAggregate: Unable to build " + vserver, ex);
			throw makeNaAPIFailedException("populateAggregate: Unable to build " + vserver, ex);
		}

		// aggrs is the map the vserver returns and is written into directly. The copy records
		// whether it started empty, and that decides whether the query is scoped to known names.
		Map<String, NtapAggregate> aggrs = vserver.getAggregates();
		Map<String, NtapAggregate> originalAggrs = new HashMap<String, NtapAggregate>(vserver.getAggregates());
		// An empty aggregate map on a data vserver leaves the query unscoped, so every aggregate
		// the admin vserver reports is added.
		if (vserver instanceof NtapDataVServer && aggrs.isEmpty())
		{
			logger.info(vserver.getName()
					+ " is a pass-through vserver with an empty aggr-list -- means all aggregates are available");
		}

		String nextTag = null;
		Long tempAggrAllocated = 0L;
		Long tempAggrUsed = 0L;
		Long tempAggrFree = 0L;

		try
		{
		do
		{
			NaElement request = new NaElement("aggr-get-iter");

			if (aggrName != null)
			{
				NaElement query = new NaElement("query");
				NaElement aggrAttributes = new NaElement("aggr-attributes");

				aggrAttributes.addNewChild("aggregate-name", aggrName);

				query.addChildElem(aggrAttributes);
				request.addChildElem(query);
			}
			else if (!originalAggrs.isEmpty())
			{
				NaElement query = new NaElement("query");
				NaElement aggrAttributes = new NaElement("aggr-attributes");

				StringBuilder sb = new StringBuilder();
				// Known names are joined with "|", for example aggr1 and aggr2 become
				// "aggr1|aggr2", so a single aggregate-name query value matches any of them.
				for (Iterator<String> iter = aggrs.keySet().iterator(); iter.hasNext();)
				{
					sb.append(iter.next());

					if (iter.hasNext())
					{
						sb.append("|");
					}
				}

				aggrAttributes.addNewChild("aggregate-name", sb.toString());

				query.addChildElem(aggrAttributes);
				request.addChildElem(query);
			}

			NaElement desiredAttributes = new NaElement("desired-attributes");
			NaElement desiredAggrAttributes = new NaElement("aggr-attributes");

			// Name, uuid, striping type and ownership are always requested; the raid, fs and space
			// sections depend on wantsSection.
			desiredAggrAttributes.addChildElem(new NaElement("aggregate-name"));
			desiredAggrAttributes.addChildElem(new NaElement("aggregate-uuid"));
			desiredAggrAttributes.addChildElem(new NaElement("striping-type"));
			desiredAggrAttributes.addChildElem(new NaElement("aggr-ownership-attributes"));

			if (wantsSection(elementsToRetrieve, "aggr-raid-attributes"))
			{
				NaElement aggrRaidAttributes = new NaElement("aggr-raid-attributes");
				aggrRaidAttributes.addChildElem(new NaElement("state"));
				aggrRaidAttributes.addChildElem(new NaElement("disk-count"));
				aggrRaidAttributes.addChildElem(new NaElement("is-hybrid"));
				aggrRaidAttributes.addChildElem(new NaElement("is-hybrid-enabled"));
				aggrRaidAttributes.addChildElem(new NaElement("is-root-aggregate"));

				desiredAggrAttributes.addChildElem(aggrRaidAttributes);
			}

			if (wantsSection(elementsToRetrieve, "aggr-fs-attributes"))
			{
				NaElement aggrFsAttributes = new NaElement("aggr-fs-attributes");
				aggrFsAttributes.addChildElem(new NaElement("block-type"));

				desiredAggrAttributes.addChildElem(aggrFsAttributes);
			}

			if (wantsSection(elementsToRetrieve, "aggr-space-attributes"))
			{
				desiredAggrAttributes.addChildElem(new NaElement("aggr-space-attributes"));
			}
			desiredAttributes.addChildElem(desiredAggrAttributes);

			request.addChildElem(desiredAttributes);

			if (controllerUtil.iteratorSize > 0)
			{
				// Unlike addDiskTypes, the page size here is not capped.
				request.addNewChild("max-records", controllerUtil.iteratorSize + "");
			}

			if (nextTag != null)
			{
				request.addNewChild("tag", nextTag);
			}

			NaElement response = invokeZAPI(adminVServer, adminNaServer, request, 600000);

			// Parse this subsection if there is data
			if (response.getChildByName("attributes-list") == null)
			{
				// A page without attributes-list ends paging at once, and usage is still written
				// below from whatever totals were gathered so far.
				break;
			}

			List<NaElement> aggrsAttributes = getChildren(response.getChildByName("attributes-list").getChildren());

			for (NaElement aggrAttributes : aggrsAttributes)
			{
				Boolean isRootAggr = false;
				String name = aggrAttributes.getChildContent("aggregate-name");
				NtapAggregate oldAggr = aggrs.get(name);
				String uuid = aggrAttributes.getChildContent("aggregate-uuid");
				String stripingType = aggrAttributes.getChildContent("striping-type");
				NaElement raidAttributes = aggrAttributes.getChildByName("aggr-raid-attributes");
				String state = null;
				Long diskCount = 0L;
				boolean isHybrid = false;

				// Without a raid section, state and disk count come from the previous aggregate of
				// that name, and isRootAggr stays false. Root aggregates are therefore skipped
				// only when the raid section was returned.
				if (raidAttributes != null)
				{
					state = raidAttributes.getChildContent("state");
					String diskCountString = raidAttributes.getChildContent("disk-count");
					isRootAggr = Boolean.valueOf(raidAttributes.getChildContent("is-root-aggregate"));
					// Hybrid is set only when both is-hybrid and is-hybrid-enabled read exactly
					// "true".
					isHybrid = "true".equals(raidAttributes.getChildContent("is-hybrid"))
							&& "true".equals(raidAttributes.getChildContent("is-hybrid-enabled"));

					// A disk-count that StringUtils.isNumeric rejects leaves the count at 0.
					if (StringUtils.isNumeric(diskCountString))
					{
						diskCount = Long.parseLong(diskCountString);
					}
				}
				else if (oldAggr != null)
				{
					state = oldAggr.getState();
					diskCount = oldAggr.getDiskCount();
				}

				NaElement fsAttributes = aggrAttributes.getChildByName("aggr-fs-attributes");
				// The block type stays empty when there is neither an fs section nor an old
				// aggregate.
				String blockType = "";

				if (fsAttributes != null)
				{
					blockType = fsAttributes.getChildContent("block-type");
				}
				else if (oldAggr != null)
				{
					blockType = oldAggr.getBlockType();
				}

				NaElement spaceAttributes = aggrAttributes.getChildByName("aggr-space-attributes");
				long sizeUsed = 0L;
				long sizeTotal = 0L;
				long sizeAvailable = 0L;
				int percentageUsed = 0;

				if (spaceAttributes != null)  {
					sizeUsed = spaceAttributes.getChildLongValue("size-used", 0L);
					percentageUsed = spaceAttributes.getChildIntValue("percent-used-capacity", 0);
					sizeTotal = spaceAttributes.getChildLongValue("size-total", 0L);
					sizeAvailable = spaceAttributes.getChildLongValue("size-available", 0L);

					// Usage totals grow only from aggregates whose space section came back; values
					// copied from an old aggregate are not counted. The root-aggregate check comes
					// later, so a root aggregate's space is included.
					tempAggrAllocated += sizeTotal;
					tempAggrUsed += sizeUsed;
				} else if (oldAggr != null) {
					sizeUsed = oldAggr.getSizeUsed();
					percentageUsed = oldAggr.getPercentageUsed();
					sizeTotal = oldAggr.getSizeTotal();
					sizeAvailable = oldAggr.getSizeAvailable();
				}

				String homeNode = null;
				String currNode = null;
				String owningCluster = null;
				NaElement ownershipAttributes = aggrAttributes.getChildByName("aggr-ownership-attributes");

				if (ownershipAttributes != null)
				{
					owningCluster = ownershipAttributes.getChildContent("cluster");
					homeNode = ownershipAttributes.getChildContent("home-name");
					currNode = ownershipAttributes.getChildContent("owner-name");
				}
				else if (oldAggr != null)
				{
					owningCluster = oldAggr.getOwningCluster();
					homeNode = oldAggr.getHomeNodeName();
					currNode = oldAggr.getCurrNodeName();
				}

				// Root aggregates are not stored, and any existing entry under that name is left
				// as it was.
				if (isRootAggr)
				{
					// Don't add the root aggregate.
					continue;
				}

				// The volume list starts empty here, and the type is fixed to "aggr".
				NtapAggregate aggr = new NtapAggregate(name, uuid, "aggr", state, sizeUsed, percentageUsed, sizeTotal,
						sizeAvailable, new ArrayList<String>(), diskCount);

				// Disk types carry over only on a single-aggregate refresh. A full refresh
				// rebuilds them through addDiskTypes below.
				if (aggrName != null && oldAggr != null)
				{
					aggr.setDiskTypes(oldAggr.getDiskTypes());
				}
				aggr.setStriped(stripingType != null && "striped".equals(stripingType));
				aggr.setStripingType(stripingType);
				aggr.setBlockType(blockType);
				aggr.setHomeNodeName(homeNode);
				aggr.setCurrNodeName(currNode);
				aggr.setLastUpdate(new Date());
				aggr.setHybrid(isHybrid);
				aggr.setOwningCluster(owningCluster);
				aggr.setRootAggr(isRootAggr);

				aggrs.put(name, aggr);
			}

			nextTag = response.getChildContent("next-tag");
		}
		while (nextTag != null);

		// Free space is the vserver capacity minus the space used on its aggregates
		if (vserver.getUsage().getCapacity() > 0)
		{
			// Free space is capacity minus used: a capacity of 1000 with 400 used gives 600. When
			// capacity is not positive, free stays 0.
			tempAggrFree = vserver.getUsage().getCapacity() - tempAggrUsed;
		}
		vserver.getUsage().setAllocated(tempAggrAllocated);
		vserver.getUsage().setUsed(tempAggrUsed);
		vserver.getUsage().setFree(tempAggrFree);

		// addDiskTypes runs before the finally block so it can reuse the open admin connection,
		// but it passes the vserver itself to invokeZAPI.
		if (aggrName == null)
		{
			addDiskTypes(vserver, adminNaServer, aggrName, aggrs);
		}
		}
		finally
		{
			// The admin connection is closed whether paging succeeds or throws.
			closeNaServer(adminNaServer);
		}

		logger.debug("populateAggregate: end");
	}

	/**
	 * Fills a data vserver's aggregate map with the admin vserver's aggregate objects, so both
	 * maps hold the same instances. A null admin vserver changes nothing.
	 */
	void populateAggregates(NtapDataVServer dataVServer, NtapAdminVServer adminVServer)
	{

		if (adminVServer == null)
		{
			return;
		}

		Map<String, NtapAggregate> scopedAggrs = dataVServer.getAggregates();
		Map<String, NtapAggregate> allAggrs = adminVServer.getAggregates();
		// The keys are copied so the loop can write into scopedAggrs while iterating.
		Set<String> allowedAggrs = new HashSet<String>(scopedAggrs.keySet());

		// An empty scoped map means every aggregate is available, so all of the admin vserver's
		// entries are copied.
		if (allowedAggrs.isEmpty())
		{
			scopedAggrs.putAll(allAggrs);
		}
		else
		{
			for (String aggrName : allowedAggrs)
			{
				NtapAggregate aggr = allAggrs.get(aggrName);

				// A name the admin map lacks keeps whatever entry the data vserver already had.
				if (aggr == null)
				{
					logger.info("Aggregate '" + aggrName + "' on '"
							+ dataVServer.getName()
							+ "' was never fully populated via cluster admin.  Possibly an offline aggr or down node.");
					continue;
				}

				scopedAggrs.put(aggrName, aggr);
			}
		}
	}
	
	/***
	 * Check if netapp encryption enabled for an Aggregate
	 */
	public boolean checkAggrNaeStatus(NtapVServer vserver, NaServer naServer, String aggrName, Set<String> elementsToRetrieve)
			throws NaAPIFailedException {
		
		// Uses the same connection choice and query scoping as populateAggregate, but only reads
		// is-root-aggregate and encrypt-with-aggr-key and changes no aggregate. Without the raid
		// section, nothing sets the flag and the result is false.
		logger.debug("checkAggrNaeStatus from AggrgateUtil: start");
		
		// A data vserver without an admin vserver reports false without sending a request.
		if (vserver instanceof NtapDataVServer && ((NtapDataVServer) vserver).getAdminVServer() == null)
		{
			logger.debug("((NtapDataVServer)vserver).getAdminVServer() == null");
			return false;
		}

		boolean aggrNAE_Enabled = false;
		NaServer adminNaServer = null;
		NtapAdminVServer adminVServer = null;

		try
		{
			if (vserver instanceof NtapDataVServer)
			{
				adminVServer = ((NtapDataVServer) vserver).getAdminVServer();
				adminNaServer = getNaServer(adminVServer);
			}
			else if (vserver instanceof NtapAdminVServer)
			{
				adminVServer = (NtapAdminVServer) vserver;
				adminNaServer = getNaServer((NtapAdminVServer) vserver);
			}
			else
			{
				adminVServer = ((NtapNodeVServer) vserver).getAdminVServer();
				adminNaServer = getNaServer((NtapNodeVServer) vserver);
			}
		}
		catch (Exception ex)
		{
			logger.error("checkAggrNaeStatus: Unable to build " + vserver, ex);
			throw makeNaAPIFailedException("checkAggrNaeStatus: Unable to build " + vserver, ex);
		}

		Map<String, NtapAggregate> aggrs = vserver.getAggregates();
		Map<String, NtapAggregate> originalAggrs = new HashMap<String, NtapAggregate>(vserver.getAggregates());
		if (vserver instanceof NtapDataVServer && aggrs.isEmpty())
		{
			logger.info(vserver.getName()
					+ " is a pass-through vserver with an empty aggr-list -- means all aggregates are available");
		}

		String nextTag = null;

		try
		{
		do
		{
			NaElement request = new NaElement("aggr-get-iter");

			if (aggrName != null)
			{
				NaElement query = new NaElement("query");
				NaElement aggrAttributes = new NaElement("aggr-attributes");

				aggrAttributes.addNewChild("aggregate-name", aggrName);

				query.addChildElem(aggrAttributes);
				request.addChildElem(query);
			}
			else if (!originalAggrs.isEmpty())
			{
				NaElement query = new NaElement("query");
				NaElement aggrAttributes = new NaElement("aggr-attributes");

				StringBuilder sb = new StringBuilder();
				for (Iterator<String> iter = aggrs.keySet().iterator(); iter.hasNext();)
				{
					sb.append(iter.next());

					if (iter.hasNext())
					{
						sb.append("|");
					}
				}

				aggrAttributes.addNewChild("aggregate-name", sb.toString());

				query.addChildElem(aggrAttributes);
				request.addChildElem(query);
			}

			NaElement desiredAttributes = new NaElement("desired-attributes");
			NaElement desiredAggrAttributes = new NaElement("aggr-attributes");

			desiredAggrAttributes.addChildElem(new NaElement("aggregate-name"));
			desiredAggrAttributes.addChildElem(new NaElement("aggregate-uuid"));

			if (wantsSection(elementsToRetrieve, "aggr-raid-attributes"))
			{
				NaElement aggrRaidAttributes = new NaElement("aggr-raid-attributes");
				aggrRaidAttributes.addChildElem(new NaElement("is-root-aggregate"));
				aggrRaidAttributes.addChildElem(new NaElement("encrypt-with-aggr-key"));

				desiredAggrAttributes.addChildElem(aggrRaidAttributes);
			}
			desiredAttributes.addChildElem(desiredAggrAttributes);

			request.addChildElem(desiredAttributes);
			
			// The request is logged before and after the paging fields are added, so the second
			// log shows max-records and tag.
			logger.debug("checkAggrNaeStatus xi with desiredAttributes " + request);
			

			if (controllerUtil.iteratorSize > 0)
			{
				request.addNewChild("max-records", controllerUtil.iteratorSize + "");
			}

			if (nextTag != null)
			{
				request.addNewChild("tag", nextTag);
			}
			
			logger.debug("xi with tag " + request);

			NaElement response = invokeZAPI(adminVServer, adminNaServer, request, 600000);

			// Parse this subsection if there is data
			if (response.getChildByName("attributes-list") == null)
			{
				break;
			}

			List<NaElement> aggrsAttributes = getChildren(response.getChildByName("attributes-list").getChildren());

			for (NaElement aggrAttributes : aggrsAttributes)
			{
				String name = aggrAttributes.getChildContent("aggregate-name");
				NaElement raidAttributes = aggrAttributes.getChildByName("aggr-raid-attributes");
				
				logger.debug("aggregate-name from response" + name + "aggrName from request " + aggrName);

				if (raidAttributes != null)
				{
					// Each aggregate with raid attributes overwrites the flag, so the last one
					// returned decides. Absent content, or a raid section that was not
					// requested, leaves it false.
					aggrNAE_Enabled = Boolean.valueOf(raidAttributes.getChildContent("encrypt-with-aggr-key"));
				}
			}

			nextTag = response.getChildContent("next-tag");
		}
		while (nextTag != null);
		}
		finally
		{
			// The connection is closed even when a request throws, before the flag is returned.
			closeNaServer(adminNaServer);
		}
		logger.debug("checkAggrNaeStatus from AggrgateUtil: end");
		return aggrNAE_Enabled;
	}

}
