/*
 * Shows SummaryItem rows in a two-column CellTable. The first column reads each item's label and
 * the second its value, under headers taken from MobiusConstants. The presenter fills the table
 * through getSummaryData, which returns the table itself as HasData.
 */
package com.soltevo.mobius.client.wizard;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.HasData;
import com.google.inject.Inject;
import com.soltevo.mobius.client.MainTableResources;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.validation.ValidatableViewImpl;
import com.soltevo.mobius.client.validation.ViewValidator;

/**
 * Summary step: one row per setting of the model.
 */
public class SummaryStepView extends ValidatableViewImpl implements SummaryStepPresenter.MyView {

    public interface Binder extends UiBinder<Widget, SummaryStepView> {
    }

    @UiField(provided = true)
    CellTable<SummaryItem> summaryTable =
            new CellTable<SummaryItem>(50, GWT.<MainTableResources>create(MainTableResources.class));

    private final Widget widget;

    @Inject
    public SummaryStepView(Binder binder, ViewValidator viewValidator, MobiusConstants constants) {
        super(viewValidator);
        widget = binder.createAndBindUi(this);
        // Columns appear left to right in the order they are added here.
        summaryTable.addColumn(new TextColumn<SummaryItem>() {
            @Override
            public String getValue(SummaryItem item) {
                return item.getLabel();
            }
        }, constants.wizPropertyColumn());
        summaryTable.addColumn(new TextColumn<SummaryItem>() {
            @Override
            public String getValue(SummaryItem item) {
                // A null value, as left by the one-argument SummaryItem constructor, renders as an
                // empty cell.
                return item.getValue();
            }
        }, constants.wizValueColumn());
    }

    @Override
    public Widget asWidget() {
        return widget;
    }

    @Override
    public HasData<SummaryItem> getSummaryData() {
        return summaryTable;
    }
}
