/*
 * Declares the client's GIN injector, whose implementation GIN generates from the
 * DispatchAsyncModule and ClientModule bindings. The application gets the event bus, place
 * manager, dispatcher and server info from it directly. Presenters come through providers, so each
 * is built only when requested. Two presenters come through AsyncProvider, which lets GIN move
 * their code into a separately loaded fragment.
 */
package com.soltevo.mobius.client.gin;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.inject.client.AsyncProvider;
import com.google.gwt.inject.client.GinModules;
import com.google.gwt.inject.client.Ginjector;
import com.google.inject.Provider;
import com.gwtplatform.dispatch.client.gin.DispatchAsyncModule;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.gwtplatform.mvp.client.proxy.PlaceManager;
import com.soltevo.mobius.client.core.ControllerPresenter;
import com.soltevo.mobius.client.core.DestroyStorageDomainPresenter;
import com.soltevo.mobius.client.core.ResizeStorageDomainPresenter;
import com.soltevo.mobius.client.core.UpdateExportsPresenter;
import com.soltevo.mobius.client.core.UserPreferencesPresenter;
import com.soltevo.mobius.client.dedup.DeduplicationPresenter;
import com.soltevo.mobius.client.wizard.cloning.CloningWizardPresenter;
import com.soltevo.mobius.client.wizard.cloning.domain.AddStorageDomainPresenter;
import com.soltevo.mobius.client.wizard.domain.DomainProvisioningWizardPresenter;
import com.soltevo.mobius.shared.RHEVServerInfo;

/**
 * Both modules are merged into one injector, so binding the same type in both would be a conflict
 * at creation.
 */
@GinModules({DispatchAsyncModule.class, ClientModule.class})
public interface ClientGinjector extends Ginjector {
    EventBus getEventBus();

    PlaceManager getPlaceManager();

    DispatchAsync getDispatcher();

    // The presenter is delivered to a callback once its code fragment has loaded, not returned
    // directly.
    AsyncProvider<AddStorageDomainPresenter> getAddStorageDomainPresenter();

    Provider<CloningWizardPresenter> getCloningWizardPresenter();

    Provider<ControllerPresenter> getControllerPresenter();

    Provider<DomainProvisioningWizardPresenter> getDomainProvisioningWizardPresenter();

    Provider<DestroyStorageDomainPresenter> getDestroyStorageDomainPresenter();

    Provider<ResizeStorageDomainPresenter> getResizeStorageDomainPresenter();

    Provider<DeduplicationPresenter> getDeduplicationPresenter();

    Provider<UpdateExportsPresenter> getUpdateExportsPresenter();

    AsyncProvider<UserPreferencesPresenter> getUserPreferencesPresenter();
    
    // ClientModule provides RHEVServerInfo as a singleton, so every call returns the same
    // instance.
    RHEVServerInfo getRHEVServerInfo();
}
