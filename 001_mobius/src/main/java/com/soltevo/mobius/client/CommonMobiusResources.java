/*
 * Declares a GWT ClientBundle whose accessors return the stylesheets and images used by the
 * client's dialogs, wizard and controller view. GWT generates the implementation and resolves each
 * @Source path relative to this package. The nested CssResource types turn each class in their
 * stylesheet into a String method. That method returns the class name to use at runtime, which may
 * differ from the one written in the CSS file. A CssResource's rules reach the page only after
 * ensureInjected is called on it, as ControllerView does for validationCss.
 */
package com.soltevo.mobius.client;

import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;

/**
 * Resource bundle for dialogs and views of the client.
 */
public interface CommonMobiusResources extends ClientBundle {

    /**
     * dialogBoxStyle is typed as the plain CssResource, so it offers no class-name accessors; its
     * rules apply once it is injected.
     */
    @Source("css/DialogBox.css")
    public CssResource dialogBoxStyle();

    @Source("css/SimpleDialogPanel.css")
    public SDPCssResource simpleDialogPanelStyle();

    /**
     * Each method must match a class selector in SimpleDialogPanel.css, or GWT's strict checking
     * fails the build. Widgets should be given the returned name rather than the literal from the
     * stylesheet.
     */
    public static interface SDPCssResource extends CssResource {
        String header();

        String headerRightPanel();

        String headerLeftPanel();

        String headerCenterPanel();

        String headerTitle();

        String content();

        String footer();

        String footerButton();

        String contentWidget();
    }

    /**
     * Button images come in start, stretch and end pieces for each of four states: up, over, down
     * and disabled.
     */
    @Source("images/button/button_start.png")
    public ImageResource dialogButtonUpStart();

    @Source("images/button/button_stretch.png")
    public ImageResource dialogButtonUpStretch();

    @Source("images/button/button_end.png")
    public ImageResource dialogButtonUpEnd();

    @Source("images/button/button_Over_start.png")
    public ImageResource dialogButtonOverStart();

    @Source("images/button/button_Over_stretch.png")
    public ImageResource dialogButtonOverStretch();

    @Source("images/button/button_Over_end.png")
    public ImageResource dialogButtonOverEnd();

    @Source("images/button/button_Down_start.png")
    public ImageResource dialogButtonDownStart();

    @Source("images/button/button_Down_stretch.png")
    public ImageResource dialogButtonDownStretch();

    @Source("images/button/button_Down_end.png")
    public ImageResource dialogButtonDownEnd();

    /**
     * The disabled accessors carry an Up prefix in their names but load the button_Disabled files.
     */
    @Source("images/button/button_Disabled_start.png")
    public ImageResource dialogButtonUpDisabledStart();

    @Source("images/button/button_Disabled_stretch.png")
    public ImageResource dialogButtonUpDisabledStretch();

    @Source("images/button/button_Disabled_end.png")
    public ImageResource dialogButtonUpDisabledEnd();

    @Source("images/dialog/progress.gif")
    public ImageResource dialogProgressImage();

    /**
     * RepeatStyle.Horizontal tells the bundle generator that this image is tiled left to right, so
     * any sprite it builds still allows horizontal repetition.
     */
    @Source("images/dialog/dialog_header_background_repetitive.png")
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
    public ImageResource dialogHeaderBackground();

    @Source("images/dialog/dialog_header_image.png")
    public ImageResource dialogHeaderImage();

    @Source("images/dialog/error.png")
    public ImageResource dialogLogoErrorImage();

    @Source("images/dialog/info.png")
    public ImageResource dialogLogoInfoImage();

    @Source("images/dialog/warning.png")
    public ImageResource dialogLogoWarningImage();

    @Source("images/dialog/guide.png")
    public ImageResource dialogLogoGuideImage();

    /**
     * Of the eight panel_edge images, TL, TR, BL and BR use RepeatStyle.None, T and B repeat
     * horizontally, and L and R repeat vertically.
     */
    @Source("images/dialog/panel_edge_TL.png")
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.None)
    public ImageResource dialogPanelEdgeTL();

    @Source("images/dialog/panel_edge_T.png")
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
    public ImageResource dialogPanelEdgeT();

    @Source("images/dialog/panel_edge_TR.png")
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.None)
    public ImageResource dialogPanelEdgeTR();

    @Source("images/dialog/panel_edge_BL.png")
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.None)
    public ImageResource dialogPanelEdgeBL();

    @Source("images/dialog/panel_edge_B.png")
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Horizontal)
    public ImageResource dialogPanelEdgeB();

    @Source("images/dialog/panel_edge_BR.png")
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.None)
    public ImageResource dialogPanelEdgeBR();

    @Source("images/dialog/panel_edge_L.png")
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Vertical)
    public ImageResource dialogPanelEdgeL();

    @Source("images/dialog/panel_edge_R.png")
    @ImageResource.ImageOptions(repeatStyle = ImageResource.RepeatStyle.Vertical)
    public ImageResource dialogPanelEdgeR();

    /* Controller view images */
    @Source("images/alert.gif")
    public ImageResource alertStatus();

    @Source("images/normal.gif")
    public ImageResource normalStatus();

    @Source("images/refresh.png")
    public ImageResource refresh();

    @Source("images/unknown.gif")
    public ImageResource unknownStatus();

    @Source("images/netapp.png")
    public ImageResource netappLogo();

    /* The wizard CSS resources */
    @Source("css/Wizard_oVirt.css")
    public WizardCss wizardCss();

    @Source("css/Validation.css")
    public ValidationCss validationCss();

    /**
     * As with SDPCssResource, each method of WizardCss and ValidationCss maps one class in its
     * stylesheet to its runtime name. The names carry styling only after ensureInjected has run.
     */
    interface WizardCss extends CssResource {
        String selected();

        String deselected();

        String error();

        String warning();

        String validating();

        String wizardStep();

        String wizardHelpTitle();

        String wizardHelpText();

        String unclickable();

        String helpDockPanel();

        String stepListDockPanel();

        String stepEntryDockPanel();

        String footer();

        String wizardListBox();

        String wizardTextBox();

        String wizardIntegerBox();

        String summaryLabel();

        String summaryTextBox();

        String helpDialogPanel();

        String domainNameTablePanel();

        String cloneNamesArea();
    }

    /**
     * ControllerView injects this stylesheet in its constructor.
     */
    interface ValidationCss extends CssResource {
        String unitListBox();

        String errorBox();

        String warningBox();

        String validatingBox();
    }
}
