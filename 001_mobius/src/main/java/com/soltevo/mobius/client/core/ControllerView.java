/*
 * Shows storage controllers in one CellTable and, below it, a second table of virtual controllers
 * whose leading columns depend on a mode set by the presenter. The constructor binds the template,
 * labels the buttons from MobiusConstants, builds both tables with their fixed columns and starts
 * the second table hidden. setVControllerTableMode adds or removes the name and filer-type columns
 * and toggles visibility. It relies on tableMode to remember which columns are currently in place.
 * The presenter receives the tables as HasData to fill rows and the buttons as
 * HasEnabledClickHandlers to attach its handlers.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.HasData;
import com.google.inject.Inject;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.MainTableResources;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.widget.HasEnabledClickHandlers;
import com.soltevo.mobius.client.widget.TableButton;
import com.soltevo.mobius.shared.data.ProvisioningController;

/**
 * The view listing the storage controllers and their virtual controllers.
 */
public class ControllerView extends Composite implements ControllerPresenter.MyView {

    public interface Binder extends UiBinder<Widget, ControllerView> {
    }

    /**
     * Both tables show at most TABLE_PAGE_SIZE rows per page and take their styling from
     * MainTableResources.
     */
    private final CellTable<ProvisioningController> controllerTable;

    private final CellTable<ProvisioningController> vControllerTable;

    private static final int TABLE_PAGE_SIZE = 20;

    @UiField
    SimplePanel controllerTableContainer;

    @UiField
    TableButton addControllerButton;

    @UiField
    TableButton editControllerButton;

    @UiField
    TableButton manageResourcesButton;

    @UiField
    TableButton deleteControllerButton;

    @UiField
    TableButton refreshButton;

    @UiField
    TableButton userPreferencesButton;

    @UiField
    TableButton exportLogsButton;

    @UiField
    TableButton aboutButton;

    @UiField
    SimplePanel vControllerTableContainer;

    /**
     * Unlike the fixed columns, the name and filer-type columns are kept as fields because
     * setVControllerTableMode inserts and removes these same instances.
     */
    private TextColumn<ProvisioningController> vControllerNameColumn;

    private TextColumn<ProvisioningController> filerTypeColumn;

    /**
     * Mode whose columns are currently in vControllerTable. It starts as HIDDEN, matching a hidden
     * table that holds only the fixed columns.
     */
    private ControllerPresenter.MyView.VControllerTableMode tableMode;

    private final MobiusConstants constants;

    @Inject
    public ControllerView(Binder uiBinder, MobiusConstants constants, CommonMobiusResources resources) {
        // Injects the validation stylesheet into the page so its class names take effect wherever
        // they are used.
        resources.validationCss().ensureInjected();

        // Runs before the button setup below, because binding is what assigns the @UiField buttons
        // and containers.
        initWidget(uiBinder.createAndBindUi(this));
        // Set before the column builders run, since they read constants for headers and the
        // columns read it again each time a cell renders.
        this.constants = constants;
        addControllerButton.setText(constants.addButton());
        editControllerButton.setText(constants.editButton());
        manageResourcesButton.setText(constants.manageResourcesButton());
        deleteControllerButton.setText(constants.deleteButton());
        userPreferencesButton.setText(constants.userPreferencesButton());
        exportLogsButton.setText(constants.exportLogsButton());
        aboutButton.setText(constants.aboutButton());
        // The refresh button shows only the bundled icon, written as an img tag from the image's
        // URL.
        refreshButton.setHTML("<img src='" + resources.refresh().getSafeUri().asString() + "'/>");
        // GWT.create makes a separate generated MainTableResources for each table.
        controllerTable = new CellTable<ProvisioningController>(TABLE_PAGE_SIZE, GWT.<MainTableResources> create(MainTableResources.class));
        controllerTable.setWidth("100%");
        addControllerTableColumns();
        vControllerTable = new CellTable<ProvisioningController>(TABLE_PAGE_SIZE, GWT.<MainTableResources> create(MainTableResources.class));
        vControllerTable.setWidth("100%");
        addVControllerTableColumns();
        controllerTableContainer.add(controllerTable);
        vControllerTableContainer.add(vControllerTable);
        vControllerTable.setVisible(false);
        tableMode = ControllerPresenter.MyView.VControllerTableMode.HIDDEN;
    }

    /**
     * Add columns to the controller table.
     */
    private void addControllerTableColumns() {
        TextColumn<ProvisioningController> nameColumn = new TextColumn<ProvisioningController>() {
            @Override
            public String getValue(ProvisioningController controller) {
                return controller.getName();
            }
        };
        controllerTable.addColumn(nameColumn, constants.controllerColumn());
        TextColumn<ProvisioningController> ipAddressColumn = new TextColumn<ProvisioningController>() {
            @Override
            public String getValue(ProvisioningController controller) {
                return controller.getIpAddress();
            }
        };
        controllerTable.addColumn(ipAddressColumn, constants.ipAddressColumn());
        TextColumn<ProvisioningController> versionColumn = new TextColumn<ProvisioningController>() {
            @Override
            public String getValue(ProvisioningController controller) {
                return controller.getModel().getVersion();
            }
        };
        controllerTable.addColumn(versionColumn, constants.versionColumn());
        TextColumn<ProvisioningController> statusColumn = new TextColumn<ProvisioningController>() {
            @Override
            public String getValue(ProvisioningController controller) {
                // String.valueOf turns the status into text, so a null status shows as "null"
                // instead of failing.
                return String.valueOf(controller.getStatus());
            }
        };
        controllerTable.addColumn(statusColumn, constants.statusColumn());
    }

    /**
     * Add columns to the virtual vServer/filer table.
     */
    private void addVControllerTableColumns() {
        // Created but not added here; setVControllerTableMode inserts them at the front in CLUSTER
        // or FILER mode.
        vControllerNameColumn = new TextColumn<ProvisioningController>() {
            @Override
            public String getValue(ProvisioningController controller) {
                return controller.getName();
            }
        };
        filerTypeColumn = new TextColumn<ProvisioningController>() {
            @Override
            public String getValue(ProvisioningController controller) {
                // A row counts as virtual only when it has no child vControllers and isVFiler is
                // true. A vFiler that lists children, or any non-vFiler, shows as physical.
                if (controller.getVControllers().isEmpty() && controller.isVFiler()) {
                    return constants.virtual();
                } else {
                    return constants.physical();
                }
            }
        };
        TextColumn<ProvisioningController> freeCapacityColumn = new TextColumn<ProvisioningController>() {
            @Override
            public String getValue(ProvisioningController controller) {
                return controller.getFreeCapacity();
            }
        };
        // Free capacity, supported protocols and online status are the fixed columns, present in
        // every mode after any inserted ones.
        vControllerTable.addColumn(freeCapacityColumn, constants.freeCapacityColumn());
        TextColumn<ProvisioningController> supportedProtocolColumn = new TextColumn<ProvisioningController>() {
            @Override
            public String getValue(ProvisioningController controller) {
                return controller.getSupportedProtocols();
            }
        };
        // setSortable only makes the header clickable for sorting; rows are reordered only by a
        // handler for the ColumnSortEvent that GWT fires.
        supportedProtocolColumn.setSortable(true);
        vControllerTable.addColumn(supportedProtocolColumn, constants.supportedProtocolColumn());
        TextColumn<ProvisioningController> onlineStatusColumn = new TextColumn<ProvisioningController>() {
            @Override
            public String getValue(ProvisioningController controller) {
                return controller.isOnline() ? constants.available() : constants.unavailable();
            }
        };
        onlineStatusColumn.setSortable(true);
        vControllerTable.addColumn(onlineStatusColumn, constants.onlineStatusColumn());
    }

    public void setClusterContext() {
    }

    public void setFilerContext() {
    }

    @Override
    public void setVControllerTableMode(ControllerPresenter.MyView.VControllerTableMode mode) {
        // First strip the columns the previous mode added so they are never inserted twice:
        // CLUSTER added only the name column, while FILER added name and filer type.
        if (tableMode == ControllerPresenter.MyView.VControllerTableMode.CLUSTER
                || tableMode == ControllerPresenter.MyView.VControllerTableMode.FILER) {
            vControllerTable.removeColumn(vControllerNameColumn);
            if (tableMode == ControllerPresenter.MyView.VControllerTableMode.FILER) {
                vControllerTable.removeColumn(filerTypeColumn);
            }
        }
        switch (mode) {
            case CLUSTER:
                // Add vServer column
                vControllerTable.insertColumn(0, vControllerNameColumn, constants.vServerNameColumn());
                vControllerTable.setVisible(true);
                break;
            case FILER:
                // Add column for filer shown in this view
                vControllerTable.insertColumn(0, filerTypeColumn, constants.filerTypeColumn());
                // Inserting type and then name, both at index 0, leaves name first, so FILER gives
                // name, filer type, free capacity, protocols and status. Switching from FILER to
                // CLUSTER removes the first two and reinserts name, giving name, free capacity,
                // protocols and status.
                vControllerTable.insertColumn(0, vControllerNameColumn, constants.filerNameColumn());
                vControllerTable.setVisible(true);
                break;
            case HIDDEN:
                // HIDDEN only hides the table; the previous mode's columns were already removed
                // above, leaving the fixed ones.
                vControllerTable.setVisible(false);
                break;
        }
        // Recorded after the switch so the next call knows which columns to remove. Calling with
        // the same mode removes and reinserts the same columns.
        tableMode = mode;
    }

    @Override
    public void setTableLoading() {
        // Clears the rows of the current page, so the table shows its loading indicator until new
        // rows arrive. The true flag fires a range change event even though the range is
        // unchanged, so range-change listeners can reload.
        controllerTable.setVisibleRangeAndClearData(controllerTable.getVisibleRange(), true);
    }

    @Override
    public HasData<ProvisioningController> getControllerTable() {
        // The presenter pushes controller rows through this HasData; the object returned is the
        // table itself.
        return controllerTable;
    }

    @Override
    public HasData<ProvisioningController> getVControllerTable() {
        return vControllerTable;
    }

    @Override
    public HasEnabledClickHandlers getAddButton() {
        return addControllerButton;
    }

    @Override
    public HasEnabledClickHandlers getEditButton() {
        return editControllerButton;
    }

    @Override
    public HasEnabledClickHandlers getResourcesButton() {
        return manageResourcesButton;
    }

    @Override
    public HasEnabledClickHandlers getDeleteButton() {
        return deleteControllerButton;
    }

    @Override
    public HasEnabledClickHandlers getRefreshButton() {
        return refreshButton;
    }

    @Override
    public HasEnabledClickHandlers getExportLogsButton() {
        return exportLogsButton;
    }

    @Override
    public HasEnabledClickHandlers getPreferencesButton() {
        return userPreferencesButton;
    }

    @Override
    public HasEnabledClickHandlers getAboutButton() {
        return aboutButton;
    }

    public void addToSlot(Object slot, Widget content) {
    }

    public void removeFromSlot(Object slot, Widget content) {
    }

    @Override
    public void resetAndFocus() {
    }

    public void setInSlot(Object slot, Widget content) {
    }
}
