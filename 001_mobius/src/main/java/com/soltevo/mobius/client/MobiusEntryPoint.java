package com.soltevo.mobius.client;

import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.client.GWT;
import com.gwtplatform.mvp.client.DelayedBindRegistry;
import com.soltevo.mobius.client.gin.ClientGinjector;

/**
 * Starts the client: builds the injector, binds the presenters' proxies and shows the place the
 * URL names (the controllers screen when it names none).
 */
public class MobiusEntryPoint implements EntryPoint {

    private final ClientGinjector ginjector = GWT.create(ClientGinjector.class);

    @Override
    public void onModuleLoad() {
        DelayedBindRegistry.bind(ginjector);
        ginjector.getPlaceManager().revealCurrentPlace();
    }
}
