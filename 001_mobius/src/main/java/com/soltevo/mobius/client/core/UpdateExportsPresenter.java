/*
 * Lists the export changes the server proposes for each storage domain and, on OK, asks the server
 * to apply them. When the place "updateExports" is revealed, a progress dialog opens and an
 * analyze action is sent with the server info and the host parsed from the page origin. A
 * successful result fills the list data provider behind the view's table. OK sends an update
 * action carrying that same list and closes the window on success, while Cancel closes it at once.
 * A failure in either action shows an error and closes. The field updateExportDtos carries the
 * analysed list from the reveal step to the OK handler.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.gwtplatform.dispatch.shared.DispatchAsync;
import com.gwtplatform.mvp.client.annotations.NameToken;
import com.gwtplatform.mvp.client.annotations.ProxyStandard;
import com.gwtplatform.mvp.client.proxy.ProxyPlace;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.i18n.MobiusMessages;
import com.soltevo.mobius.client.utils.NativeJSUtil;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.ResizeModel;
import com.soltevo.mobius.shared.action.AnalyzeExportsAction;
import com.soltevo.mobius.shared.action.AnalyzeExportsActionResult;
import com.soltevo.mobius.shared.action.UpdateExportsAction;
import com.soltevo.mobius.shared.action.UpdateExportsActionResult;
import com.soltevo.mobius.shared.data.UpdateExportDto;
import com.soltevo.mobius.shared.util.Utils;

import java.util.ArrayList;

public class UpdateExportsPresenter extends OkCancelPresenter<ResizeModel, UpdateExportsPresenter.MyView, UpdateExportsPresenter.MyProxy> {
    @ProxyStandard
    @NameToken("updateExports")
    public static interface MyProxy extends ProxyPlace<UpdateExportsPresenter> {
    }

    public static interface MyView extends OkCancelPresenter.MyView {
        HasData<UpdateExportDto> getTable();
    }

    /**
     * Sent with both the analyze and the update action, so both act on the same server.
     */
    private RHEVServerInfo serverInfo;
    /**
     * Owns the row list the view's table shows; the table is attached to it only after the first
     * successful analysis.
     */
    private ListDataProvider<UpdateExportDto> updateExportsProvider;
    /**
     * Rows from the most recent successful analysis; OK sends this list as it stands, without
     * reading it back from the table.
     */
    private ArrayList<UpdateExportDto> updateExportDtos;

    @Inject
    public UpdateExportsPresenter(EventBus eventBus, MyView view, MyProxy proxy,
            MobiusConstants constants, RHEVServerInfo serverInfo, MobiusMessages messages,
            DispatchAsync dispatcher, NativeJSUtil nativeUtil,
            ListDataProvider<UpdateExportDto> dataProvider) {
        super(eventBus, view, proxy, constants, messages, dispatcher, nativeUtil);
        this.updateExportsProvider = dataProvider;
        this.serverInfo = serverInfo;
    }

    @Override
    public void onBind() {
        // Both buttons route to this presenter's onClick, which tells them apart by event source;
        // registerHandler removes the handlers again on unbind.
        super.onBind();
        registerHandler(getView().getOkButton().addClickHandler(this));
        registerHandler(getView().getCancelButton().addClickHandler(this));
    }

    @Override
    public void onReveal() {
        super.onReveal();
        // The progress dialog stays up until one of the two callbacks below calls stopProgress.
        startProgress(messages.analyzingExports(), "350px", "200px", false);
        AnalyzeExportsAction analyzeAction = new AnalyzeExportsAction(serverInfo, Utils.parseHost(nativeUtil.getOrigin()));
        dispatcher.execute(analyzeAction, new ErrorCallback<AnalyzeExportsActionResult>(getEventBus()) {

            @Override
            public void doOnFailure(Throwable caught) {
                // Progress is stopped before the message opens, so the two dialogs are not shown
                // together; after the message the window closes, leaving no table.
                stopProgress();
                showMessageAndClose(messages.analyzeExportsErrorTitle(), messages.analyzeExportsErrorMessage(caught.getMessage()), "300px", "250px");
            }

            @Override
            public void onSuccess(AnalyzeExportsActionResult result) {
                stopProgress();
                updateExportDtos = result.getUpdateExports();
                // Rows are added before the table is attached, so the table's first render already
                // has the full list. Each reveal replaces the provider's existing rows.
                updateExportsProvider.getList().clear();
                updateExportsProvider.getList().addAll(updateExportDtos);
                // On a later reveal the table is already a display of the provider; adding it
                // again would register it twice.
                if (!updateExportsProvider.getDataDisplays().contains(getView().getTable())) {
                    updateExportsProvider.addDataDisplay(getView().getTable());
                }
            }

        });
    }

    @Override
    public void onClick(ClickEvent event) {
        // Sources are compared against the view's buttons, so any other clickable that reaches
        // this handler falls through to the superclass.
        if (event.getSource().equals(getView().getOkButton())) {
            startProgress(messages.updatingExports(), "300px", "200px");
            // The list is the one stored at analysis time; if no analysis has succeeded yet, the
            // field has not been assigned.
            UpdateExportsAction action = new UpdateExportsAction(serverInfo, updateExportDtos);
            dispatcher.execute(action, new WarningCallback<UpdateExportsActionResult>(getEventBus()) {
                @Override
                public void onSuccess(UpdateExportsActionResult result) {
                    stopProgress();
                    // A successful update ends the page by closing the window through nativeUtil;
                    // no result data is read.
                    nativeUtil.closeWindow();
                }
                @Override
                public void doOnFailure(Throwable t) {
                    stopProgress();
                    // The server's failure message is embedded in the shown text, and the window
                    // closes after the message.
                    showMessageAndClose(messages.updateExportsErrorTitle(), messages.updateExportsErrorMessage(t.getMessage()), "300px", "250px");
                }
            });
        } else if (event.getSource().equals(getView().getCancelButton())) {
            closeWindow();
        } else {
            // Events whose source is neither OK nor Cancel are handled by OkCancelPresenter.
            super.onClick(event);
        }
    }
}
