/*
 * Checks and completes the parsed arguments in place. Both filer names and paths must be present,
 * and the same path on the same filer is rejected. Reserved names are removed from the user's
 * environment list; the class then writes LEVEL and FILESYSTEM itself, and also EXCLUDE_PATH
 * unless the copy is forced. It defaults each authentication type to md5, marks authentication as
 * needed, and copies credentials across when both sides name the same filer. The order of calls in
 * checkSemantics matters, because later steps depend on names being validated and on reserved
 * names already being removed.
 */
package com.soltevo.offtap.ndmpcopy.ndmpcopycmd;

import java.util.Properties;

public class NdmpCopyCmdSemantics
{

    /**
     * These names are removed from the user's list. LEVEL, FILESYSTEM and EXCLUDE_PATH are among
     * them, and this class sets those itself, so the user cannot override them.
     */
    protected static String[] BlockedEnvVarList = new String[] 
    {
        "HIST",
        "DIRECT",
        "BASE_DATE",
        "DUMP_DATE",
        "DMP_NAME",
        "EXCLUDE_PATH",
        "FILESYSTEM",
        "LEVEL"
    };
    
    /**
     * When -f is not given, these paths go into EXCLUDE_PATH, joined with newlines.
     */
    protected static String[] ExcludeFiles = new String[] 
    {
        "/etc"
    };    
        
	// also modifies and returns the set argument.
    public static NdmpCopyCmdArgs checkSemantics (NdmpCopyCmdArgs cmdArgs)
        throws NdmpCopyCmdException
    {
        // The names are validated first because checkFilerPath and checkFilerAuth call compareTo
        // on them, which needs non-null values.
        cmdArgs.filerInfo[NdmpCopyCmdArgs.srcFiler].filerName = 
            checkFilerName (cmdArgs.filerInfo[NdmpCopyCmdArgs.srcFiler].filerName);
            
        cmdArgs.filerInfo[NdmpCopyCmdArgs.dstFiler].filerName = 
            checkFilerName(cmdArgs.filerInfo[NdmpCopyCmdArgs.dstFiler].filerName);
            
        checkFilerPath (cmdArgs.filerInfo[NdmpCopyCmdArgs.srcFiler].filerName, 
            cmdArgs.filerInfo[NdmpCopyCmdArgs.dstFiler].filerName, 
                cmdArgs.filerInfo[NdmpCopyCmdArgs.srcFiler].pathName, 
                    cmdArgs.filerInfo[NdmpCopyCmdArgs.dstFiler].pathName);
                    
        // This must run before checkLevel, checkFileSystem and checkForcedOption. It removes
        // LEVEL, FILESYSTEM and EXCLUDE_PATH, so running it later would erase the values those
        // methods write.
        cmdArgs.envVar = checkEnvVars (cmdArgs.envVar);
        
        cmdArgs.filerInfo[NdmpCopyCmdArgs.srcFiler].authType = 
            checkAuthType (cmdArgs.filerInfo[NdmpCopyCmdArgs.srcFiler].authType);
        
        cmdArgs.filerInfo[NdmpCopyCmdArgs.dstFiler].authType = 
            checkAuthType (cmdArgs.filerInfo[NdmpCopyCmdArgs.dstFiler].authType);
        
        cmdArgs.envVar = checkLevel (cmdArgs.levelSpec, cmdArgs.level, cmdArgs.envVar);
        
        // FILESYSTEM receives the source path exactly as given; a trailing slash is kept, because
        // checkFilerPath strips it only from its local copies.
        cmdArgs.envVar = checkFileSystem (cmdArgs.envVar, cmdArgs.filerInfo[NdmpCopyCmdArgs.srcFiler].pathName);
        
        cmdArgs.envVar = checkForcedOption (cmdArgs.forced, cmdArgs.envVar);
        
        cmdArgs = checkFilerAuth (cmdArgs);
    
        return cmdArgs;
    }

    // also modifies and returns the set argument
    protected static NdmpCopyCmdArgs checkFilerAuth(NdmpCopyCmdArgs cmdArgs)
        throws NdmpCopyCmdException
    {
        cmdArgs.filerInfo[NdmpCopyCmdArgs.srcFiler] =
            checkAuthNeeded (cmdArgs.filerInfo[NdmpCopyCmdArgs.srcFiler]);

        cmdArgs.filerInfo[NdmpCopyCmdArgs.dstFiler] =
            checkAuthNeeded (cmdArgs.filerInfo[NdmpCopyCmdArgs.dstFiler]);

        String sfname = cmdArgs.filerInfo[NdmpCopyCmdArgs.srcFiler].filerName;
        String dfname = cmdArgs.filerInfo[NdmpCopyCmdArgs.dstFiler].filerName;

        NdmpFilerInfo sfInfo = cmdArgs.filerInfo[NdmpCopyCmdArgs.srcFiler];
        NdmpFilerInfo dfInfo = cmdArgs.filerInfo[NdmpCopyCmdArgs.dstFiler];

        // same filer on both sides: share the credentials given for either one
        if (0 == sfname.compareTo (dfname))
        {
            if (null == sfInfo.usrName)
            {
                if (null == dfInfo.usrName)
                    throw new NdmpCopyCmdException("Invalid username specified");

                sfInfo.usrName = dfInfo.usrName;
                sfInfo.usrPasswd = dfInfo.usrPasswd;
            }
            else if (null == dfInfo.usrName)
            {
                dfInfo.usrName = sfInfo.usrName;
                dfInfo.usrPasswd = sfInfo.usrPasswd;
            }
        }

        return cmdArgs;
    }

    protected static String checkFilerName (String filerName)
        throws NdmpCopyCmdException
    {
        if ((null == filerName) ||
            (filerName.equals("")))
            throw new NdmpCopyCmdException ("You have to supply both a source and destination filer hostname");

        return filerName;
    }
    
    protected static void checkFilerPath (String srcFilerName, String dstFilerName, String srcFilerPath, String dstFilerPath)
        throws NdmpCopyCmdException
    {
        if ((null == srcFilerPath) ||
            (srcFilerPath.equals("")))
            throw new NdmpCopyCmdException ("Invalid source path");
            
        if ((null == dstFilerPath) ||
            (dstFilerPath.equals("")))
            throw new NdmpCopyCmdException ("Invalid destination path");

        // Stripping changes only the local copies used for comparison, so "/vol/a/" and "/vol/a"
        // on one filer count as the same path. Only one trailing slash is removed.
        if (srcFilerPath.endsWith("/")) 
            srcFilerPath = srcFilerPath.substring(0, srcFilerPath.length()-1);
            
        if (dstFilerPath.endsWith("/")) 
            dstFilerPath = dstFilerPath.substring(0, dstFilerPath.length()-1);

        boolean pathEqual = (0 == dstFilerPath.compareTo(srcFilerPath)) ? true : false;

        if (null == srcFilerName)
            throw new NdmpCopyCmdException ("Invalid source filer name");

        if (null == dstFilerName)
            throw new NdmpCopyCmdException ("Invalid destination filer name");
            
        // The same path is allowed when the filer names differ.
        if ((0 == srcFilerName.compareTo(dstFilerName)) && pathEqual)
            throw new NdmpCopyCmdException ("Same source and destination path");
    }

    /**
     * A null list is replaced by the defaults. Removing a name that is not present has no effect.
     */
    protected static Properties checkEnvVars (Properties envVar)
    {
        if (null == envVar)
           envVar = NdmpCopyCmdArgs.getDefaultEnvVarList();
           
        for (int i=0; i < BlockedEnvVarList.length; i++)
            envVar.remove(BlockedEnvVarList[i]);

        return envVar;
    }
    
    protected static Properties checkLevel (boolean levelSpec, int level, Properties envVar)
    	throws NdmpCopyCmdException
    {
    	// Without -l the level becomes 0 whatever the field holds, so increment-forever mode also
    	// produces LEVEL=0.
    	if (levelSpec == false)
    		level = 0;
    		
        // Only levels 0 to 2 pass; for example, -l 3 throws "Invalid  level 3".
        if ((level < 0) ||
            (level > 2))
            throw new NdmpCopyCmdException ("Invalid  level " + level);
    	
    	//set the level value in the envVar
    	if (null == envVar)
           envVar = NdmpCopyCmdArgs.getDefaultEnvVarList();
        envVar.put("LEVEL", String.valueOf(level));
        
        return envVar;
    }

    protected static Properties checkFileSystem  (Properties envVar, String pathName)
    {
        if (null == envVar)
           envVar = NdmpCopyCmdArgs.getDefaultEnvVarList();
           
        envVar.put("FILESYSTEM", pathName);
        
        return envVar;
    }

    /**
     * Null becomes "md5", and any other value is returned unchanged; the syntax checker accepts
     * only "text" or "md5" for -st and -dt.
     */
    protected static String checkAuthType(String authType)
    	throws NdmpCopyCmdException
    {
		if (null == authType)
		{
			authType = new String("md5"); // set default
			return authType;
		}
		
		return authType;
    }

    protected static Properties checkForcedOption (boolean forced, Properties envVar)
    {
        if (null == envVar)
           envVar = NdmpCopyCmdArgs.getDefaultEnvVarList();
        
        // With the force flag set, EXCLUDE_PATH stays absent, because checkEnvVars has already
        // removed any value the user gave. With the single current entry the value is "/etc"; two
        // entries a and b would give "a\nb".
        if (! forced)
        {
            String val = new String("");
            
            for (int i = 0; i < ExcludeFiles.length; i++)
            {
                if (i != 0)
                    val = val + "\n";
                    
                val = val + ExcludeFiles[i];    
            }
            
            envVar.put("EXCLUDE_PATH", val);
        }
            
        return envVar;
    }
    
    /**
     * Sets authNeeded whenever the filer name is not the empty string, and never clears the flag.
     * It needs a non-null filerName, which checkFilerName has already ensured.
     */
    protected static NdmpFilerInfo checkAuthNeeded (NdmpFilerInfo fInfo)
    {
        String hostName = "";
        
        if (fInfo.filerName.compareTo(hostName) != 0)
            fInfo.authNeeded = true;
        
        return fInfo;
    }
    
    

}
