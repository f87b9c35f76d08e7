/*
 * Reads the dialog's settings from query parameters of the page URL and reaches the parent window
 * through native JavaScript on the opener. The getters return whatever
 * Window.Location.getParameter returns for each parameter name. The native methods call functions
 * that the opener window must define. The no-argument closeWindow feeds the origin and dialog name
 * read from the URL into the two-argument form.
 */
package com.soltevo.mobius.client.utils;

public class NativeJSUtilImpl implements NativeJSUtil {

    public String getOrigin() {
        return com.google.gwt.user.client.Window.Location.getParameter("origin"); //$NON-NLS-1$
    }

    public String getRestSession() {
    	return com.google.gwt.user.client.Window.Location.getParameter("restSession"); //$NON-NLS-1$
    }
    
    public String getRestUserName() {
    	return com.google.gwt.user.client.Window.Location.getParameter("userName"); //$NON-NLS-1$
    }
    
    public String getRestPassword() {
    	return com.google.gwt.user.client.Window.Location.getParameter("password"); //$NON-NLS-1$
    }
    
    @Override
	public String getVMContext() {
    	return com.google.gwt.user.client.Window.Location.getParameter("vmContext"); //$NON-NLS-1$
	}

	@Override
	public String getStorageContext() {
    	return com.google.gwt.user.client.Window.Location.getParameter("storageContext"); //$NON-NLS-1$
	}
	
    public String getStorageName() {
    	return com.google.gwt.user.client.Window.Location.getParameter("storageName"); //$NON-NLS-1$
    }
    
    public boolean isTemplateContext() {
    	// Compares without regard to case, so "TRUE" or "True" also counts as a template context;
    	// any other value, or a missing parameter, gives false.
    	return "true".equalsIgnoreCase(com.google.gwt.user.client.Window.Location.getParameter("isTemplate")); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    public String getDialogName() {
    	return com.google.gwt.user.client.Window.Location.getParameter("dialogName"); //$NON-NLS-1$
    }
    
    @Override
    public void closeWindow() {
    	closeWindow(getOrigin(), getDialogName());
    }

    /**
     * Calls hideRefreshButtons on the opener; the body does not use dialogName.
     */
    public final native void refreshDomainCache(String dialogName) /*-{
		$wnd.opener.hideRefreshButtons();
	}-*/;

	/**
	 * Calls closeStorageDialog on the opener; the body does not use origin or dialogName.
	 */
	public final native void closeWindow(String origin, String dialogName) /*-{
		$wnd.opener.closeStorageDialog();
	}-*/;
	
	public final native void downloadLogs(String name) /*-{
		$wnd.opener.downloadLog(name);
	}-*/;
}
