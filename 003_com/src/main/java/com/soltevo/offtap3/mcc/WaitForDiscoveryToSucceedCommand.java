package com.soltevo.offtap3.mcc;

import com.soltevo.offtap3.ontap.AdminSvm;

/**
 * Wait for site A's discover state to succeed.
 */
public class WaitForDiscoveryToSucceedCommand extends BaseMccCommand {
    private AdminSvm siteA;

    public WaitForDiscoveryToSucceedCommand(AdminSvm siteA) {
        this.siteA = siteA;
    }

    /**
     * Discovery is polled by site A's connection IP address, not by the SVM object itself.
     */
    public void execute() {
        waitForDiscoveryToSucceed(siteA.getConnection().getIpAddress());
    }

}
