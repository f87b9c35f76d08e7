/*
 * Bundles one filer's streams, message reader and message factory; the copy thread keeps two,
 * index 0 for source and 1 for destination, and cleanup closes and then nulls the reader and
 * streams.
 */
package com.soltevo.offtap.ndmpcopy.ndmpcopy;

import com.soltevo.offtap.ndmpcopy.messagereader.NdmpMessageReader;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageFactory;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

/**
 * Groups communication related objects for one of the filers involved in the copy operation.
 */
public class NdmpFilerData {
    public NdmpInput input;
    public NdmpOutput output;
    public NdmpMessageReader msgReader;
    /**
     * Replaced after version negotiation by a factory for the agreed version, and the reader is
     * switched to it too.
     */
    public NdmpMessageFactory msgFactory;


    public NdmpFilerData(NdmpInput input, NdmpOutput output, NdmpMessageReader msgReader, NdmpMessageFactory msgFactory) {
        this.input = input;
        this.output = output;
        this.msgReader = msgReader;
        this.msgFactory = msgFactory;
    }
}
