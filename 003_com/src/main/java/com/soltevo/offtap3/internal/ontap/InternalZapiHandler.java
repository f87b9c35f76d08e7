/*
 * Declares a single call that sends a ZAPI element with a timeout override.
 */
package com.soltevo.offtap3.internal.ontap;

import com.soltevo.offtap3.ontap.ApiFailedException;
import netapp.manage.NaElement;

public interface InternalZapiHandler {
    NaElement invokeZapi(NaElement naElement, long timeoutOverride) throws ApiFailedException;
}
