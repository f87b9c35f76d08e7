/*
 * Shows the storage domains the clones can go to in a paged table with three text columns: name,
 * capacity and free space, the last two formatted in GB. The presenter fills rows and selection
 * through the HasData it gets, so the view only renders them. The new domain label is registered
 * with the validator under STORAGE_DOMAIN_KEY, so violations about the destination appear on it.
 */
package com.soltevo.mobius.client.wizard.cloning;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.HasData;
import com.google.inject.Inject;
import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.client.MainTableResources;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.validation.ValidatableViewImpl;
import com.soltevo.mobius.client.validation.ViewValidator;
import com.soltevo.mobius.client.widget.HasEnabledClickHandlers;
import com.soltevo.mobius.client.widget.MobiusSimplePager;
import com.soltevo.mobius.client.widget.TableButton;
import com.soltevo.mobius.shared.CloningModel;
import com.soltevo.mobius.shared.data.StorageDomainDto;

/**
 * Table of the storage domains the clones may go to, and the button adding a new one.
 */
public class StorageDomainSelectionStepView extends ValidatableViewImpl
        implements StorageDomainSelectionStepPresenter.MyView {

    public interface Binder extends UiBinder<Widget, StorageDomainSelectionStepView> {
    }

    /**
     * Rows per page; with 14 domains the pager shows three pages of 6, 6 and 2.
     */
    private static final int TABLE_PAGE_SIZE = 6;

    /**
     * Created here rather than by the template, so the page size and table resources can be passed
     * to the constructor.
     */
    @UiField(provided = true)
    CellTable<StorageDomainDto> storageDomainTable =
            new CellTable<StorageDomainDto>(TABLE_PAGE_SIZE, GWT.<MainTableResources>create(MainTableResources.class));
    @UiField
    MobiusSimplePager pager;
    @UiField
    TableButton addButton;
    @UiField
    Label newStorageDomain;

    private final Widget widget;

    @Inject
    public StorageDomainSelectionStepView(Binder binder, ViewValidator viewValidator, MobiusConstants constants) {
        super(viewValidator);
        // Binding must come first because addButton, pager and newStorageDomain are filled by it.
        widget = binder.createAndBindUi(this);
        addButton.setText(constants.cwAddDomain());
        // The pager pages this table, whose rows come from the presenter's data provider.
        pager.setDisplay(storageDomainTable);
        storageDomainTable.addColumn(new TextColumn<StorageDomainDto>() {
            @Override
            public String getValue(StorageDomainDto domain) {
                return domain.getName();
            }
        }, constants.cwDomainNameColumn());
        storageDomainTable.addColumn(new TextColumn<StorageDomainDto>() {
            @Override
            public String getValue(StorageDomainDto domain) {
                // ByteConverter formats the value in GB, and the unit is appended after a space.
                return ByteConverter.format(domain.getCapacity(), ByteConverter.Unit.GB) + " " + ByteConverter.Unit.GB;
            }
        }, constants.cwCapacityColumn());
        storageDomainTable.addColumn(new TextColumn<StorageDomainDto>() {
            @Override
            public String getValue(StorageDomainDto domain) {
                return ByteConverter.format(domain.getFreeSpace(), ByteConverter.Unit.GB) + " " + ByteConverter.Unit.GB;
            }
        }, constants.cwFreeSpaceColumn());
        // Violations keyed to the storage domain choice are shown on this label, since the table
        // itself is not registered.
        addValidatedValueHolder(newStorageDomain, CloningModel.STORAGE_DOMAIN_KEY);
    }

    @Override
    public Widget asWidget() {
        return widget;
    }

    @Override
    public HasData<StorageDomainDto> getStorageDomainTable() {
        return storageDomainTable;
    }

    @Override
    public HasEnabledClickHandlers getAddButton() {
        return addButton;
    }

    @Override
    public HasText getNewStorageDomain() {
        return newStorageDomain;
    }
}
