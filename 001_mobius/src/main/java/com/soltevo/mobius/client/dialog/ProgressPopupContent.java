/*
 * Default progress body that AbstractPopupView swaps in during startProgress. It shows a progress
 * image with an inline label whose visibility follows the message.
 */
package com.soltevo.mobius.client.dialog;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Widget;

public class ProgressPopupContent extends Composite implements IsProgressContentWidget {

    @UiField
    Image progressImage;
    @UiField
    InlineLabel progressLabel;

    interface WidgetUiBinder extends UiBinder<Widget, ProgressPopupContent> {
        ProgressPopupContent.WidgetUiBinder uiBinder = GWT.create(ProgressPopupContent.WidgetUiBinder.class);
    }

    public ProgressPopupContent() {
        initWidget(ProgressPopupContent.WidgetUiBinder.uiBinder.createAndBindUi(this));
        // Middle vertical alignment keeps the image in line with the text of the inline label.
        progressImage.getElement().getStyle().setVerticalAlign(Style.VerticalAlign.MIDDLE);
    }

    @Override
    public void setProgressMessage(String text) {
        progressLabel.setText(text);
        // Only null hides the label. An empty string leaves it visible but blank, so pass null
        // when no message is wanted.
        progressLabel.setVisible(text != null);
    }

}
