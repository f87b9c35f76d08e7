/*
 * Base view for dialogs with OK and cancel buttons. A subclass builds an OkCancelPanel and passes
 * it to initWidget. From then on, the button getters, asWidget and the help title and text setters
 * all forward to that panel.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.user.client.ui.Widget;
import com.google.inject.Inject;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.validation.ValidatableViewImpl;
import com.soltevo.mobius.client.validation.ViewValidator;
import com.soltevo.mobius.client.widget.HasEnabledClickHandlers;

public abstract class OkCancelView 
	extends ValidatableViewImpl
	implements OkCancelPresenter.MyView {

	private OkCancelPanel widget;
	
	/**
	 * Constructor which injects the shared wizard CSS.
	 * 
	 * @param viewValidator
	 * @param resources 
         */
	@Inject
	public OkCancelView(ViewValidator viewValidator, 
			CommonMobiusResources resources) {
		super(viewValidator);
		resources.wizardCss().ensureInjected();
	}
	
	/**
	 * Call this before any other method here, because each of them dereferences the stored panel.
	 * ResizeStorageDomainView calls it right after its super constructor.
	 */
	public void initWidget(OkCancelPanel widget) {
		this.widget = widget;
	}
	
	@Override
	public HasEnabledClickHandlers getOkButton() {
		return widget.getOkButton();
	}

	@Override
	public HasEnabledClickHandlers getCancelButton() {
		return widget.getCancelButton();
	}

	@Override
	public Widget asWidget() {
		return widget;
	}

	@Override
	public void setHelpTitle(String title) {
        widget.setHelpTitle(title);
	}

	@Override
	public void setHelpText(String text) {
        widget.setHelpText(text);
	}

}
