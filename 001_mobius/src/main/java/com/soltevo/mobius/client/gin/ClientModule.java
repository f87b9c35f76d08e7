/*
 * Configures the client's GIN bindings. It requests static injection for classes used through
 * static members and installs the GWTP core module with ClientPlaceManager. It makes the two
 * workflow models shared singletons and binds each presenter with its view, adding a proxy for
 * screens reached by place. Provider methods build the validators and the server connection info.
 * The server info is built once from values read through NativeJSUtil, and an existing REST
 * session is preferred over a username and password.
 */
package com.soltevo.mobius.client.gin;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.validation.client.impl.Validation;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.gwtplatform.mvp.client.gin.AbstractPresenterModule;
import com.gwtplatform.mvp.client.gin.DefaultModule;
import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.CommonMobiusTemplates;
import com.soltevo.mobius.client.core.AddControllerPresenter;
import com.soltevo.mobius.client.core.AddControllerView;
import com.soltevo.mobius.client.core.ControllerPresenter;
import com.soltevo.mobius.client.core.ControllerView;
import com.soltevo.mobius.client.core.DestroyStorageDomainPresenter;
import com.soltevo.mobius.client.core.DestroyStorageDomainView;
import com.soltevo.mobius.client.core.EditControllerPresenter;
import com.soltevo.mobius.client.core.EditControllerView;
import com.soltevo.mobius.client.core.ErrorCallback;
import com.soltevo.mobius.client.core.ManageResourcesPresenter;
import com.soltevo.mobius.client.core.ManageResourcesView;
import com.soltevo.mobius.client.core.ResizeStorageDomainPresenter;
import com.soltevo.mobius.client.core.ResizeStorageDomainView;
import com.soltevo.mobius.client.core.SupportDialogPresenter;
import com.soltevo.mobius.client.core.SupportDialogView;
import com.soltevo.mobius.client.core.UpdateExportsPresenter;
import com.soltevo.mobius.client.core.UpdateExportsView;
import com.soltevo.mobius.client.core.UserPreferencesPresenter;
import com.soltevo.mobius.client.core.UserPreferencesView;
import com.soltevo.mobius.client.core.WarningCallback;
import com.soltevo.mobius.client.dedup.DeduplicationPresenter;
import com.soltevo.mobius.client.dedup.DeduplicationView;
import com.soltevo.mobius.client.dialog.ConfirmCredentialsPresenter;
import com.soltevo.mobius.client.dialog.ConfirmCredentialsView;
import com.soltevo.mobius.client.dialog.OkMessageDialogPresenter;
import com.soltevo.mobius.client.dialog.OkMessageDialogView;
import com.soltevo.mobius.client.dialog.ProgressDialogPresenter;
import com.soltevo.mobius.client.dialog.ProgressDialogView;
import com.soltevo.mobius.client.dialog.YesNoDialogPresenter;
import com.soltevo.mobius.client.dialog.YesNoDialogView;
import com.soltevo.mobius.client.place.ClientPlaceManager;
import com.soltevo.mobius.client.place.DefaultPlace;
import com.soltevo.mobius.client.utils.NativeJSUtil;
import com.soltevo.mobius.client.utils.NativeJSUtilImpl;
import com.soltevo.mobius.client.validation.ViewValidator;
import com.soltevo.mobius.client.wizard.StorageControllerDetailsStepPresenter;
import com.soltevo.mobius.client.wizard.StorageControllerDetailsStepView;
import com.soltevo.mobius.client.wizard.SummaryStepPresenter;
import com.soltevo.mobius.client.wizard.SummaryStepView;
import com.soltevo.mobius.client.wizard.WorkflowWizardPresenter;
import com.soltevo.mobius.client.wizard.WorkflowWizardView;
import com.soltevo.mobius.client.wizard.cloning.CloneDestinationStepPresenter;
import com.soltevo.mobius.client.wizard.cloning.CloneDestinationStepView;
import com.soltevo.mobius.client.wizard.cloning.CloningWizardPresenter;
import com.soltevo.mobius.client.wizard.cloning.StorageDomainSelectionStepPresenter;
import com.soltevo.mobius.client.wizard.cloning.StorageDomainSelectionStepView;
import com.soltevo.mobius.client.wizard.cloning.VMDetailsStepPresenter;
import com.soltevo.mobius.client.wizard.cloning.VMDetailsStepView;
import com.soltevo.mobius.client.wizard.cloning.domain.AddStorageDomainPresenter;
import com.soltevo.mobius.client.wizard.cloning.domain.AddStorageDomainView;
import com.soltevo.mobius.client.wizard.domain.DomainProvisioningWizardPresenter;
import com.soltevo.mobius.client.wizard.domain.StorageDomainDetailsStepPresenter;
import com.soltevo.mobius.client.wizard.domain.StorageDomainDetailsStepView;
import com.soltevo.mobius.client.wizard.domain.StorageDomainHostStepPresenter;
import com.soltevo.mobius.client.wizard.domain.StorageDomainHostStepView;
import com.soltevo.mobius.shared.CloningModel;
import com.soltevo.mobius.shared.DomainProvisioningModel;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.VMAffinity;
import com.soltevo.mobius.shared.validation.StorageDomainGrowSizesValidator;
import com.soltevo.mobius.shared.volume.StorageDomainType;

import javax.validation.Validator;

public class ClientModule extends AbstractPresenterModule {
    @Override
    protected void configure() {
        // Quick and dirty bootstrap of commonly used static fields
        requestStaticInjection(ByteConverter.Unit.class);
        // Static fields of these classes are filled when the injector is created, so they can use
        // injected objects through static members even where GIN does not construct instances.
        requestStaticInjection(StorageDomainType.class);
        requestStaticInjection(VMAffinity.class);
        requestStaticInjection(StorageDomainGrowSizesValidator.class);
        // Create the rest of application objects
        install(new DefaultModule(ClientPlaceManager.class));
        bind(CommonMobiusTemplates.class).in(Singleton.class);
        // No scope is given, so each injection point gets its own NativeJSUtilImpl.
        bind(NativeJSUtil.class).to(NativeJSUtilImpl.class);
        // Singleton scope makes every class that injects this model share one instance, so data
        // set through one is seen by all the others.
        bind(DomainProvisioningModel.class).in(Singleton.class);
        // The cloning model follows the same sharing rule.
        bind(CloningModel.class).in(Singleton.class);

        // Presenter widgets are bound with a presenter and a view but no proxy, so they are shown
        // inside other presenters rather than reached by place token.
        bindPresenterWidget(YesNoDialogPresenter.class, YesNoDialogPresenter.MyView.class, YesNoDialogView.class);
        bindPresenterWidget(OkMessageDialogPresenter.class, OkMessageDialogPresenter.MyView.class, OkMessageDialogView.class);
        bindPresenterWidget(ProgressDialogPresenter.class, ProgressDialogPresenter.MyView.class, ProgressDialogView.class);

        // Any String injected with the DefaultPlace annotation receives this place token.
        bindConstant().annotatedWith(DefaultPlace.class).to("controller");
        // The proxy lets GWTP reveal this presenter through place navigation, and GWTP binds the
        // presenter and its view as singletons.
        bindPresenter(ControllerPresenter.class, ControllerPresenter.MyView.class, ControllerView.class, ControllerPresenter.MyProxy.class);

        bindPresenterWidget(ConfirmCredentialsPresenter.class, ConfirmCredentialsPresenter.MyView.class, ConfirmCredentialsView.class);
        bindPresenterWidget(AddControllerPresenter.class, AddControllerPresenter.MyView.class, AddControllerView.class);
        bindPresenterWidget(EditControllerPresenter.class, EditControllerPresenter.MyView.class, EditControllerView.class);
        bindPresenterWidget(ManageResourcesPresenter.class, ManageResourcesPresenter.MyView.class, ManageResourcesView.class);
        bindPresenterWidget(UserPreferencesPresenter.class, UserPreferencesPresenter.MyView.class, UserPreferencesView.class);
        bindPresenterWidget(SupportDialogPresenter.class, SupportDialogPresenter.MyView.class, SupportDialogView.class);

        // Storage Domain provisioning wizard
        bindPresenter(DomainProvisioningWizardPresenter.class, WorkflowWizardPresenter.MyView.class, 
            WorkflowWizardView.class, DomainProvisioningWizardPresenter.MyProxy.class);
        // The wizard place bound above reuses the generic WorkflowWizardPresenter view types, and
        // its individual steps are bound here as presenter widgets.
        bindPresenterWidget(StorageDomainHostStepPresenter.class, StorageDomainHostStepPresenter.MyView.class, 
            StorageDomainHostStepView.class);
        bindPresenterWidget(StorageDomainDetailsStepPresenter.class, StorageDomainDetailsStepPresenter.MyView.class,
            StorageDomainDetailsStepView.class);
        bindPresenterWidget(SummaryStepPresenter.class, SummaryStepPresenter.MyView.class, 
            SummaryStepView.class);
        // Destroy and resize are separate places with their own proxies, not steps of the wizard.
        bindPresenter(DestroyStorageDomainPresenter.class, DestroyStorageDomainPresenter.MyView.class, 
            DestroyStorageDomainView.class, DestroyStorageDomainPresenter.MyProxy.class);
        bindPresenter(ResizeStorageDomainPresenter.class, ResizeStorageDomainPresenter.MyView.class, 
            ResizeStorageDomainView.class, ResizeStorageDomainPresenter.MyProxy.class);

        // Cloning wizard
        bindPresenter(CloningWizardPresenter.class, CloningWizardPresenter.MyProxy.class);
        // ClientGinjector hands this presenter out through an AsyncProvider, so its code can be
        // loaded on demand.
        bindPresenterWidget(AddStorageDomainPresenter.class, AddStorageDomainPresenter.MyView.class, 
            AddStorageDomainView.class);
        // Only the view interface is bound here, and StorageControllerDetailsStepPresenter itself
        // gets no binding from this module.
        bindSharedView(StorageControllerDetailsStepPresenter.MyView.class, StorageControllerDetailsStepView.class);
        bindPresenterWidget(CloneDestinationStepPresenter.class, CloneDestinationStepPresenter.MyView.class, 
            CloneDestinationStepView.class);
        bindPresenterWidget(VMDetailsStepPresenter.class, VMDetailsStepPresenter.MyView.class, VMDetailsStepView.class);
        bindPresenterWidget(StorageDomainSelectionStepPresenter.class, StorageDomainSelectionStepPresenter.MyView.class, 
            StorageDomainSelectionStepView.class);
                
        // Advanced and extra functionality
        bindPresenter(DeduplicationPresenter.class, DeduplicationPresenter.MyView.class,
            DeduplicationView.class, DeduplicationPresenter.MyProxy.class);
        // Deduplication and export updates are also place-based presenters, each with its own
        // proxy.
        bindPresenter(UpdateExportsPresenter.class, UpdateExportsPresenter.MyView.class, 
            UpdateExportsView.class, UpdateExportsPresenter.MyProxy.class);

        // Loading warnings and errors
        requestStaticInjection(WarningCallback.class);
        // The callback classes get their static fields injected at injector creation, like the
        // classes at the top of this method.
        requestStaticInjection(ErrorCallback.class);
    }

    /**
     * There is no scope annotation, so each injection builds a new ViewValidator from the event
     * bus and resources.
     */
    @Provides
    public ViewValidator getViewValidator(EventBus eventBus, CommonMobiusResources resources) {
        return new ViewValidator(eventBus, resources);
    }

    /**
     * Each injection builds a fresh Validator from GWT validation's default factory.
     */
    @Provides
    public Validator getValidator() {
        return Validation.buildDefaultValidatorFactory().getValidator();
    }

    /**
     * Singleton scope means the origin and credentials are read once, at the first injection, and
     * later injections reuse that object.
     */
    @Provides
    @Singleton
    public RHEVServerInfo getServerInfo(NativeJSUtil nativeUtil) {
        String url = nativeUtil.getOrigin();
        // A missing origin becomes an empty string, so the server info never holds a null URL.
        if (url == null) {
            url = "";
        }
        String sessionId = nativeUtil.getRestSession();
        // When a REST session id exists, it is used on its own and the username and password are
        // never read.
        if (sessionId != null) {
            return new RHEVServerInfo(url, sessionId);
        }
        // Without a session, the username and password are passed on as NativeJSUtil returns them,
        // including null.
        String username = nativeUtil.getRestUserName();
        String password = nativeUtil.getRestPassword();
        return new RHEVServerInfo(url, username, password);
    }
}
