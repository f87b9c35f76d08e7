/*
 * Checks the form of the command line, reading the arguments through the parser: leading dash
 * options, then a source and a destination of the form [filer:]path, with nothing after them. Each
 * option writes its field into a fresh NdmpCopyCmdArgs, and any unrecognised or malformed option
 * throws. Values not given keep their constructor defaults, or null for names, paths and
 * credentials, for NdmpCopyCmdSemantics to check. The -h option prints usage and returns null at
 * once. The static diagMode flag is shared between checkSyntax and printUsage.
 */
package com.soltevo.offtap.ndmpcopy.ndmpcopycmd;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebug;

import java.util.Properties;

public class NdmpCopyCmdSyntax
{
    /**
     * Accepted values for -st and -dt, compared case-sensitively with equals, so "MD5" is
     * rejected.
     */
    private static String[] validAuthTypes =  { "text", "md5"};

    public static NdmpCopyCmdArgs checkSyntax (NdmpCopyCmdParser parser)
        throws NdmpCopyCmdException
    {
        // i is declared at method level because the -st/-dt check reads it after its loop to tell
        // whether a match was found.
        int i = 0; 
        NdmpCopyCmdArgs cmdArgs = null;
        String token = null;
        // diagMode is static, so it is reset here at the start of every parse.
        diagMode = false;
        String methodname = "checkSyntax";
        
        cmdArgs = new NdmpCopyCmdArgs();
        
        // Each pass handles the current argument. Options that take a value call setNextArg
        // themselves, so the loop's own setNextArg steps past that value.
        do
        {   
            token = parser.getCurArg();
        
            // A null token means no argument is left, for example on an empty command line. The
            // empty-string check protects the charAt(0) below.
            if ((null == token) || (token.equals("")))
                throw new NdmpCopyCmdException("Invalid syntax");
          
        	NdmpDebug.dbgPrintln(methodname + ": saw arg :" + token);
           
            // The first argument without a dash stays current, and checkFilerInfo reads it below
            // as the source.
            if ('-' != token.charAt(0))
            { 
                // we have come out of the dash options.
                break;
            }
           
            // encountered an option
            if (token.length() < 2) // only a dash
                throw new NdmpCopyCmdException("Invalid option " + token);
                
            if (2 == token.length()) // single letter option
            {
                switch (token.charAt(1))
                {
                    case 'd':
                        // The -d option raises the debug level from the default 20 to 50.
                        cmdArgs.debugLevel = 50;
                    break;
                    
                    case 'l':
                        String level;
                        
                        // The -l and -i options exclude each other. The check appears in both
                        // cases because either option may come first.
                        if (cmdArgs.incrForever)
                            throw new NdmpCopyCmdException("Invalid syntax. -l option cannot be specified with -i option");
                        
                        // The level must be the next whole argument: "-l 1" works, but "-l1" has
                        // three characters, falls into the three-character branch, and is rejected
                        // because 'l' is neither s nor d.
                        if (false == parser.setNextArg())
                            throw new NdmpCopyCmdException("Invalid syntax. Level number expected");
                        
                        level = parser.getCurArg();
                        
                        NdmpDebug.dbgPrintln(methodname + ": saw level = " + level);
                        
                        try
                        {
                            // Any int is accepted here; NdmpCopyCmdSemantics.checkLevel limits the
                            // level to 0 to 2.
                            cmdArgs.level = Integer.parseInt(level);
                        }
                        catch (NumberFormatException nfe)
                        {
                            throw new NdmpCopyCmdException("Invalid level number " + level);
                        }
                        
                        cmdArgs.levelSpec = true;
                    break;
                    
                    
                    case 'e':
                         if (false == parser.setNextArg())
                            throw new NdmpCopyCmdException("Invalid syntax. Env variablelist expected");
                        
                        // A repeated -e replaces the whole earlier list, because
                        // checkEnvListSyntax builds a new Properties each time.
                        cmdArgs.envVar = checkEnvListSyntax(parser);
                    break;
                    
                    case 'h':
                        // return immediately on -h
                		printHelpMessage();
                  	    // Any remaining arguments are ignored, and callers must handle the null
                  	    // result.
                  	    return null;
                  	    
                    case 'f':
                        cmdArgs.forced = true;
                    break;
                    
                    case 'i':
                        if (! diagMode)
                            throw new NdmpCopyCmdException("-i option can be used only in the diag mode");
                        
                        if (cmdArgs.levelSpec)
                            throw new NdmpCopyCmdException("Invalid syntax. -l option cannot be specified with -i option");
                        
                        cmdArgs.incrForever = true;
                    break;
                    
                    default:
                        throw new NdmpCopyCmdException("Invalid option " + token);
                }
            }
            else if (3 == token.length())
            {
                // In a three-character option, the second character selects the filer and the
                // third selects the setting, as in -sa, -dt and so on.
                int filerIndex;
                
                switch (token.charAt(1))
                {
                    case 's':  // whether source or destination option
                        filerIndex = NdmpCopyCmdArgs.srcFiler;
                    break;
                    
                    case 'd':
                        filerIndex = NdmpCopyCmdArgs.dstFiler;
                    break;
                    
                    default:
                        throw new NdmpCopyCmdException("Invalid option " + token);
                }
                
                
                
                switch (token.charAt(2))
                {
                    case 'a':// the username and passwd authentication
                        String ntok;

                        if (false == parser.setNextArg())
                            throw new NdmpCopyCmdException("Invalid syntax. Authentication information expected after " + token);

                        // The username runs up to the first colon, and the password is the rest of
                        // the argument. For example, "u:p:q" gives user "u" and password "p:q",
                        // and "u" alone gives an empty password.
                        ntok = parser.nextToken(':');

                        if (ntok.equals(""))
                            throw new NdmpCopyCmdException("Invalid syntax. Filer username expected after " + token);

                        NdmpDebug.dbgPrintln(methodname + ": saw username :" + ntok);

                        cmdArgs.filerInfo[filerIndex].usrName = ntok;

                        ntok = parser.nextToken('\0');

                        NdmpDebug.dbgPrintln(methodname + ": saw password");

                        // we only take first 16 characters of passwd
                        if (ntok.length() > 16)
                            ntok = ntok.substring(0, 16);

                        cmdArgs.filerInfo[filerIndex].usrPasswd = ntok;
                    break;

                    case 't':// auth type
                        String authType;

                        if (false == parser.setNextArg())
                            throw new NdmpCopyCmdException("Invalid syntax. Authentication type  expected after " + token);

                        authType = parser.getCurArg();
                        NdmpDebug.dbgPrintln(methodname + ": saw authtype :" + authType);

                        // The loop leaves i at the matching index, or at validAuthTypes.length
                        // when nothing matches.
                        for (i = 0; i < validAuthTypes.length; i++)
                            if (authType.equals(validAuthTypes[i]))
                                break;

                        if (i >= validAuthTypes.length)
                            throw new NdmpCopyCmdException ("Unknown " +
                                                            ((filerIndex == NdmpCopyCmdArgs.srcFiler) ? "source" : "destination") + 
                                                            " authentication type " + authType);

                        cmdArgs.filerInfo[filerIndex].authType = authType;
                    break;
                    
                    default:
                        throw new NdmpCopyCmdException("Invalid option " + token);  
                }                 
            }
            else
            {
                throw new NdmpCopyCmdException("Invalid option " + token);
            }
                
        }while(false != parser.setNextArg());

        // To get here, only the two filenames and paths remain
        if (null == parser.getCurArg())
            throw new NdmpCopyCmdException("Invalid syntax. Filer name/path expected");
            
        // The source is the argument that ended the option loop and is still current in the
        // parser.
        checkFilerInfo (cmdArgs.filerInfo[NdmpCopyCmdArgs.srcFiler], parser);
        
        if (false == parser.setNextArg())
            throw new NdmpCopyCmdException("Invalid syntax. Destination filer name/path expected");
        
        checkFilerInfo (cmdArgs.filerInfo[NdmpCopyCmdArgs.dstFiler], parser);
        
        // A third positional argument is an error.
        if (false != parser.setNextArg()) // something remains!
        {
            throw new NdmpCopyCmdException("Invalid syntax. Unexpected argument :" + parser.getCurArg());
        }
        
        return cmdArgs;
    }   
    
    protected static void checkFilerInfo (NdmpFilerInfo filerInfo, NdmpCopyCmdParser parser)
        throws NdmpCopyCmdException
    {
        String methodname = "checkFilerInfo";
        
        // Splits the argument at the first colon: "filerA:/vol/x" gives filer "filerA" and path
        // "/vol/x". With no colon, the whole argument becomes the path and the filer name is null;
        // for "/vol/x" the second nextToken returns "" because the cursor is already at the end.
        String fname = parser.nextToken(':');
                
        if (fname.equals(""))
            throw new NdmpCopyCmdException("Invalid syntax. Filer name/path expected");
        
        NdmpDebug.dbgPrintln(methodname + ": saw filername :" + fname);
        
        String fpath = parser.nextToken('\0');
        NdmpDebug.dbgPrintln(methodname + ": saw filerpath :" + fpath);
        
        // if no colon, then it is a path
        if (fpath.equals(""))
        {                                   
            filerInfo.pathName = fname;
            filerInfo.filerName = null;
        }
        else 
        {
            filerInfo.filerName = fname;
            filerInfo.pathName = fpath;
        }
    }
        
    /**
     * Parses one argument of the form NAME=value,NAME=value on top of the defaults, so "A=1,B=2"
     * yields EXTRACT=N, A=1 and B=2, and EXTRACT=Y overrides the default. A trailing comma is
     * tolerated because the empty name that follows comes after a found entry. An empty first name
     * throws. A value may contain '=', because values end only at a comma.
     */
    protected static Properties  checkEnvListSyntax (NdmpCopyCmdParser parser)
        throws  NdmpCopyCmdException
    {
        String methodname = "checkEnvListSyntax";
        Properties  env = NdmpCopyCmdArgs.getDefaultEnvVarList();
        boolean found = false;
        
        do
        {
            String envName = parser.nextToken('=');
    
            if (envName.equals(""))
            {    
                if (! found)
                 throw new NdmpCopyCmdException("Invalid syntax. Empty env name encountered");
            
                break; // no more entries
            }
            
            NdmpDebug.dbgPrintln(methodname + ": saw envname :" + envName);
                    
            String envVal = parser.nextToken(',');
            
            // Both "A=" and a bare "A" lead here: for "A" the name consumes the whole argument and
            // the value comes back empty.
            if (envVal.equals(""))
                throw new NdmpCopyCmdException("Invalid syntax. Env value eexpected after " + envName);
            
            NdmpDebug.dbgPrintln(methodname + ": saw envval :" + envVal);
                    
            env.put (envName, envVal);
            
            found = true;
        } while (true);
            
        return env;
    }
    
    /**
     * The flag is static, so one value is shared by all callers in the process; checkSyntax and
     * printUsage each set it to false when they start.
     */
    private static boolean diagMode = false;
    
	public static void printUsage()
	{
        diagMode = false;
		System.out.println("usage:");
		System.out.println("ndmpcopy [<options>] <source> <destination>");
		System.out.println();
		System.out.println("<source> and <destination> are of the form [<filer>:]<path>");
		System.out.println("options:");
		System.out.println("\t[-sa <username>:<password>]");
		System.out.println("\t[-da <username>:<password>]");
		System.out.println("\t\tsource/destination filer authentication");
		System.out.println("\t[-st { text | md5 }]");
		System.out.println("\t[-dt { text | md5 }]");
		System.out.println("\t\tsource/destination filer authentication type");
		System.out.println("\t\tdefault is md5");
		System.out.println("\t[-l { 0 | 1 | 2 }]");
		System.out.println("\t\tincremental level");
		System.out.println("\t\tdefault is 0");
		if (diagMode)
		{
			System.out.println("\t[-i]");
			System.out.println("\t\tincrement forever");
			System.out.println("\t\tThis option cannot be used in conjunction with -l option");
		}
		System.out.println("\t[-d]");
		System.out.println("\t\tdebug mode");
		System.out.println("\t[-f]");
		System.out.println("\t\tforce flag, to copy system files");
		System.out.println("\t[-h]");
		System.out.println("\t\tdisplay this message");
	}

	/**
	 * Help and usage print the same text.
	 */
	public static void printHelpMessage()
	{
		printUsage();
	}
}
