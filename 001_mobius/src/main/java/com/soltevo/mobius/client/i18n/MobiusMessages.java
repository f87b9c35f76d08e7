/*
 * Supplies parameterised UI text: GWT binds each method to the properties entry of the same name,
 * and the method's arguments fill the {0}, {1} placeholders in order, following MessageFormat
 * rules, so a literal apostrophe in a pattern must be doubled. Methods without arguments are used
 * here for longer texts such as help, confirmations and progress notices. Callers get an instance
 * from GWT.create and build error and progress dialogs from these strings, often paired with a
 * caption key in MobiusConstants.
 */
package com.soltevo.mobius.client.i18n;

import com.google.gwt.i18n.client.Messages;

/**
 * These i18n message strings are directly mapped to the MobiusMessages.properties file, to be used in the UI.
 */
public interface MobiusMessages extends Messages
{
  /**
   * The controller address fills placeholder {0} of the connecting text.
   */
  String connectingToController(String filerIP);

  String addStorageControllerHelp();

  String deleteConfirmation();

  String connectionInfoNull();

  String cannotValidateCredentials();

  String dsdPopupConfirmation(String message);

  String dsdWarningDescription(String message);

  String violationsFoundTitle();

  String violationsFound();

  String correctErrors();

  String maxGrowSize(String maxGrowSize);

  String maxDomainSize(String maxDomainSize);

  String minDomainSize(String minDomainSize);

  String cloningErrorTitle();

  String cloningErrorMessage(String errMsg);

  String cloningProgress();

  String noValidClusters();

  String loadVMDetails();

  String vmNotDown();

  String maxMemorySize(String maxMemorySize);

  String minMemorySize(String minMemorySize);

  /**
   * Placement is by position, not name: minTemplateSize fills {0} and freeSpace fills {1}, so
   * swapping the arguments swaps the numbers in the text.
   */
  String cloningStorageDomainTooSmall(String minTemplateSize, String freeSpace);

  String errorValidatingCloneName();

  /**
   * The singular and plural forms are separate keys, so the caller picks one based on how many
   * names clash and, for the plural form, passes them already joined into one string.
   */
  String cloneNameExists(String cloneName);

  String cloneNamesExist(String cloneNames);

  String validatingCloneName();

  String invalidCloneNamePattern();

  String cloneNumberWarning();

  String maxCloneNameWindows();

  String resizeDomainErrorTitle();

  String resizeDomainErrorMessage(String errMsg);

  String resizeDomainLoadErrorTitle();

  String resizeDomainLoadErrorMessage(String errMsg);

  String resizeDomainInvalidSizeTitle();

  String resizeDomainProgress();

  String loadStorageDomainInformation();

  String provisionDomainErrorTitle();

  /**
   * Here the argument is the controller IP address, not an error text as in the other ErrorMessage
   * keys.
   */
  String provisionDomainErrorMessage(String controllerIpAddr);

  String provisionDomainProgress(String controllerIpAddr);

  String noValidHosts();

  String noValidDataCenters();

  String loadUserPreferences();

  String loadNetAppControllers();

  String loadRHEVDataCenters();

  String errorsInitializingPage();

  String loadDomainNames();

  String domainNameExists();

  String volumeNameExists();

  String destroyDomainErrorTitle();

  String destroyDomainErrorMessage(String errMsg);

  String destroyDomainLoadErrorTitle();

  String destroyDomainLoadErrorMessage(String errMsg);

  String destroyDomainProgress();

  String refreshNetAppController();

  String serverDisconnectedTitle();

  String serverDisconnectedWarning();

  String serverDisconnectedError();

  String loadDeduplicationInformation();

  String deduplicationLoadErrorTitle();

  String deduplicationLoadErrorMessage(String errMsg);

  String deduplicationProgress();

  String deduplicationErrorTitle();

  String deduplicationErrorMessage(String errMsg);

  String analyzingExports();

  String analyzeExportsErrorTitle();

  String analyzeExportsErrorMessage(String errMsg);

  String updatingExports();

  String updateExportsErrorTitle();

  String updateExportsErrorMessage(String errMsg);

  String aboutDialogTitle();
  String retrievingVersion();
  /**
   * The six values fill {0} through {5} in the order declared, so the properties pattern must list
   * build version, build date, API version, driver version, Java runtime and Java version in that
   * order.
   */
  String versionInfo(String serverBuildVer, String serverBuildDate, String restApiVer,
                     String driverVer, String serverJavaRuntime, String serverJavaVer);

}
