/*
 * Place manager for the client that navigates to an injected default token when asked.
 */
package com.soltevo.mobius.client.place;

import com.google.gwt.event.shared.EventBus;
import com.google.inject.Inject;
import com.gwtplatform.mvp.client.proxy.PlaceManagerImpl;
import com.gwtplatform.mvp.client.proxy.PlaceRequest;
import com.gwtplatform.mvp.client.proxy.TokenFormatter;

public class ClientPlaceManager extends PlaceManagerImpl
{
  private final PlaceRequest defaultPlaceRequest;

  @Inject
  public ClientPlaceManager(EventBus eventBus, TokenFormatter tokenFormatter,
                            @DefaultPlace String defaultPlaceNameToken)
  {
    super(eventBus, tokenFormatter);
    // The request is built once from the token bound with @DefaultPlace and reused on every call.
    this.defaultPlaceRequest = new PlaceRequest(defaultPlaceNameToken);
  }

  public void revealDefaultPlace()
  {
    // Passing false to GWTP's revealPlace shows the place without rewriting the browser URL.
    revealPlace(this.defaultPlaceRequest, false);
  }
}
