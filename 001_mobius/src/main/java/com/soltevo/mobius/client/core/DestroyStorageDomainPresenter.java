/*
 * Drives the confirmation flow for destroying one storage domain, identified by the storage
 * context and name read from NativeJSUtil when the presenter is built. On bind it sets up the view
 * and a yes/no warning popup, makes itself the click handler for all four buttons, and dispatches
 * a load action that lists the domain's VMs. The OK button stays disabled until that load succeeds
 * with no reported problem. OK then opens the popup, and only the popup's Yes button dispatches
 * the destroy action. onClick tells the buttons apart by comparing the event source, and leaves
 * any other source to the parent's onClick.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.HasText;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.gwtplatform.mvp.client.annotations.NameToken;
import com.gwtplatform.mvp.client.annotations.ProxyStandard;
import com.gwtplatform.mvp.client.proxy.ProxyPlace;
import com.soltevo.mobius.client.dialog.DialogType;
import com.soltevo.mobius.client.dialog.YesNoDialogPresenter;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.utils.NativeJSUtil;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.action.DestroyStorageDomainAction;
import com.soltevo.mobius.shared.action.DestroyStorageDomainActionResult;
import com.soltevo.mobius.shared.action.LoadDestroyStorageDomainAction;
import com.soltevo.mobius.shared.action.LoadDestroyStorageDomainActionResult;
import com.soltevo.mobius.shared.data.StorageDomainVMDto;
import com.soltevo.mobius.shared.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DestroyStorageDomainPresenter extends OkCancelPresenter<Object,
		DestroyStorageDomainPresenter.MyView, DestroyStorageDomainPresenter.MyProxy>
		implements ClickHandler {

    @ProxyStandard
    @NameToken("destroyDomain")
    public interface MyProxy extends ProxyPlace<DestroyStorageDomainPresenter> {
    }

    public interface MyView extends OkCancelPresenter.MyView {
    	void setData(List<DestroyStorageDomainRow> table);
    	HasText getWarningLabel();
    }

    /**
     * One table row: a VM name and its power state. The fields are package-private, so
     * DestroyStorageDomainView, in the same package, reads them directly in its columns. Because
     * this is a non-static inner class, a row can only be built with a presenter instance, as the
     * load callback in onBind does.
     */
    public class DestroyStorageDomainRow {
    	String vmName;
    	String powerState;

    	public DestroyStorageDomainRow(String vmName, String powerState) {
    		this.vmName = vmName;
    		this.powerState = powerState;
    	}    	
    }

	private static String className = Utils.getSimpleName(DestroyStorageDomainPresenter.class.getName());
	private static Logger logger = Logger.getLogger(DestroyStorageDomainPresenter.class.getName());
	
	private final RHEVServerInfo serverInfo;
	protected YesNoDialogPresenter popupPresenter;
	private final String storageContext;
	private final String storageName;

	@Inject
	public DestroyStorageDomainPresenter(final EventBus eventBus,
			final MyView view, final MyProxy proxy, YesNoDialogPresenter popupPresenter,
			MobiusConstants constants, MobiusMessages messages, DispatchAsync dispatcher,
			RHEVServerInfo serverInfo, NativeJSUtil nativeUtil) {
		super(eventBus, view, proxy, constants, messages, dispatcher, nativeUtil);

		this.popupPresenter = popupPresenter;
		this.serverInfo = serverInfo;
		// Both storage values are read once here, so the load action, the destroy action and every
		// message refer to the domain known when the presenter was created.
		this.storageContext = nativeUtil.getStorageContext();
		this.storageName = nativeUtil.getStorageName();
	}

	@Override
	protected void onBind() {
		super.onBind();

		getView().setHelpText(messages.dsdWarningDescription(storageName));
		// OK stays disabled until the load callback confirms the VM list arrived without a
		// problem, so destroy cannot be requested before the affected VMs are listed.
		getView().getOkButton().setEnabled(false);
		
		popupPresenter.getView().setTitle(constants.destroyConfirmationTitle());
	    popupPresenter.getView().setHeight("200px");
	    popupPresenter.getView().setWidth("350px");
	    popupPresenter.getView().setDialogType(DialogType.WARNING);
	    popupPresenter.getView().setMessage(messages.dsdPopupConfirmation(storageName));
	    // The same handler, this presenter, serves both popup buttons and both view buttons, so
	    // onClick must decide what to do from the event source.
	    popupPresenter.getView().getYesButton().addClickHandler(this);
	    popupPresenter.getView().getNoButton().addClickHandler(this);

	    getView().getOkButton().addClickHandler(this);
		getView().getCancelButton().addClickHandler(this);

		LoadDestroyStorageDomainAction action = new LoadDestroyStorageDomainAction(serverInfo, storageContext);
		dispatcher.execute(action, new ErrorCallback<LoadDestroyStorageDomainActionResult>(getEventBus()) {
			// When the load throws, only an error dialog is shown and the OK button stays
			// disabled.
			public void doOnFailure(Throwable caught) {
				showMessage(messages.destroyDomainLoadErrorTitle(),
						messages.destroyDomainLoadErrorMessage(caught.getMessage()),
						"400px", "200px");
			}
			
			public void onSuccess(LoadDestroyStorageDomainActionResult result) {
				List<StorageDomainVMDto> vms = result.getVms();
				String problemLoading = result.getProblemLoading();
				List<DestroyStorageDomainRow> data = new ArrayList<DestroyStorageDomainRow>();

				for (StorageDomainVMDto vm : vms) {
					DestroyStorageDomainRow row = new DestroyStorageDomainRow(vm.getName(), vm.getState());
					data.add(row);					
				}
				// Rows are shown even when problemLoading is set, so the VMs that were found still
				// appear. A null problemLoading is the only case that enables OK.
				getView().setData(data);

				if (problemLoading == null) {
					getView().getOkButton().setEnabled(true);
				}
				else {
					showMessage(messages.destroyDomainLoadErrorTitle(),
							messages.destroyDomainLoadErrorMessage(problemLoading),
							"400px", "200px");
				}
			}
		});
	}

	public void onClick(ClickEvent event) {
		// Yes in the confirmation popup shows progress and dispatches the destroy action. Both
		// outcomes stop the progress and hide the popup before either closing the window or
		// showing the error.
		if (event.getSource().equals(popupPresenter.getView().getYesButton())) {
			startProgress(messages.destroyDomainProgress());
			DestroyStorageDomainAction action = new DestroyStorageDomainAction(serverInfo, storageContext);			
			dispatcher.execute(action, new WarningCallback<DestroyStorageDomainActionResult>(getEventBus()) {
				@Override
				public void onSuccess(DestroyStorageDomainActionResult result) {
					stopProgress();
					popupPresenter.getView().hide();
					closeWindow();
			  }
	
			  @Override
			  public void doOnFailure(Throwable caught) {
				  stopProgress();
				  popupPresenter.getView().hide();
				  // On failure the window still closes, through showMessageAndClose, after the
				  // error text is shown. The exception is also logged, prefixed with the class's
				  // simple name.
				  showMessageAndClose(messages.destroyDomainErrorTitle(),
							messages.destroyDomainErrorMessage(caught.getMessage()),
							"400px", "200px");
				  logger.log(Level.SEVERE, className + " DestroyStorageDomainAction.execute", caught);
			  }
			});
		} else if (event.getSource().equals(popupPresenter.getView().getNoButton())) {
			popupPresenter.getView().hide();			
		} else if (event.getSource().equals(getView().getOkButton())) {
			// OK never destroys directly; it only reveals the confirmation popup that onBind
			// configured.
			addToPopupSlot(popupPresenter);
		} else if (event.getSource().equals(getView().getCancelButton())) {
			closeWindow();
		} else {
			// Any other source is left to OkCancelPresenter's own click handling.
			super.onClick(event);
		}
	}

	@Override
	public MyView getView() {
		return super.getView();	      
	}

	public YesNoDialogPresenter getPopupPresenter() {
		return popupPresenter;
	}

}
