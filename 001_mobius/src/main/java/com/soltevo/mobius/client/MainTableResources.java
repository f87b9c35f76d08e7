package com.soltevo.mobius.client;

import com.google.gwt.user.cellview.client.CellTable;

/**
 * Look of the tables of the controller, destroy and exports views.
 */
public interface MainTableResources extends CellTable.Resources {

    @Override
    @Source({CellTable.Style.DEFAULT_CSS, "css/MainTable.css"})
    CellTable.Style cellTableStyle();
}
