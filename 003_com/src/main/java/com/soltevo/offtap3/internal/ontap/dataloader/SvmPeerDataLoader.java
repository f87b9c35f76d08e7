/*
 * Loads SVM peering relationships through the shared data cache and attaches to one data SVM the
 * peerings that belong to it. retrieve runs vserver-peer-get-iter once and returns the whole
 * result under the first requested resource. When the version check made at construction is false,
 * it returns an empty map without sending a query. parse keeps only records whose vserver equals
 * the name MCCManager gives for the SVM, and the refresh variant of parse returns null.
 */
package com.soltevo.offtap3.internal.ontap.dataloader;

import com.soltevo.offtap3.OfftapPreferences;
import com.soltevo.offtap3.Refreshable;
import com.soltevo.offtap3.Resource;
import com.soltevo.offtap3.factories.DataLoader;
import com.soltevo.offtap3.factories.DataLoaderException;
import com.soltevo.offtap3.internal.DataCache;
import com.soltevo.offtap3.internal.ontap.InternalZapiHandler;
import com.soltevo.offtap3.internal.ontap.MCCManager;
import com.soltevo.offtap3.internal.ontap.SvmPeerImpl;
import com.soltevo.offtap3.internal.ontap.controller.DataSvmImpl;
import com.soltevo.offtap3.ontap.ApiFailedException;
import com.soltevo.offtap3.ontap.NaElement;
import com.soltevo.offtap3.ontap.OntapController;
import com.soltevo.offtap3.ontap.SvmPeer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SvmPeerDataLoader  extends OntapCachingDataLoader<DataSvmImpl> {
	private final static Logger logger = Logger.getLogger(SvmPeerDataLoader.class);
	/**
	 * Built once in the constructor and reused by every retrieve.
	 */
	private CdotIterativeLoader<NaElement> iterativeLoader;
	private boolean isAtLeastSN = false;
	
	public SvmPeerDataLoader(OfftapPreferences prefs, DataCache<NaElement, InternalZapiHandler> dataCache) {
		super(dataCache);
		iterativeLoader = new CdotIterativeLoader<NaElement>(dataCache.getDataRetriever(), 
				new NaElement("vserver-peer-get-iter"), new CumulativeDataParser(), prefs.getIteratorSize(), 600000L);
		// The version is read once, so a version change after construction is not seen here.
		isAtLeastSN = ((OntapController)dataCache.getDataRetriever()).getVersion().atLeastSN();
	}

	@Override
	protected Map<Resource, NaElement> retrieve(DataSvmImpl object, DataLoader.LoadType loadType, Set<Resource> resources) throws DataLoaderException {
		logger.debug("retrieve: start");
		if(!isAtLeastSN) return Collections.emptyMap();
		NaElement result = new NaElement("results");
		try {
			iterativeLoader.load(result);
		} catch (ApiFailedException e) {
			throw new DataLoaderException(e);
		}
		logger.debug("retrieve: end");
		// Every peering is stored under the first resource, so resources must contain at least one
		// element.
		return Collections.singletonMap(resources.iterator().next(), result);
	}
	
	@Override
	protected boolean parse(DataSvmImpl svm, NaElement data, Resource resource) {
		logger.debug("parse: begin");
		List<SvmPeer> svmPeers = new ArrayList<SvmPeer>();
		// When data is null the SVM gets an empty list, which replaces any earlier peers.
		if(data!=null) {
			for (NaElement peerElem : data.getChildren()) {
				// The results may contain peerings of other SVMs too,
				// so keep only the peerings of this SVM
				String name = peerElem.getChildContent("vserver");
				// equals is called on the looked-up name, so a record with no vserver simply fails
				// to match.
				if(MCCManager.getInstance().getVServerNameByUuid(svm).equals(name)) {
					SvmPeerImpl peer = new SvmPeerImpl();
					peer.setClusterName(peerElem.getChildContent("peer-cluster"));
					peer.setName(peerElem.getChildContent("peer-vserver"));
					peer.setState(peerElem.getChildContent("peer-state"));
					svmPeers.add(peer);
				}
			}
		}
		svm.setSvmPeers(svmPeers);
		return true;
	}

	@Override
	protected Refreshable parse(DataSvmImpl loadTarget, NaElement data, Resource resource, Refreshable reloadTarget) {
		return null;
	}
	
	

}
