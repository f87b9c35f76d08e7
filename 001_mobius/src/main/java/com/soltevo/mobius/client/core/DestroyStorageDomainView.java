/*
 * Renders the destroy-storage-domain dialog: a warning label and a paged two-column table of VM
 * name and power state, with an OkCancelPanel as the root of its UiBinder template. The
 * constructor binds the template, connects the pager to the table and adds the columns. The
 * presenter then fills the table through setData, which feeds a ListDataProvider that is attached
 * to the table on first use.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.view.client.ListDataProvider;
import com.google.inject.Inject;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.MainTableResources;
import com.soltevo.mobius.client.i18n.MobiusConstants;
import com.soltevo.mobius.client.validation.ViewValidator;
import com.soltevo.mobius.client.widget.MobiusSimplePager;

import java.util.List;

public class DestroyStorageDomainView extends OkCancelView implements DestroyStorageDomainPresenter.MyView {
	
	/**
	 * Rows shown per page. With more VMs than this the pager steps through them; for example, 14
	 * rows give three pages holding 6, 6 and 2.
	 */
	private static final int TABLE_PAGE_SIZE=6;	
	
	/**
	 * The binder.
	 */
	public interface Binder extends UiBinder<OkCancelPanel, DestroyStorageDomainView> {
	}

	private ListDataProvider<DestroyStorageDomainPresenter.DestroyStorageDomainRow> provider = new ListDataProvider<DestroyStorageDomainPresenter.DestroyStorageDomainRow>();

	@UiField
	Label warningLabel;

    @UiField
    MobiusSimplePager pager;

    /**
     * provided=true because the table needs the page size and the MainTableResources styles when
     * it is created. It is therefore built here, before createAndBindUi places it into the
     * template.
     */
    @UiField(provided=true)
    CellTable<DestroyStorageDomainPresenter.DestroyStorageDomainRow> table = new CellTable<DestroyStorageDomainPresenter.DestroyStorageDomainRow>(TABLE_PAGE_SIZE, GWT.<MainTableResources> create(MainTableResources.class));

    @Inject
	public DestroyStorageDomainView(final Binder uiBinder, final MobiusConstants constants,
			final ViewValidator viewValidator, final CommonMobiusResources resources) {
    	super(viewValidator, resources);
	    // This must run before the pager is touched: UiBinder assigns the pager and label fields
	    // during createAndBindUi, so they are null until then.
	    initWidget(uiBinder.createAndBindUi(this));

    	this.setHelpTitle(constants.dsdTitle());

    	table.setPageSize(TABLE_PAGE_SIZE);
    	pager.setDisplay(table);
    	
		// Create columns.
		Column<DestroyStorageDomainPresenter.DestroyStorageDomainRow, String> vmName =
		  new TextColumn<DestroyStorageDomainPresenter.DestroyStorageDomainRow>() {
	      @Override
	      public String getValue(DestroyStorageDomainPresenter.DestroyStorageDomainRow object) {
	        return object.vmName;
	      }
	    };
	    
		Column<DestroyStorageDomainPresenter.DestroyStorageDomainRow, String> powerState =
			  new TextColumn<DestroyStorageDomainPresenter.DestroyStorageDomainRow>() {
	      @Override
	      public String getValue(DestroyStorageDomainPresenter.DestroyStorageDomainRow object) {
	        return object.powerState;
	      }
	    };
	    
	    // Add the columns.
	    table.addColumn(vmName, constants.dsdVMNameColumn());
	    table.addColumn(powerState, constants.dsdVMStatusColumn());
	}

	@Override
	public void setData(List<DestroyStorageDomainPresenter.DestroyStorageDomainRow> data) {
		provider.setList(data);
		// setList replaces the rows on every call, but the table is attached only once. Calling
		// addDataDisplay again on later calls would register the same table twice.
		if (!provider.getDataDisplays().contains(table)) {
			provider.addDataDisplay(table);
		}
	}
	
	@Override
	public HasText getWarningLabel() {
		return warningLabel;
	}
}
