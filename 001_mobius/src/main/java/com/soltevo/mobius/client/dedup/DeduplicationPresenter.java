/*
 * Drives a dialog that loads a storage volume's deduplication settings and lets the user request
 * one change to them. When the dialog is revealed it sends a LoadDedupAction, records the loaded
 * enabled and started state, and fills the view. As checkboxes change, onValueChange enables or
 * disables the dependent checkboxes. OK turns the checkbox values into one DedupAction and sends
 * it with the stored controller id and volume name, while Cancel just closes the window.
 */
package com.soltevo.mobius.client.dedup;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasValue;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.gwtplatform.mvp.client.annotations.NameToken;
import com.gwtplatform.mvp.client.annotations.ProxyStandard;
import com.gwtplatform.mvp.client.proxy.ProxyPlace;
import com.soltevo.mobius.client.core.ErrorCallback;
import com.soltevo.mobius.client.core.OkCancelPresenter;
import com.soltevo.mobius.client.core.WarningCallback;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.utils.NativeJSUtil;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.action.LoadDedupAction;
import com.soltevo.mobius.shared.action.LoadDedupActionResult;
import com.soltevo.mobius.shared.action.ModifyDedupAction;
import com.soltevo.mobius.shared.action.ModifyDedupActionResult;
import com.soltevo.mobius.shared.data.DedupAction;
import com.soltevo.mobius.shared.data.DeduplicationDto;
import com.soltevo.mobius.shared.data.DeduplicationStatus;
import com.soltevo.mobius.shared.util.Utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DeduplicationPresenter extends 
	OkCancelPresenter<Object, DeduplicationPresenter.MyView, DeduplicationPresenter.MyProxy> 
	implements ValueChangeHandler<Boolean>, ClickHandler {
	/**
	 * Prefixed to the message logged when a modify request fails.
	 */
	private static String className = Utils.getSimpleName(DeduplicationPresenter.class.getName());
	private static Logger logger = Logger.getLogger(DeduplicationPresenter.class.getName());
	
	/**
	 * The state at load time; getDedupAction and onValueChange read each checkbox as a request to
	 * flip this state, not as an absolute setting.
	 */
	private boolean initDedupEnabled;
	private boolean initDedupStarted;
	/**
	 * Copied from the loaded configuration and sent back unchanged in the ModifyDedupAction.
	 */
	private String controllerId;
	private String volumeName;
	private final RHEVServerInfo serverInfo;
	
	@ProxyStandard
    @NameToken("configureDeduplication")
	public interface MyProxy extends ProxyPlace<DeduplicationPresenter> {
	}
	
	/**
	 * DeduplicationView Interface
	 *
	 */
	public interface MyView extends OkCancelPresenter.MyView {
		HasValue<Boolean> getDedupState();
		
		void setStartingDedupState(boolean enabled);
		
		HasValue<Boolean> getToggleDedup();
		
		void setStartingToggle(boolean started);
		
		HasEnabled getToggleDedupEnabled();
		
		HasValue<Boolean> getScan();
		
		HasEnabled getScanEnabled();
		
		void setStorageDomainName(String sdName);
		
		void setVolumeName(String volumeName);
		
		void setDeduplicationState(String state);
		
		void setDeduplicationStatus(String status);
		
		void setSpaceSaved(long saved);
		
		void setPercentSaved(String percentSaved);
		
		void setLastDeduplicationStart(String start);
		
		void setLastDeduplicationEnd(String end);
	}
	
	@Inject
	public DeduplicationPresenter(final EventBus eventBus, final MyView view,
		final MyProxy proxy, MobiusConstants constants,
		MobiusMessages messages, DispatchAsync dispatcher, 
		NativeJSUtil curObj, RHEVServerInfo serverConfig) {
		super(eventBus, view, proxy, constants, messages, dispatcher, curObj);
		this.serverInfo = serverConfig;
	}
	
	@Override
	public void onBind() {
		super.onBind();
		// All three checkboxes share onValueChange, which tells them apart by event source.
		registerHandler(getView().getDedupState().addValueChangeHandler(this));
		registerHandler(getView().getToggleDedup().addValueChangeHandler(this));
		registerHandler(getView().getScan().addValueChangeHandler(this));
		
		// OK and Cancel both go to onClick, which compares the source against each button.
		registerHandler(getView().getOkButton().addClickHandler(this));
		registerHandler(getView().getCancelButton().addClickHandler(this));
	}
	
	@Override
	public void onReveal() {
		super.onReveal();
		// The progress indicator stays up until one of the callbacks below calls stopProgress.
		startProgress(messages.loadDeduplicationInformation(), "300px", "200px", false);
		String storageContext = nativeUtil.getStorageContext();
		
		dispatcher.execute(new LoadDedupAction(storageContext, serverInfo), 
			new ErrorCallback<LoadDedupActionResult>(getEventBus()) {

				@Override
				public void doOnFailure(Throwable caught) {
					// A load failure shows the error and closes the dialog, since there is nothing
					// to edit.
					stopProgress();
					showMessageAndClose(messages.deduplicationLoadErrorTitle(), 
						messages.deduplicationLoadErrorMessage(caught.getMessage()), 
						"300px", 
						"300px");
				}

				@Override
				public void onSuccess(LoadDedupActionResult result) {
					stopProgress();
					DeduplicationDto dedupDto = result.getConfiguration();
					
					initDedupEnabled = dedupDto.isDedupEnabled();
					// Any status other than IDLE counts as started, which decides the wording of
					// the toggle caption and whether scanning is allowed.
					initDedupStarted = (dedupDto.getDedupStatus() != DeduplicationStatus.IDLE);
					controllerId = dedupDto.getControllerId();
					volumeName = dedupDto.getVolumeName();
					
					getView().setStorageDomainName(truncateVolName(dedupDto.getStorageDomainName()));
					getView().setVolumeName(truncateVolName(dedupDto.getVolumeName()));
					getView().setDeduplicationState(getStateText(dedupDto.isDedupEnabled()));
					getView().setDeduplicationStatus(dedupDto.getDedupStatus().toString());
					getView().setSpaceSaved(dedupDto.getSpaceSaved());
					// The percentage is shown as given with a suffix, e.g. 35 becomes "35%".
					getView().setPercentSaved(String.valueOf(dedupDto.getPercentSaved()) + "%"); //$NON-NLS-1$ 
					String start = dedupDto.getLastStart();
					// A start or end time that Utils.isEmpty reports as empty is replaced by the
					// localized not-available text.
					if (Utils.isEmpty(start)) {
						start = constants.dsdNA();
					}
					getView().setLastDeduplicationStart(start);
					String end = dedupDto.getLastEnd();
					if (Utils.isEmpty(end)) {
						end = constants.dsdNA();
					}
					getView().setLastDeduplicationEnd(end);
					// The captions name the opposite action, e.g. "disable" when deduplication is
					// already enabled.
					getView().setStartingDedupState(initDedupEnabled);
					getView().setStartingToggle(initDedupStarted);
					// Start/stop is usable only if deduplication was enabled at load, and scan
					// only if it was already running.
					getView().getToggleDedupEnabled().setEnabled(initDedupEnabled);
					getView().getScanEnabled().setEnabled(initDedupStarted);
				}
		});
	}
	
	private String getStateText(boolean stateEnabled) {
		if (stateEnabled) {
			return constants.dsdEnabled();
		} else {
			return constants.dsdDisabled();
		}
	}
	
	/**
	 * Checks are applied in order and later ones overwrite earlier ones, so SCAN beats START/STOP,
	 * which beats ENABLE/DISABLE. A checked box that is disabled is ignored, and null is returned
	 * when nothing applies. Example: dedup is disabled and idle, and the user checks the state box
	 * and then the toggle box; onValueChange enables both toggle and scan, and the method returns
	 * START.
	 */
	private DedupAction getDedupAction() {
		DedupAction returnValue = null;
		boolean boolDedupState = getView().getDedupState().getValue();
		boolean boolToggleDedup = getView().getToggleDedup().getValue();
		boolean boolToggleEnabled = getView().getToggleDedupEnabled().isEnabled();
		boolean boolScan = getView().getScan().getValue();
		boolean boolScanEnabled = getView().getScanEnabled().isEnabled();
		
		if (boolDedupState) {
			if (initDedupEnabled) {
				returnValue = DedupAction.DISABLE;
			} else {
				returnValue = DedupAction.ENABLE;
			}
		}
		if (boolToggleDedup && boolToggleEnabled) {
			if (initDedupStarted) {
				returnValue = DedupAction.STOP;
			} else {
				returnValue = DedupAction.START;
			}
		}
		if (boolScan && boolScanEnabled) {
			returnValue = DedupAction.SCAN;
		}
		return returnValue;
	}

	@Override
	protected DispatchAsync getDispatcher() {
		return dispatcher;
	}

	protected NativeJSUtil getNativeUtil() {
		return nativeUtil;
	}

	@Override
	public void onValueChange(ValueChangeEvent<Boolean> event) {
		if (getView().getDedupState().equals(event.getSource())) {
			// True when the change leaves deduplication enabled. For example, if it was enabled at
			// load, checking the box means "disable", so this is false and start/stop is blocked.
			boolean enabled = (initDedupEnabled ? !event.getValue() : event.getValue());
			getView().getToggleDedupEnabled().setEnabled(enabled);
			// Scan needs deduplication to stay enabled and to be either already running and not
			// being stopped, or being started now.
			boolean toggled = getView().getToggleDedup().getValue();
			getView().getScanEnabled().setEnabled(enabled && (initDedupStarted ? !toggled : toggled));
		} else if (getView().getToggleDedup().equals(event.getSource())) {
			if (initDedupStarted) {
				// Can only scan once a deduplication has been started
				getView().getScanEnabled().setEnabled(!event.getValue());
			} else {
				// can only scan when deduplication is being started
				getView().getScanEnabled().setEnabled(event.getValue());
			}
		}
	}

	@Override
	public void onClick(ClickEvent event) {
		if (event.getSource().equals(getView().getOkButton())) {
			startProgress(messages.deduplicationProgress(),
				"300px", 
				"200px");
			// Only one action is sent per submit, chosen by getDedupAction.
			ModifyDedupAction action = new ModifyDedupAction(getDedupAction(), controllerId, volumeName, serverInfo);
			dispatcher.execute(action, new WarningCallback<ModifyDedupActionResult>(getEventBus()) {
				@Override
				public void onSuccess(ModifyDedupActionResult result) {
					stopProgress();
					// On success the window closes without further messages.
					closeWindow();
				}

				@Override
				public void doOnFailure(Throwable caught) {
					stopProgress();
					showMessageAndClose(messages.deduplicationErrorTitle(), 
						messages.deduplicationErrorMessage(caught.getMessage()), 
						"300px", 
						"300px");
					// The full exception is logged as well as shown to the user.
					logger.log(Level.SEVERE, className + " DeduplicationPresenter.execute", caught);
				}
			});
		} else if (event.getSource().equals(getView().getCancelButton())) {
			closeWindow();
		} else {
			// Clicks from any other source are passed to the superclass handler.
			super.onClick(event);
		}
	}
	
	/**
	 * Names longer than 20 characters are cut to their first 20 plus "...", so a 25-character name
	 * becomes 23 characters; names of 20 or fewer are unchanged. volName must be non-null because
	 * length() is called on it.
	 */
	private String truncateVolName(String volName) {
		String returnValue;
		if (volName.length() > 20) {
			returnValue = volName.substring(0, 20) + "...";
		} else {
			returnValue = volName;
		}
		
		return returnValue;
	}

}
