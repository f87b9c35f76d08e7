package com.soltevo.offtap;

public enum EmsLogLevel {

    FATAL(2), ERROR(3), INFO(6), DEBUG(7);

    int emsLogValue;

    EmsLogLevel(int level) {
        emsLogValue = level;
    }

    /**
     * @return the EMS log level value to use on the controller
     */
    public int getControllerLogLevel() {
        return emsLogValue;
    }
}
