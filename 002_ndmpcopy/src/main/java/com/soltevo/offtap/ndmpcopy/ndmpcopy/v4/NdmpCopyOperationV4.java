/*
 * Sets up the data connection between the two filers for an NDMP version 4 copy. The destination
 * filer (index 1) is sent a DATA_LISTEN request for a TCP endpoint. The connection type and
 * address list from its reply are then sent unchanged in a DATA_CONNECT request to the source
 * filer (index 0). Listen must come before connect because the connect arguments come only from
 * the listen reply. Each failed step, whether building a message, getting a reply or reading the
 * reply data, is reported through abort with the same message.
 */
package com.soltevo.offtap.ndmpcopy.ndmpcopy.v4;

import com.soltevo.offtap.ndmpcopy.messages.NdmpMessage;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageFactory;
import com.soltevo.offtap.ndmpcopy.messages.data.v4.NdmpMessageDataListenRReplyV4;
import com.soltevo.offtap.ndmpcopy.messages.data.v4.NdmpTcpAddress;
import com.soltevo.offtap.ndmpcopy.ndmpcopy.NdmpCopyData;
import com.soltevo.offtap.ndmpcopy.ndmpcopy.NdmpCopyOperation;
import com.soltevo.offtap.ndmpcopy.util.NdmpCons;
import com.soltevo.offtap.ndmpcopy.util.NdmpFatalException;

public class NdmpCopyOperationV4
    extends NdmpCopyOperation
{
    public NdmpCopyOperationV4(NdmpCopyData copyData) 
    {
        super(copyData);
    }
    
    @Override
    public void setupCopyConnection()
        throws NdmpFatalException
    {
        NdmpMessage msg = null;
        NdmpMessage rmsg = null;
        Object[] arg = null;
        Class[] argT = null;
        NdmpMessageFactory msgFact = null;
        NdmpMessageDataListenRReplyV4 msgData = null;
        
        // DataListen call to the Destination Filer
        msgFact = copyData.filerData[1].msgFactory;
        // argT and arg are parallel arrays: argT[i] gives the declared type of the value in
        // arg[i], so int.class matches the boxed Integer.
        argT = new Class[1];
        argT[0] = int.class;
        arg = new Object[1];
        arg[0] = new Integer(1); // TCP type

        msg = msgFact.createRequestMessage(NdmpCons.NDMP_DATA_LISTEN,
                                           argT,
                                           arg);
        if (null == msg)
        {
            copyData.debugLog.println(20,
                                      "Request message creation failed for DataListen");
            abort("Connection setup for transfer failed");
        }

        // The first argument of sendMessage is the filer index, the same index used into
        // copyData.filerData.
        rmsg = sendMessage(1,
                           msg,
                           NdmpCons.NDMP_DATA_LISTEN);
        if (null == rmsg)
        {
            abort("Connection setup for transfer failed");
        }
        
        try
        {
            // The reply data must be the version 4 listen reply, because its connection type and
            // connect_addr fields supply the arguments for DATA_CONNECT.
            msgData = (NdmpMessageDataListenRReplyV4)rmsg.getMsgData();
        }
        catch (ClassCastException cCE)
        {
            abort (cCE, 
                   "Connection setup for transfer failed");
        }
        
        // Issue the DataConnect Call to the Source Filer
        argT = new Class[2];
        argT[0] = int.class;
        argT[1] = NdmpTcpAddress[].class;
        arg = new Object[2];
        // The destination's listen type and addresses are passed through unchanged, so the source
        // filer connects to the endpoint the destination opened.
        arg[0] = new Integer(msgData.dataConnectionType);
        arg[1] = msgData.connect_addr;

        // This switches to the source filer's factory, because the connect request goes to filer
        // 0.
        msgFact = copyData.filerData[0].msgFactory;
        msg = msgFact.createRequestMessage(NdmpCons.NDMP_DATA_CONNECT,
                                           argT,
                                           arg);
        if (null == msg)
        {
            copyData.debugLog.println(20,
                                      "Request message creation failed for DataConnect");
            abort ("Connection setup for transfer failed");
        }

        rmsg = null;
        rmsg = sendMessage (0,
                            msg,
                            NdmpCons.NDMP_DATA_CONNECT);
        
        if (null == rmsg)
        {
            abort ("Connection setup for transfer failed");
        }
   }
    
}
