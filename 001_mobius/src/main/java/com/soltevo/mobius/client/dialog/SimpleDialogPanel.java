/*
 * Builds a fixed layout inside a popup, once, in the constructor. The header row has three slots
 * (logo, title and an empty right slot), followed by one content slot and a footer of buttons,
 * each styled from the shared CSS resource. Later calls only replace what sits in those slots:
 * content and title are swapped, the logo follows the dialog type, and footer buttons are
 * appended, cleared or hidden. The panel adds no buttons of its own; callers fill every slot.
 */
package com.soltevo.mobius.client.dialog;

import com.google.gwt.core.client.GWT;
import com.google.gwt.uibinder.client.UiChild;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.soltevo.mobius.client.CommonMobiusResources;

/**
 * Popup with a header (type logo and title), one content widget and a footer of buttons. The
 * popup views of GWTP show it, since they need a PopupPanel.
 */
public class SimpleDialogPanel extends PopupPanel {

    /**
     * The style comes from this bundle, and its class names take effect only once the CSS is
     * injected.
     */
    private final CommonMobiusResources resources = GWT.create(CommonMobiusResources.class);
    private final CommonMobiusResources.SDPCssResource style = resources.simpleDialogPanelStyle();
    private final SimplePanel headerLeftPanel = new SimplePanel();
    private final SimplePanel headerCenterPanel = new SimplePanel();
    private final SimplePanel contentPanel = new SimplePanel();
    private final FlowPanel footer = new FlowPanel();

    public SimpleDialogPanel() {
        // Injects the CSS into the page; ensureInjected does this only once, however many panels
        // are built.
        style.ensureInjected();
        FlowPanel header = new FlowPanel();
        header.setStyleName(style.header());
        headerLeftPanel.setStyleName(style.headerLeftPanel());
        headerCenterPanel.setStyleName(style.headerCenterPanel());
        // This right slot is never filled; it only takes part in the header layout.
        SimplePanel headerRightPanel = new SimplePanel();
        headerRightPanel.setStyleName(style.headerRightPanel());
        header.add(headerLeftPanel);
        header.add(headerCenterPanel);
        header.add(headerRightPanel);
        contentPanel.setStyleName(style.content());
        footer.setStyleName(style.footer());
        FlowPanel layout = new FlowPanel();
        layout.add(header);
        layout.add(contentPanel);
        layout.add(footer);
        setWidget(layout);
    }

    /**
     * UiChild lets UiBinder templates put one child inside a content tag. A null widget clears the
     * slot and skips the styling.
     */
    @UiChild(limit = 1, tagname = "content")
    public void setContent(Widget widget) {
        if (widget != null) {
            widget.addStyleName(style.contentWidget());
        }
        contentPanel.setWidget(widget);
    }

    public Widget getContent() {
        return contentPanel.getWidget();
    }

    public void setHeader(Widget title) {
        // Unlike setContent, there is no null check here, so the title widget must not be null.
        title.addStyleName(style.headerTitle());
        headerCenterPanel.setWidget(title);
    }

    public void setDialogType(DialogType type) {
        // Each call places a new Image, replacing the previous logo. Types other than ERROR,
        // WARNING and GUIDE get the info logo, and a null type throws at the switch.
        switch (type) {
            case ERROR:
                headerLeftPanel.setWidget(new Image(resources.dialogLogoErrorImage()));
                break;
            case WARNING:
                headerLeftPanel.setWidget(new Image(resources.dialogLogoWarningImage()));
                break;
            case GUIDE:
                headerLeftPanel.setWidget(new Image(resources.dialogLogoGuideImage()));
                break;
            default:
                headerLeftPanel.setWidget(new Image(resources.dialogLogoInfoImage()));
        }
    }

    public void addFooterButton(Widget button) {
        // Buttons appear left to right in the order they are added.
        button.addStyleName(style.footerButton());
        footer.add(button);
    }

    public void removeFooterButtons() {
        footer.clear();
    }

    public void setFooterPanelVisible(boolean visible) {
        // Hiding keeps the buttons in the footer, so showing it again brings them back.
        footer.setVisible(visible);
    }
}
