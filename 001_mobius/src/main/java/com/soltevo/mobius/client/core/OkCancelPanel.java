/*
 * A composite widget that can serve as the root of a view's UiBinder template. Its own template
 * lays out a help title and help text, a single content slot, and OK and Cancel buttons. The
 * constructor binds that template and installs the result as the panel's only widget. Callers fill
 * the slot through setContent and reach the buttons only through HasEnabledClickHandlers.
 */
package com.soltevo.mobius.client.core;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiChild;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.soltevo.mobius.client.dialog.SimpleDialogButton;
import com.soltevo.mobius.client.widget.HasEnabledClickHandlers;

/**
 * OK/Cancel panel with a help header, a content slot and OK/Cancel buttons.
 */
public class OkCancelPanel extends SimplePanel {

	interface Binder extends UiBinder<Widget, OkCancelPanel> {
		/**
		 * The binder is created once through GWT.create and shared by every panel instance.
		 */
		Binder uiBinder = GWT.create(Binder.class);
	}

	@UiField Label helpTitle;
	@UiField Label helpText;
	@UiField SimpleDialogButton okButton;
	@UiField SimpleDialogButton cancelButton;
	@UiField SimplePanel contentPanel;
	
	@UiConstructor
	public OkCancelPanel() {
		setWidget(Binder.uiBinder.createAndBindUi(this));		
	}
	
	/**
	 * Lets a template place one content child element inside the panel; UiBinder calls this method
	 * with that child widget.
	 */
	@UiChild(limit=1, tagname="content")
	public void setContent(Widget widget) {
		contentPanel.setWidget(widget);
	}
	
	/**
	 * Callers see the buttons only through HasEnabledClickHandlers, not as the SimpleDialogButton
	 * type.
	 */
	public HasEnabledClickHandlers getOkButton() { return okButton; }
	public HasEnabledClickHandlers getCancelButton() { return cancelButton; }
	public void setHelpTitle(String title) { helpTitle.setText(title); }
	public void setHelpText(String text) { helpText.setText(text); }
}
