/*
 * Holds the settings taken from the ndmpcopy command line: the source and destination filer
 * details, the incremental level with its flags, the debug level, the force flag and the
 * environment variables. The syntax checker fills a default-constructed instance, and the
 * semantics checker then completes it in place. The static helpers map a filer index to display
 * labels and build a fresh default environment list.
 */
package com.soltevo.offtap.ndmpcopy.ndmpcopycmd;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebug;

import java.util.Properties;

public class NdmpCopyCmdArgs
{
	/**
	 * This array has exactly two entries, indexed by srcFiler (0) and dstFiler (1). Other code
	 * also indexes it directly with the literals 0 and 1.
	 */
	public NdmpFilerInfo[] filerInfo;
	/**
	 * The level counts only when levelSpec is true; otherwise the semantics check replaces it with
	 * 0.
	 */
	public int level;
    public int debugLevel;
    public boolean  forced;
    /**
     * This flag is true only when the -l option was given on the command line.
     */
    public boolean levelSpec;
    public boolean incrForever;
    /**
     * The list stays null until the -e option supplies one; the semantics checks then fill in
     * defaults.
     */
    public Properties  envVar;
    
    /**
     * These are the only two values that isValidFilerID accepts.
     */
    public static final int srcFiler       = 0;
    public static final int dstFiler       = 1;

    public NdmpCopyCmdArgs() 
    {
    	filerInfo = new NdmpFilerInfo[2];
    	filerInfo[srcFiler] = new NdmpFilerInfo();
    	filerInfo[dstFiler] = new NdmpFilerInfo();

    	levelSpec = false;
    	incrForever = false;
    	level = 0;
    	// The default debug level is 20; the -d option raises it to 50. The forced flag and envVar
    	// keep their defaults of false and null.
    	debugLevel = 20;
	}

    public NdmpCopyCmdArgs (NdmpFilerInfo[] filerInfo,
    						int level,
                            int debugLevel,
                            boolean forced,
                            Properties envVar,
                            boolean levelSpec) 
    {
    	this.filerInfo = filerInfo;
    	this.level = level;
        this.debugLevel = debugLevel;
    	this.levelSpec = levelSpec;
    	incrForever = false;
        this.forced = forced;
        this.envVar = envVar;
	}

    public NdmpCopyCmdArgs (NdmpFilerInfo[] filerInfo,
    						boolean incrForever,
                            int debugLevel,
                            boolean forced,
                            Properties envVar,
                            boolean levelSpec) 
    {
    	// This is the increment-forever variant: the level is fixed at 0 and levelSpec at false,
    	// so LEVEL later resolves to 0.
    	this.filerInfo = filerInfo;
    	level = 0;
        this.debugLevel = debugLevel;
    	this.levelSpec = false;
    	this.incrForever = incrForever;
        this.forced = forced;
        this.envVar = envVar;
	}
    
    public NdmpCopyCmdArgs(NdmpCopyCmdArgs args) 
    {
    	// The copy is shallow: the filerInfo array and the envVar object are shared with args, so
    	// a change made through either instance shows in both.
    	this.filerInfo = args.filerInfo;
    	this.level = args.level;
    	this.debugLevel = args.debugLevel;
        this.envVar = args.envVar;
        this.forced = args.forced;
        this.levelSpec = args.levelSpec;
        this.incrForever = args.incrForever;
	}
    
    /**
     * Maps the index to a label: 0 gives "source", 1 gives "destination", and any other value, for
     * example 2, gives "Unknown filer".
     */
    public static final String filer (int filer)
    {
        if (! isValidFilerID (filer))
            return new String ("Unknown filer");
            
        return new String ((filer == srcFiler) ? "source": "destination");
    }
    
    public static final boolean isValidFilerID (int filer)
    {
        if ((srcFiler != filer) &&
            (dstFiler != filer))
            return false;

        return true;
    }

    public static final String filerType (int filer)
    {
        if (! isValidFilerID (filer))
            return new String ("Unknown Filer");
            
        // The source side runs the dump and the destination side runs the restore.
        return new String ((filer == srcFiler) ? "dump": "restore");
    }

    public static final Properties getDefaultEnvVarList()
    {
        // Each call returns a new object, so a caller can add or remove entries without affecting
        // other callers.
        Properties defEnvVar = new Properties();
        defEnvVar.put("EXTRACT", "N");
        
        return defEnvVar;
    }
        
    public void dbgPrintCmdArgs()
    {
        String methodname = "dbgPrintCmdArgs";
        NdmpDebug.dbgPrintln(methodname + ": SOURCE FILER");
        // Both filerInfo entries must be non-null, as the constructors without arguments
        // guarantee.
        filerInfo[0].printFilerInfo();
        NdmpDebug.dbgPrintln(methodname + ": DEST FILER");
        filerInfo[1].printFilerInfo();
    	NdmpDebug.dbgPrintln(methodname + ": level = ", String.valueOf(level));
    	NdmpDebug.dbgPrintln(methodname + ": debugLevel = ", String.valueOf(debugLevel));
    	NdmpDebug.dbgPrintln(methodname + ": envVar = ", String.valueOf(envVar));
    	NdmpDebug.dbgPrintln(methodname + ": forced = ", String.valueOf(forced));
    	NdmpDebug.dbgPrintln(methodname + ": levelSpec = ", String.valueOf(levelSpec));
    	NdmpDebug.dbgPrintln(methodname + ": incrForever = ", String.valueOf(incrForever));
    }
    

}
