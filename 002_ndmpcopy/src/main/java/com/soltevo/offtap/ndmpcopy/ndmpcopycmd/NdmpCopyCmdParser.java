/*
 * Walks the command-line array with a two-level cursor: argIdx selects the current argument and
 * curPos is the offset inside it. nextToken cuts the current argument into delimiter-separated
 * pieces. setNextArg moves to the next argument and resets the offset, and getCurArg returns the
 * whole current argument. A token never spans two arguments.
 */
package com.soltevo.offtap.ndmpcopy.ndmpcopycmd;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebug;

public class NdmpCopyCmdParser
{
    private String[] args;
    private int argIdx;
    /**
     * This is the offset in the current argument where the next nextToken call starts; setNextArg
     * resets it to 0.
     */
    private int curPos;
    
    public NdmpCopyCmdParser (String[] args)
    {
        this.args = args;
        curPos = 0;
        argIdx = 0;
    }
    
    /**
     * Returns the trimmed text from curPos up to, but not including, delim, and moves curPos past
     * delim. Passing '\0' takes the rest of the argument. For "user:pass", nextToken(':') gives
     * "user" with curPos 5, nextToken('\0') gives "pass" with curPos 9, and any later call gives
     * "". The current argument must exist.
     */
    public String nextToken (char delim)
        throws NdmpCopyCmdException
    {
        String methodname = "nextToken";
        String retStr = "";
        
        int startPos = curPos;

        NdmpDebug.dbgPrintln(methodname + " : starting @ pos " + startPos + " in current arg :" + args[argIdx]);
        
        // An exhausted argument yields "", which callers treat as meaning nothing more is present.
        if (startPos >= args[argIdx].length())
        {
            NdmpDebug.dbgPrintln(methodname + " : reached end of current arg : " + args[argIdx]);
            return retStr;
        }
        
        char[] theArgs = args[argIdx].toCharArray();
        int theArgslen = theArgs.length;
        int endPos = startPos;
        
        for (; endPos < theArgslen; endPos++)
           if ((('\0' != delim) && (delim == theArgs[endPos]))) 
           {
               NdmpDebug.dbgPrintln(methodname + " : matched delim " + delim + " in arg :" + args[argIdx]);
                 break;
           }
               
     
        retStr = String.valueOf(theArgs, startPos, endPos-startPos);
        retStr = retStr.trim();
        
    	NdmpDebug.dbgPrintln(methodname + " : return string :" + retStr);
    
                
		// The offset steps over the delimiter only when one was found; at the end of the argument,
		// curPos stays at the length.
		if (endPos < theArgslen)
		{
    		endPos++;
		}
      
        curPos = endPos;
    	NdmpDebug.dbgPrintln(methodname + " : leaving @ curPos : " + curPos + " in current arg :" + args[argIdx]);
        
        return retStr;
    }
    
    public boolean setNextArg()
    {
        String methodname = "setNextArg";
        
        // From the last argument, argIdx moves past the end, so getCurArg returns null from then
        // on. For example, with 3 arguments at index 2, argIdx becomes 3 and the method returns
        // false.
        if ((argIdx < 0) ||
            (argIdx >= args.length-1))
        {
            argIdx  = args.length;
            return false;
        }
        
        argIdx++;
        curPos = 0;
    	NdmpDebug.dbgPrintln(methodname + " : set current arg :" + args[argIdx]);
    
        return true;
    }
    
    public String getCurArg()
    {
        String methodname = "getCurArg";
    
    
        if ((argIdx < 0) ||
            (argIdx >= args.length))
        {
            return null;
        }
        
    	NdmpDebug.dbgPrintln(methodname + " : returning cur arg :" + args[argIdx]);
        
        return args[argIdx];
    }
}
