package com.soltevo.offtap.ndmpcopy.messages.config;

import java.util.Properties;

/**
 *Class used by  NdmpMessageConfigGetFsInfoRReply
 */
public class NdmpFsInfo
{
    /*fs state flag.
     * 0x00000001, FS is locally mounted
	 *	0x00000002, FS is invalid in this table*/
    public int invalid;
    
    /**
     * NdmpMessageConfigGetFsInfoRReply.read fills these fields in declaration order, from invalid
     * through fs_status.
     */
    public String fs_type;
    
    /*device name that may be meaningful to NDMP server client, 
     *such as pathaname of block c device, real device name, LUN client_changed*/
    public String fs_logical_device;
   
    /*device name that is not meaningful to NDMP client, such as RA000000001*/
    public String fs_physical_device;
    
    /*Size of whole filesystem*/
    public long total_size;
    /*space used by FS*/
    public long used_size;
    /*space that is available*/
    public long avail_size;
    
    /*maximum numbers of inode*/
    public long total_inode;
    /*numbers of inode used*/
    public long used_inode;
    
    /**
     * Holds name/value pairs. After read it is never null, only empty when the pair count is zero
     * or less.
     */
    public Properties fs_env;
    /*extra status info as description 
     * such as soft_physdev, or configuration info */
    public String fs_status; 
}
