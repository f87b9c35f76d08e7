package com.soltevo.mobius.client;

import com.google.gwt.safehtml.client.SafeHtmlTemplates;

/**
 * HTML templates shared by the views; one instance is bound for the whole client.
 */
public interface CommonMobiusTemplates extends SafeHtmlTemplates {
}
