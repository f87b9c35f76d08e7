package com.soltevo.offtap;

/**
 * 
 * Does not cause file IO
 */
public class ConnectionInfoNoPersistor extends ConnectionInfoPersistor {
    
    @Override
    protected void saveFile() {
        // Do nothing
    }
    
    /* (non-Javadoc)
     * @see com.soltevo.offtap.ConnectionInfoPersistor#loadFile()
     */
    
    @Override
    protected void loadFile() {
        // Do nothing
    }
    
    /* (non-Javadoc)
     * @see com.soltevo.offtap.ConnectionInfoPersistor#deleteFile()
     */
    @Override
    protected void deleteFile() {
        // Do nothing
    }
    
}
