/*
 * Configures the server's Guice injector for the GWT-Platform dispatch layer. Each shared action
 * class is mapped to the handler that serves it, and classes that read injected values through
 * static members are registered for static injection. It also binds the localized message bundle,
 * makes the controller manager an eager singleton, and supplies provider methods for the
 * validator, the persisted controller and preference stores, the offtap ControllerManager and the
 * RHEV connection manager. The two file-backed providers place their files under VSC_DIR when that
 * directory exists; otherwise they use the bare file name, which resolves against the process
 * working directory.
 */
package com.soltevo.mobius.server.guice;

import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.gwtplatform.dispatch.server.guice.HandlerModule;
import com.soltevo.mobius.rest.controller.StorageDomainController;
import com.soltevo.mobius.server.AddControllerActionHandler;
import com.soltevo.mobius.server.AnalyzeExportsActionHandler;
import com.soltevo.mobius.server.BaseRHEVActionHandler;
import com.soltevo.mobius.server.CloneVMActionActionHandler;
import com.soltevo.mobius.server.ConfirmCredentialsActionHandler;
import com.soltevo.mobius.server.ControllerManagerInstance;
import com.soltevo.mobius.server.CreateStorageDomainActionHandler;
import com.soltevo.mobius.server.DeleteControllerActionHandler;
import com.soltevo.mobius.server.DestroyStorageDomainActionHandler;
import com.soltevo.mobius.server.EditControllerActionHandler;
import com.soltevo.mobius.server.ExportLogsActionHandler;
import com.soltevo.mobius.server.GetVersionInfoActionHandler;
import com.soltevo.mobius.server.LoadControllersActionHandler;
import com.soltevo.mobius.server.LoadDataCentersActionHandler;
import com.soltevo.mobius.server.LoadDedupActionHandler;
import com.soltevo.mobius.server.LoadDestroyStorageDomainActionHandler;
import com.soltevo.mobius.server.LoadResizeStorageDomainActionHandler;
import com.soltevo.mobius.server.LoadStorageDomainNamesActionHandler;
import com.soltevo.mobius.server.LoadStorageDomainsActionHandler;
import com.soltevo.mobius.server.LoadUserPreferencesActionHandler;
import com.soltevo.mobius.server.LoadVMDetailsActionHandler;
import com.soltevo.mobius.server.ModifyDedupActionHandler;
import com.soltevo.mobius.server.RefreshControllerActionHandler;
import com.soltevo.mobius.server.ResizeStorageDomainActionHandler;
import com.soltevo.mobius.server.RestSessionHeartbeatActionHandler;
import com.soltevo.mobius.server.SaveUserPreferencesActionHandler;
import com.soltevo.mobius.server.UpdateExportsActionHandler;
import com.soltevo.mobius.server.UpdateResourcesActionHandler;
import com.soltevo.mobius.server.ValidateCloneNameActionHandler;
import com.soltevo.mobius.server.cloning.VmCloner;
import com.soltevo.mobius.server.domain.StorageDomainUtil;
import com.soltevo.mobius.server.i18n.Messages;
import com.soltevo.mobius.server.i18n.Mobius;
import com.soltevo.mobius.server.persistence.ControllerConfigurationDAO;
import com.soltevo.mobius.server.persistence.ControllerConfigurationDAOSerializedFile;
import com.soltevo.mobius.server.persistence.StorageConfiguration;
import com.soltevo.mobius.server.persistence.StorageConfigurationImpl;
import com.soltevo.mobius.server.persistence.UserPreferencesDAO;
import com.soltevo.mobius.server.persistence.UserPreferencesDAOProperties;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.server.validation.MobiusMessageInterpolator;
import com.soltevo.mobius.shared.action.AddControllerAction;
import com.soltevo.mobius.shared.action.AnalyzeExportsAction;
import com.soltevo.mobius.shared.action.CloneVMAction;
import com.soltevo.mobius.shared.action.ConfirmCredentialsAction;
import com.soltevo.mobius.shared.action.CreateStorageDomainAction;
import com.soltevo.mobius.shared.action.DeleteControllerAction;
import com.soltevo.mobius.shared.action.DestroyStorageDomainAction;
import com.soltevo.mobius.shared.action.EditControllerAction;
import com.soltevo.mobius.shared.action.ExportLogsAction;
import com.soltevo.mobius.shared.action.GetVersionInfoAction;
import com.soltevo.mobius.shared.action.LoadControllersAction;
import com.soltevo.mobius.shared.action.LoadDataCentersAction;
import com.soltevo.mobius.shared.action.LoadDedupAction;
import com.soltevo.mobius.shared.action.LoadDestroyStorageDomainAction;
import com.soltevo.mobius.shared.action.LoadResizeStorageDomainAction;
import com.soltevo.mobius.shared.action.LoadStorageDomainNames;
import com.soltevo.mobius.shared.action.LoadStorageDomainsAction;
import com.soltevo.mobius.shared.action.LoadUserPreferencesAction;
import com.soltevo.mobius.shared.action.LoadVMDetailsAction;
import com.soltevo.mobius.shared.action.ModifyDedupAction;
import com.soltevo.mobius.shared.action.RefreshControllerAction;
import com.soltevo.mobius.shared.action.ResizeStorageDomainAction;
import com.soltevo.mobius.shared.action.RestSessionHeartbeat;
import com.soltevo.mobius.shared.action.SaveUserPreferencesAction;
import com.soltevo.mobius.shared.action.UpdateExportsAction;
import com.soltevo.mobius.shared.action.UpdateResourcesAction;
import com.soltevo.mobius.shared.action.ValidateCloneNameAction;
import com.soltevo.offtap.ControllerManager;
import com.soltevo.offtap.OfftapFactory;
import com.soltevo.offtap.OfftapPreferences;

import java.io.File;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javax.validation.Validation;
import javax.validation.Validator;

/**
 * This module binds all action->handler classes.
 *
 */
public class ServerModule extends HandlerModule {
	/**
	 * Built from File.separator, so it reads /usr/local/vsc/ on Unix-like systems. The trailing
	 * separator lets a bare file name be appended directly, as the providers below do.
	 */
	public static final String VSC_DIR = File.separator+"usr"+File.separator+"local"+File.separator+"vsc"+File.separator;
	private static final String CONTROLLER_SERIALIZATION_FILE = "controllers.dat";
	private static final String PERSISTOR_FILE = "info.x";
	/**
	 * Base name of a properties bundle. getBundle resolves the variant for the JVM default locale
	 * and throws MissingResourceException if no variant exists at all.
	 */
	public static final String MESSAGES_BUNDLE = "com.soltevo.mobius.server.i18n.Messages";

	/**
	 * Guice gathers every binding declared here before it builds the injector, so the order of
	 * these calls does not change the result. Static injections are carried out while the injector
	 * is being created.
	 */
	@Override
	protected void configureHandlers() {
		// application initialization
		requestStaticInjection(BaseRHEVActionHandler.class);

		// controller admin
		// AddController 
		bindHandler(AddControllerAction.class, AddControllerActionHandler.class);
		// Loading the bundle here means a missing bundle stops injector creation instead of
		// failing at the first message lookup. The @Mobius annotation keeps this binding apart
		// from any unannotated ResourceBundle.
		ResourceBundle messages = PropertyResourceBundle.getBundle(MESSAGES_BUNDLE);
		bind(ResourceBundle.class).annotatedWith(Mobius.class).toInstance(messages);
		// These classes receive their static @Inject members when the injector is created. Their
		// static methods must not rely on those members before that point.
		requestStaticInjection(Messages.class);
		requestStaticInjection(MobiusMessageInterpolator.class);
		requestStaticInjection(RHEVConnectionManager.class);
		// EditController
		bindHandler(EditControllerAction.class, EditControllerActionHandler.class);
		//DeleteController
		bindHandler(DeleteControllerAction.class, DeleteControllerActionHandler.class);
		// UpdateResources
		bindHandler(UpdateResourcesAction.class, UpdateResourcesActionHandler.class);
		// ConfirmCredentials
		bindHandler(ConfirmCredentialsAction.class, ConfirmCredentialsActionHandler.class);
		// LoadControllers
		bindHandler(LoadControllersAction.class, LoadControllersActionHandler.class);

		// singleton initializers
		bind(ControllerManagerInstance.class).asEagerSingleton();
		// No scope is given here, so each injection point gets a new StorageConfigurationImpl
		// unless that class declares a scope itself.
		bind(StorageConfiguration.class).to(StorageConfigurationImpl.class);

		// User preferences
		bindHandler(SaveUserPreferencesAction.class, SaveUserPreferencesActionHandler.class);
		bindHandler(LoadUserPreferencesAction.class, LoadUserPreferencesActionHandler.class);
		bindHandler(RefreshControllerAction.class, RefreshControllerActionHandler.class);

		// Storage Domain Creation
		bindHandler(CreateStorageDomainAction.class, CreateStorageDomainActionHandler.class);

		// VM Cloning
		bindHandler(CloneVMAction.class, CloneVMActionActionHandler.class);
		bindHandler(LoadDataCentersAction.class, LoadDataCentersActionHandler.class);
		bindHandler(LoadStorageDomainsAction.class, LoadStorageDomainsActionHandler.class);

		// Storage Domain Resizing
		bindHandler(LoadResizeStorageDomainAction.class, LoadResizeStorageDomainActionHandler.class);
		bindHandler(ResizeStorageDomainAction.class, ResizeStorageDomainActionHandler.class);

		// Storage Domain Remove
		bindHandler(LoadDestroyStorageDomainAction.class, LoadDestroyStorageDomainActionHandler.class);
		bindHandler(DestroyStorageDomainAction.class, DestroyStorageDomainActionHandler.class);

		// Like the registrations above, this fills the static @Inject members of these three
		// classes at injector creation, so code that calls their static methods does not need an
		// instance of them.
		requestStaticInjection(VmCloner.class);
		requestStaticInjection(StorageDomainController.class);
		requestStaticInjection(StorageDomainUtil.class);

		// VM Details
		bindHandler(LoadVMDetailsAction.class, LoadVMDetailsActionHandler.class);

		// Log Exporting
		bindHandler(ExportLogsAction.class, ExportLogsActionHandler.class);

		bindHandler(RestSessionHeartbeat.class, RestSessionHeartbeatActionHandler.class);
	    bindHandler(LoadStorageDomainNames.class, LoadStorageDomainNamesActionHandler.class);
	    bindHandler(ValidateCloneNameAction.class, ValidateCloneNameActionHandler.class);
	    bindHandler(LoadDedupAction.class, LoadDedupActionHandler.class);
	    bindHandler(ModifyDedupAction.class, ModifyDedupActionHandler.class);
	    bindHandler(AnalyzeExportsAction.class, AnalyzeExportsActionHandler.class);
	    bindHandler(UpdateExportsAction.class, UpdateExportsActionHandler.class);

		bindHandler(GetVersionInfoAction.class, GetVersionInfoActionHandler.class);
	}

	/**
	 * No scope is given, so each injection builds a fresh ValidatorFactory and Validator.
	 * buildDefaultValidatorFactory throws ValidationException if no Bean Validation provider is on
	 * the classpath.
	 */
	@Provides
	protected Validator getValidator() {
		return Validation.buildDefaultValidatorFactory().getValidator();
	}

	@Provides
	@Singleton
	protected ControllerConfigurationDAO getControllerConfigs() {
		// Example: when /usr/local/vsc/ exists, csFile becomes /usr/local/vsc/controllers.dat;
		// otherwise it stays controllers.dat, relative to the working directory.
		String csFile = CONTROLLER_SERIALIZATION_FILE;
		if (new File(VSC_DIR).exists()) {
			csFile = VSC_DIR+csFile;
		}
		ControllerConfigurationDAO controllerDAO = new ControllerConfigurationDAOSerializedFile(csFile);
		// initialize runs before the DAO is returned, so no consumer receives a store that has not
		// been set up.
		controllerDAO.initialize();
		return controllerDAO;
	}

	@Provides
	@Singleton
	protected UserPreferencesDAO getUserPreferences() {
		// Also a singleton, so every consumer shares the one initialized preferences store.
		UserPreferencesDAO prefsDAO = new UserPreferencesDAOProperties();
		prefsDAO.initialize();
		return prefsDAO;
	}

	/**
	 * This provider is unscoped, so every injection of ControllerManager runs it again and builds
	 * a new OfftapFactory with its own preferences. All of these share the same persistor file
	 * path.
	 */
	@Provides
	protected ControllerManager getControllerManager() {
		// Uses the same placement rule as the controller file: /usr/local/vsc/info.x when the
		// directory exists, otherwise info.x in the working directory.
		String persistorFile = PERSISTOR_FILE;
		if (new File(VSC_DIR).exists()) {
			persistorFile = VSC_DIR+persistorFile;
		}
		Properties properties = new Properties();
		// Properties stores only strings, so the numeric timeout goes in as the text "0". The
		// offtap library reads these keys through OfftapPreferences.
		properties.setProperty("offtap.zapiTimeout", String.valueOf(0));
		properties.setProperty("offtap.wants.retry.on.recoverable.zapi.failure", "true");
		properties.setProperty("offtap.persistor.fileName", persistorFile);
		properties.setProperty("offtap.wants.volume.maximums", "true");
		return new OfftapFactory(new OfftapPreferences(properties)).getControllerManager();
	}

	@Provides
	protected RHEVConnectionManager getConnectionManager() {
		// Returns a new instance on each injection. Because the class is also registered for
		// static injection in configureHandlers, any state in its static fields is shared by all
		// of these instances.
		return new RHEVConnectionManager();
	}
}
