package com.soltevo.offtap.ndmpcopy.messages.config;

import java.util.Properties;

/**
 * Class used by NdmpMessageConfigGetBuTypeInfoRReply
 *
 */
public class NdmpButypeInfo
{
	/*dump, dar*/
    public String butype_name;
    /*env variable.type, variable name*/
    public Properties default_env;
    
    /*set of NDMP_BUTYPE_ATTR_FILE_RECOVERY bits*/
    public int attrs;
}
