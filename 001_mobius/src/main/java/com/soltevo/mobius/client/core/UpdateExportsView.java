/*
 * Builds the paged table that shows each UpdateExportDto as one row. The columns hold the storage
 * domain name, the exports to add and the exports to remove, the last two joined into
 * comma-separated text. The presenter fetches the table through getTable and attaches it to its
 * data provider. The pager is bound to the same table, so it pages those rows six at a time.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.SingleSelectionModel;
import com.google.inject.Inject;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.MainTableResources;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.validation.ViewValidator;
import com.soltevo.mobius.client.widget.MobiusSimplePager;
import com.soltevo.mobius.shared.data.UpdateExportDto;

import java.util.ArrayList;

public class UpdateExportsView extends OkCancelView implements UpdateExportsPresenter.MyView {

    public interface Binder extends UiBinder<OkCancelPanel, UpdateExportsView> {
    }

    /**
     * Used both in the table constructor and in setPageSize, so the table and pager agree on six
     * rows per page.
     */
    private static final int TABLE_PAGE_SIZE = 6;

    /**
     * With provided=true, UiBinder takes this instance instead of creating one, so it must exist
     * before createAndBindUi runs.
     */
    @UiField(provided = true)
    CellTable<UpdateExportDto> table = new CellTable<UpdateExportDto>(TABLE_PAGE_SIZE, GWT.<MainTableResources> create(MainTableResources.class));

    @UiField
    MobiusSimplePager pager;

    @Inject
    public UpdateExportsView(Binder uiBinder, ViewValidator viewValidator, CommonMobiusResources resources,
            MobiusConstants constants, SingleSelectionModel<UpdateExportDto> selectionModel) {
        super(viewValidator, resources);
        // Set before binding; the injected model allows at most one selected row at a time.
        table.setSelectionModel(selectionModel);
        initWidget(uiBinder.createAndBindUi(this));
        setHelpTitle(constants.udeTitle());
        setHelpText(constants.udeHelpText());
        // Initialize table
        table.setPageSize(TABLE_PAGE_SIZE);
        // The pager field is filled by createAndBindUi, so this call must come after initWidget.
        pager.setDisplay(table);

        // Add name column
        TextColumn<UpdateExportDto> storageDomainName = new TextColumn<UpdateExportDto>() {
            @Override
            public String getValue(UpdateExportDto updateExportDto) {
                // Throws if a row has no storage domain, since the name is read without a check.
                return updateExportDto.getStorageDomain().getName();
            }
        };
        table.addColumn(storageDomainName, constants.udeStorageDomain());

        // Add entries to added column
        TextColumn<UpdateExportDto> addedExportsColumn = new TextColumn<UpdateExportDto>() {
            @Override
            public String getValue(UpdateExportDto updateExportDto) {
                return getExportList(updateExportDto.getExportsToAdd());
            }
        };
        table.addColumn(addedExportsColumn, constants.udeAddToExports());

        // Add entries to removed column
        TextColumn<UpdateExportDto> removedExportsColumn = new TextColumn<UpdateExportDto>() {
            @Override
            public String getValue(UpdateExportDto updateExportDto) {
                return getExportList(updateExportDto.getExportsToRemove());
            }
        };
        table.addColumn(removedExportsColumn, constants.udeRemoveFromExports());
    }

    /**
     * Prefixes every element with ", " and then drops the first two characters. For example,
     * ["a","b"] builds ", a, b" and returns "a, b", while an empty list returns "". A null list
     * throws in the loop.
     */
    private String getExportList(ArrayList<String> exports) {
        StringBuilder builder = new StringBuilder();
        for (String export : exports) {
            builder.append(", ");
            builder.append(export);
        }
        // The length test keeps substring from failing on an empty builder. A list holding only ""
        // builds ", " (length 2) and so also yields "".
        String result = builder.length() > 2 ? builder.substring(2) : "";
        return result;
    }

    @Override
    public HasData<UpdateExportDto> getTable() {
        return table;
    }
}
