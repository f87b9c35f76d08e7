/*
 * Supplies fixed UI strings for the client: a GWT generator binds each method to the entry of the
 * same name in the MobiusConstants properties files, and the caller receives the text for the
 * active locale. Callers get an instance from GWT.create and read each label by calling its
 * method. The file holds no state. Adding, renaming or removing a method needs the same change to
 * the properties key, because the method name is the lookup key. Methods are grouped by shared
 * prefixes, and several groups stand side by side here.
 */
package com.soltevo.mobius.client.i18n;

import com.google.gwt.i18n.client.Constants;

/**
 * These constants have a direct mapping to entries within MobiusConstants.properties.
 * You should strive to keep the Constants and .property files in sync.
 *
 * To add entries, the pattern is to add a new Constants method, and an entry within the .property file.
 *
 * Typically, all UI text or static text that is displayed should be added in this,
 * unless specified otherwise (e.g. static positive and negative error messages).
 */
public interface MobiusConstants extends Constants
{
  /**
   * The first block of unprefixed keys covers the controller list: dialog captions, buttons,
   * column headers and general words such as yes, no and cancel that the other groups reuse.
   */
  String addStorageController();

  String preventChanges();

  String confirmCredentials();

  String cancel();

  String ok();

  String reset();

  /**
   * Keys ending in Title supply dialog captions, and the message body usually sits in a separate
   * key, often in MobiusMessages when it takes arguments.
   */
  String errorsWhileAddingControllerTitle();

  String serverConnectionLost();

  String errorsWhileLoadingControllersTitle();

  String deleteConfirmationTitle();

  String destroyConfirmationTitle();

  String manageResources();

  String interfaces();

  String volumes();

  String aggregates();

  String addButton();

  String editButton();

  String deleteButton();

  String manageResourcesButton();

  String userPreferencesButton();

  String exportLogsButton();

  String aboutButton();

  String controllerColumn();

  String ipAddressColumn();

  String versionColumn();

  String statusColumn();

  String freeCapacityColumn();

  String supportedProtocolColumn();

  String onlineStatusColumn();

  String vServerNameColumn();

  String filerNameColumn();

  String filerTypeColumn();

  String physical();

  String virtual();

  String available();

  String unavailable();

  String modifyStorageController();

  String errorWhileModifyingController();

  String modifyingControllerResources();

  String confirmingCredentials();

  String targetHostname();

  String targetPort();

  String targetUsername();

  String targetPassword();

  String useSSL();

  String managementAddress();

  String yes();

  String no();

  String invalid();

  String unknown();

  String runInBackground();

  String storageControllerDetails();

  String storageControllerDetailsHelpTitle();

  /**
   * Help text is split into a Title and a Message key so the caption and the body can be
   * translated and laid out separately.
   */
  String storageControllerDetailsHelpMessage();

  /**
   * The wiz keys label the steps and summary table of the storage controller wizard; the property
   * and value columns show its summary.
   */
  String wizTargetStorageController();

  String wizSetVFilerContext();

  String wizVFiler();

  String wizVServer();

  String wizSummary();

  String wizSummaryHelpTitle();

  String wizSummaryHelpMessage();

  String wizPropertyColumn();

  String wizValueColumn();

  /**
   * The asd keys form one dialog's labels, from its title and help down to the storage domain name
   * column and the in-progress text.
   */
  String asdTitle();

  String asdHelpMessage();

  String asdDomainSize();

  String asdDomainName();

  String asdAggregate();

  String asdThinProvision();

  String asdAutoGrow();

  String asdGrowIncrement();

  String asdMaxDomainSize();

  String asdStorageDomainCount();

  String asdSetStorageDomainName();

  String asdStorageDomainNames();

  String asdDomainNameColumnHeader();

  String asdAddingStorageDomain();

  /**
   * The rsd keys label one dialog with a volume caption and a domain caption; the minimum,
   * maximum, current and new size labels sit together for its size fields.
   */
  String rsdTitle();

  String rsdHelpText();

  String rsdVolumeSettingsCaption();

  String rsdVolumeName();

  String rsdTotalSize();

  String rsdUsedSize();

  String rsdSnapshotReserve();

  String rsdThinProvisionedFormat();

  String rsdDomainCaption();

  String rsdDomainName();

  String rsdMinimumDomainSize();

  String rsdMaximumDomainSize();

  String rsdCurrentDomainSize();

  String rsdNewDomainSize();

  /**
   * The dsd prefix is used again further down for deduplication labels, so keys with this prefix
   * are not contiguous and must be searched for across the whole interface.
   */
  String dsdTitle();

  String dsdVMNameColumn();

  String dsdVMStatusColumn();

  /**
   * The cw keys follow the page order of the clone wizard: destination, VM details, storage domain
   * selection, then a Summary block that repeats many earlier labels under separate keys.
   */
  String cwCloneDestination();

  String cwCloneDestinationHelpTitle();

  String cwCloneDestinationHelpMessage();

  String cwRunOn();

  String cwDataCenter();

  String cwCluster();

  String cwHost();

  /**
   * A separate key for the "any host" choice lets that option's wording differ from the plain host
   * label.
   */
  String cwAnyHostSelection();

  String cwMigrationOptions();

  String cwMigratable();

  String cwUserMigratable();

  String cwPinned();

  String cwVMDetails();

  String cwVMDetailsHelpTitle();

  String cwVMDetailsHelpMessage();

  String cwVirtualProcessors();

  String cwMemorySize();

  String cwNumberOfClones();

  String cwCloneName();

  String cwStartingCloneNumber();

  String cwCloneNumberIncrement();

  String cwPowerOn();

  String cwSampleCloneNames();

  String cwStorageDomainSelection();

  String cwStorageDomainSelectionHelpTitle();

  String cwStorageDomainSelectionHelpMessage();

  String cwStorageDomainSelectionDescription();

  String cwAddDomain();

  String cwEditDomain();

  String cwDeleteDomain();

  String cwDomainNameColumn();

  String cwDomainTypeColumn();

  String cwClusterColumn();

  String cwCapacityColumn();

  String cwFreeSpaceColumn();

  String cwStorageDomainColumn();

  /**
   * Each cwSummary key can be worded differently from the matching input label even when both name
   * the same field.
   */
  String cwSummarySourceVMName();

  String cwSummarySourceTemplateName();

  String cwSummaryNumberOfClones();

  String cwSummaryCloneName();

  String cwSummaryStartingCloneNumber();

  String cwSummaryDiskFormat();

  String cwSummaryPowerOn();

  String cwSummaryCloneDestination();

  String cwSummaryTargetStorageController();

  String cwSummaryDataCenter();

  String cwSummaryCluster();

  String cwSummaryHost();

  String cwSummaryVirtualProcessors();

  String cwSummaryMemorySize();

  String cwSummaryImportIntoConnectionBroker();

  /**
   * The dpw keys serve the domain provisioning wizard in the same order: domain details, host
   * choice, loading text, then summary labels.
   */
  String dpwStorageDomainDetails();

  String dpwStorageDomainDetailsHelpTitle();

  String dpwStorageDomainDetailsHelpMessage();

  String dpwNoLoadControllers();

  String dpwDomainSize();

  String dpwDomainFunction();

  String dpwDomainName();

  String dpwAggregate();

  String dpwThinProvision();

  String dpwAutoGrow();

  String dpwGrowIncrement();

  String dpwMaxDomainSize();

  String dpwStorageDomainHost();

  String dpwStorageDomainHostHelpTitle();

  String dpwStorageDomainHostHelpMessage();

  String dpwSummaryDescription();

  String dpwLoadingControllers();

  String dpwSummaryProvisioningDestination();

  String dpwSummaryTargetController();

  String dpwSummaryDataCenter();

  String dpwSummaryHost();

  String dpwSummaryDomainType();

  String dpwSummaryDomainName();

  String dpwSummaryDomainFunction();

  String dpwSummaryDomainSize();

  String dpwSummaryAggregate();

  String dpwSummaryThinProvision();

  String dpwSummaryAutoGrow();

  String dpwSummaryGrowIncrement();

  String dpwSummaryMaxDomainSize();

  String noVolumeMaximums();

  /**
   * The up keys come in pairs: a short name for the preferences table's name column and a Desc
   * entry for its description column.
   */
  String upRefreshPreferencesButton();

  String upSavePreferencesButton();

  String upUserPreferencePanelTitle();

  String upNameColumnTitle();

  String upValueColumnTitle();

  String upDescriptionColumnTitle();

  String upControllerDiscoveryTimeout();

  String upControllerDiscoveryTimeoutDesc();

  String upDefaultVolumeDedupe();

  String upDefaultVolumeDedupeDesc();

  String upDestroyParentVolume();

  String upDestroyParentVolumeDesc();

  String upExportToAllNics();

  String upExportToAllNicsDesc();

  String upFractionalReserve();

  String upFractionalReserveDesc();

  String upMinimumReadAhead();

  String upMinimumReadAheadDesc();

  String upMountUsingHostname();

  String upMountUsingHostnameDesc();

  String upNFSExportNetworks();

  String upNFSExportNetworksDesc();

  String upNFSRestrictExportNetworks();

  String upNFSRestrictExportNetworksDesc();

  String upNFSMountNetworks();

  String upNFSMountNetworksDesc();

  String upNFSRestrictMountNetworks();

  String upNFSRestrictMountNetworksDesc();

  String upNoATimeUpdate();

  String upNoATimeUpdateDesc();

  String upNoSnap();

  String upNoSnapDesc();

  String upOnlyOffline();

  String upOnlyOfflineDesc();

  String upVolumeSnapReserve();

  String upVolumeSnapReserveDesc();

  String upSavingPreferences();

  /**
   * Size unit words are kept as constants so that formatted capacities can carry a localised
   * suffix.
   */
  String free();

  String kilobytes();

  String megabytes();

  String gigabytes();

  String terabytes();

  /**
   * These three strings name the domain types shown in the domain type column.
   */
  String domainTypeData();

  String domainTypeIso();

  String domainTypeExport();

  String dsdHelp();

  String dsdHelpTitle();

  String dsdStatusCaption();

  String dsdStorageDomain();

  String dsdVolume();

  String dsdDeduplicationState();

  String dsdDeduplicationStatus();

  String dsdSpaceSaved();

  String dsdPercentSaved();

  String dsdLastDeduplicationStart();

  String dsdLastDeduplicationEnd();

  String dsdSettingsCaption();

  String dsdScan();

  String dsdDisableDeduplication();

  String dsdEnableDeduplication();

  String dsdStopDeduplication();

  String dsdStartDeduplication();

  String dsdEnabled();

  String dsdDisabled();

  String dsdNA();

  /**
   * These are generic warning and error texts for server replies, with no arguments; messages that
   * embed details live in MobiusMessages.
   */
  String serverSideWarningMessage();

  String serverSideErrorMessage();

  /**
   * The ude keys label the dialog that adds a storage domain to, or removes it from, the exports.
   */
  String udeTitle();

  String udeHelpText();

  String udeStorageDomain();

  String udeAddToExports();

  String udeRemoveFromExports();
}
