package com.soltevo.offtap3.mcc;

import com.soltevo.offtap3.ontap.AdminSvm;

/**
 * Wait for site B to reach the given MCC state.
 */
public class WaitForMccStateCommand extends BaseMccCommand {
    private AdminSvm siteB;
    private String targetState;

    public WaitForMccStateCommand(AdminSvm siteB, String state) {
        this.siteB = siteB;
        this.targetState = state;
    }

    @Override
    public void execute() throws Exception {
        // The state string is passed on unchanged; nothing here checks that it names a known MCC
        // state.
        waitForSiteToReachMccState(siteB, targetState);
    }


}
