/*
 * Each method name is the key of one message text. Because this extends ConstantsWithLookup, code
 * can also fetch a text by its key as a string at run time, so a constraint can name a message
 * without calling the method. Adding a message means adding both a method here and a property with
 * the same name, and the two spellings must match exactly for the lookup to find the text.
 */
package com.soltevo.mobius.client.i18n;

import com.google.gwt.i18n.client.ConstantsWithLookup;

/**
 * Texts of the validation messages the constraints name as {key}; ValidationMessages.properties
 * holds them. MobiusValidationMessagesResolver looks them up by key.
 */
public interface ValidationMessages extends ConstantsWithLookup {
    String noController();

    String noDataCenter();

    String noCluster();

    String noMountHost();

    String noAggregate();

    String noDomainName();

    String maxDomainNameSize();

    String invalidDomainName();

    String domainNameExists();

    String volumeNameExists();

    String invalidWholeNumber();

    String minDomainSize();

    String invalidStorageDomainSize();

    String maxGrowSizeLessThanDomainSize();

    String minGrowIncrement();

    String growIncGreaterThanGrowSize();

    String minStorageDomainCount();

    String invalidStorageDomainNames();

    String noMatchingNetworks();

    String nfsNotAvailable();

    String invalidCloneDestination();

    String haveBothCloneDestinations();

    String noCloneName();

    String minNumberOfClones();

    String maxNumberOfClones();

    String cloneNumberWarning();

    String minStartingCloneNumber();

    String maxStartingCloneNumber();

    String minCloneIncrementNumber();

    String outOfRangeCpuTotal();

    String invalidCpuDivision();

    String invalidMemorySize();

    String minMemorySize();

    String maxMemorySize();

    String noHostName();

    String noUserName();

    String invalidPort();

    String invalidNetwork();

    String invalidReserveRange();

    String invalidTimeout();
}
