/*
 * Presenter for the user preferences dialog: it loads the stored preferences when shown and copies
 * them into the view's fields. On OK it gathers the fields back into a new UserPreferences,
 * validates it and dispatches a save. The preferences field is shared state. It is set from the
 * load result, or to a fresh default when loading fails, and read to fill the form. OK and
 * gatherData consult it for the cloning timeout. After a save, the server's copy replaces it.
 * Reset only restores the view's own defaults, and Cancel hides the dialog without saving.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.soltevo.mobius.client.dialog.OkCancelDialogPresenter;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.UserPreferences;
import com.soltevo.mobius.shared.action.LoadUserPreferencesAction;
import com.soltevo.mobius.shared.action.LoadUserPreferencesActionResult;
import com.soltevo.mobius.shared.action.SaveUserPreferencesAction;
import com.soltevo.mobius.shared.action.SaveUserPreferencesActionResult;
import com.soltevo.mobius.shared.util.Utils;
import com.soltevo.mobius.shared.validation.ClientGroup;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.validation.ConstraintViolation;
import javax.validation.groups.Default;

/**
 * Presenter class for the user preferences view.
 */
public class UserPreferencesPresenter extends OkCancelDialogPresenter<UserPreferencesPresenter.MyView, UserPreferences> {
    /**
     * Null until the load callback runs; onOk does nothing while it is null.
     */
    private UserPreferences preferences;
    /**
     * Sends both the load and the save action.
     */
    @Inject private final DispatchAsync dispatcher;
    private final MobiusConstants constants;
    /**
     * Passed to both actions so they target the same server.
     */
    private final RHEVServerInfo serverInfo;
    /**
     * Prefix for the SEVERE log lines written when an action fails.
     */
    private static final String className = Utils.getSimpleName(UserPreferencesPresenter.class.getName());
    private static final Logger logger = Logger.getLogger(UserPreferencesPresenter.class.getName());

    public static interface MyView extends OkCancelDialogPresenter.MyView
    {
        /**
         * Triggers reset(), which changes only the fields and not the held preferences.
         */
        HasClickHandlers getResetButton();
        HasValue<Boolean> getDefaultVolumeDedupe();
        HasValue<Boolean> getMountUsingHostname();
        HasValue<String> getNFSRestrictedExportNetworks();
        HasValue<String> getNFSMountNetworks();
        HasValue<String> getNFSRestrictedMountNetworks();
        HasValue<Boolean> getNoATimeUpdate();
        HasValue<Boolean> getNoSnap();
        HasValue<Boolean> getOnlyOffline();
        HasValue<Integer> getVolumeSnapReserve();

        void reset();
    }

    @Inject
    public UserPreferencesPresenter(EventBus eventBus, MyView view, DispatchAsync dispatcher, MobiusConstants constants, RHEVServerInfo serverInfo)
    {
        super(eventBus, view);
        this.constants = constants;
        this.dispatcher = dispatcher;
        this.serverInfo = serverInfo;

    }

    /**
     * Narrows the superclass's view type to this presenter's MyView so the field accessors can be
     * called.
     */
    @Override
    public MyView getView()
    {
        return (MyView) super.getView();
    }

    /**
     * Initialize data.
     */
    @Override
    public void onReveal() {
        super.onReveal();

        LoadUserPreferencesAction lupAction = new LoadUserPreferencesAction(serverInfo);

        dispatcher.execute(lupAction, new ErrorCallback<LoadUserPreferencesActionResult>(getEventBus()) {

            @Override
            public void doOnFailure(Throwable caught) {
                logger.log(Level.SEVERE, className + " LoadUserPreferencesAction.execute", caught);
                // A failed load falls back to default preferences, so the form still fills and OK
                // can still save defaults plus the user's edits.
                setPreferences(new UserPreferences());
                logger.finest("Is prefs null? " + (preferences == null? "YES" : "NO"));
                initializeFields();

            }

            @Override
            public void onSuccess(LoadUserPreferencesActionResult result) {
                setPreferences(result.getPreferences());
                initializeFields();
            }

        });

    }

    /**
     * Needs preferences to be non-null; it is only called from the load callbacks, right after
     * setPreferences. The cloning timeout is held but has no field here.
     */
    private void initializeFields() {

             getView().getDefaultVolumeDedupe().setValue(preferences.isVolumeDedupeEnabled());
             getView().getMountUsingHostname().setValue(preferences.isMountUsingHostnameEnabled());
             getView().getNFSMountNetworks().setValue(preferences.getNfsMountNetworks());
             getView().getNFSRestrictedExportNetworks().setValue(preferences.getNfsRestrictedExportNetworks());
             getView().getNFSRestrictedMountNetworks().setValue(preferences.getNfsRestrictedMountNetworks());
             getView().getNoATimeUpdate().setValue(preferences.isNoATimeUpdate());
             getView().getNoSnap().setValue(preferences.isNoSnap());
             getView().getOnlyOffline().setValue(preferences.isOnlyOffline());
             getView().getVolumeSnapReserve().setValue(preferences.getVolumeSnapReserve());


    }

    /**
     * Add click handler to the different buttons.
     *
     * @see com.gwtplatform.mvp.client.Presenter#onBind()
     */
    @Override
    public void onBind()
    {
        super.onBind();
        // OK goes through onOk, which validates before anything is sent.
        registerHandler(getView().getOkButton().addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event)
            {
                onOk(event);
            }
        }));

        registerHandler(getView().getCancelButton().addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event)
            {
                // Cancel only hides the dialog; the held preferences and the fields keep their
                // current values.
                getView().hide();
            }
        }));

        registerHandler(getView().getResetButton().addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event)
            {
                onReset(event);
            }
        }));


    }

    public DispatchAsync getDispatcher() {
        return dispatcher;
    }

    protected UserPreferences getPreferences() {
        return preferences;
    }

    public void setPreferences(UserPreferences prefs) {
        preferences = prefs;
    }

    protected void onOk(ClickEvent event)
    {
            // Nothing is saved before the load has ended, as the saved preferences would carry a
            // default cloning timeout over the stored one.
            if (getPreferences() == null) {
                return;
            }
            // The form is read into a new object, so the held preferences stay unchanged until a
            // save succeeds.
            UserPreferences prefs = gatherData();
            // Checks both the Default and the ClientGroup constraint groups. Any violation stops
            // the save and goes to the view instead.
            Set<ConstraintViolation<UserPreferences>> violations = getValidator().validate(prefs, new Class[] {Default.class, ClientGroup.class});
            if (violations.isEmpty()) {
                getView().startProgress(constants.upSavingPreferences());
                logger.finest("Saving Preferences!");
                SaveUserPreferencesAction action = new SaveUserPreferencesAction(prefs, serverInfo);

                // A WarningCallback marks a disconnect during the save as a warning.
                dispatcher.execute(action, new WarningCallback<SaveUserPreferencesActionResult>(getEventBus()) {

                    @Override
                    public void doOnFailure(Throwable caught) {
                        // A failed save is logged and the dialog closes, with the previous
                        // preferences still held.
                        logger.log(Level.SEVERE, className + " SaveUserPreferencesAction.execute", caught);
                        getView().stopProgress();
                        getView().hide();
                    }

                    @Override
                    public void onSuccess(SaveUserPreferencesActionResult result) {
                        getView().stopProgress();
                        getView().hide();
                        // The server's returned copy replaces the held one, so a later OK carries
                        // its cloning timeout.
                        setPreferences(result.getUserPreferences());
                    }

                });
            }
            else {
                getView().handleViolations(violations);
            }
        }

    /**
     * Only the view's fields are reset; nothing is sent until OK is pressed.
     */
    protected void onReset(ClickEvent event)
    {
        getView().reset();
    }

    /**
     * Populate the User Preferences object with the values from the form fields.
     *
     * @see com.soltevo.mobius.client.dialog.OkCancelDialogPresenter#gatherData()
     */
    @Override
    protected UserPreferences gatherData()
    {
        // The Boolean values are unboxed into primitives, so each checkbox must report a non-null
        // value.
        boolean volumeDedupeEnabled = getView().getDefaultVolumeDedupe().getValue();
        boolean mountUsingHostnameEnabled = getView().getMountUsingHostname().getValue();
        String nfsRestrictedExportNetworks = getView().getNFSRestrictedExportNetworks().getValue();
        String nfsMountNetworks = getView().getNFSMountNetworks().getValue();
        String nfsRestrictedMountNetworks = getView().getNFSRestrictedMountNetworks().getValue();
        boolean noATimeUpdate = getView().getNoATimeUpdate().getValue();
        boolean noSnap = getView().getNoSnap().getValue();
        boolean onlyOffline = getView().getOnlyOffline().getValue();
        // An empty or unparsable integer box gives null, which is mapped to -1; for example, a
        // blank box yields volSnapReserve -1. Validation then judges that value.
        int volSnapReserve = (getView().getVolumeSnapReserve().getValue() == null ? -1 : getView().getVolumeSnapReserve().getValue());
        // Not editable in this dialog. It is carried over from the loaded preferences, or from a
        // default UserPreferences for validation while loading has not finished yet.
        UserPreferences held = getPreferences();
        // For example, with held preferences whose timeout is 30, the new object also gets 30;
        // with none held, it gets the default object's timeout.
        int cloningTimeout = (held == null ? new UserPreferences() : held).getCloningTimeout();
        return new UserPreferences(volumeDedupeEnabled, mountUsingHostnameEnabled, nfsRestrictedExportNetworks, nfsMountNetworks,
                nfsRestrictedMountNetworks, noATimeUpdate, noSnap, onlyOffline, volSnapReserve, cloningTimeout);
    }

}
