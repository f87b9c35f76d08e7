/*
 * Wires a dedupe proxy of type DEDUPE with a single status loader, and maps methods to resources
 * through their DedupeLoader annotation.
 */
package com.soltevo.offtap3.internal.ontap.proxy;

import com.soltevo.offtap3.ProxyType;
import com.soltevo.offtap3.Resource;
import com.soltevo.offtap3.internal.OfftapProxy;
import com.soltevo.offtap3.internal.ontap.dataloader.volume.CModeDedupeStatusDataLoader;
import com.soltevo.offtap3.internal.ontap.volume.CModeDedupeImpl;
import com.soltevo.offtap3.ontap.CModeDedupe;
import com.soltevo.offtap3.ontap.DedupeLoader;
import com.soltevo.offtap3.ontap.DedupeResource;

import java.lang.reflect.Method;

public class CModeDedupeProxy extends OfftapProxy<CModeDedupe, CModeDedupeImpl> {

  public CModeDedupeProxy() {
    super(ProxyType.DEDUPE);
  }

  @Override
  protected void addDataLoaders() {

    addDataLoader(DedupeResource.status, new CModeDedupeStatusDataLoader());

  }

  @Override
  protected Resource getResourceAnnotation(Method m) {
    // Reflection reads the annotation from the method. A method without DedupeLoader yields null;
    // otherwise value() names the DedupeResource to load.
    DedupeLoader annotation = m.getAnnotation(DedupeLoader.class);
    return annotation == null ? null : annotation.value();
  }

}
