package com.soltevo.mobius.client.widget;

import com.google.gwt.user.cellview.client.SimplePager;

/**
 * Pager placed under the tables, with its page text in the middle.
 */
public class MobiusSimplePager extends SimplePager {

    public MobiusSimplePager() {
        super(TextLocation.CENTER);
    }
}
