package com.autonavi.aps.protocol.aps.common.proto;

import java.io.IOException;

/**
 * A message decoded one key at a time: readFrom hands every key to readField until the input, or
 * the limit of the nested message being read, ends.
 */
public abstract class ProtoMessage {

    /**
     * Reads the value of one key. Returning false stops readFrom, leaving the rest of the message
     * unread.
     */
    public abstract boolean readField(int tag, ProtoReader input) throws IOException;

    public ProtoMessage readFrom(ProtoReader input) throws IOException {
        int tag;
        while ((tag = input.readTag()) != 0) {
            if (!readField(tag, input)) {
                break;
            }
        }
        return this;
    }

    /**
     * Reads the length of a nested message and limits the reader to it. The returned previous
     * limit goes back to popLimit once the nested message is read.
     */
    protected int pushLimit(ProtoReader input) {
        return input.pushLimit(input.readInt32());
    }

    /**
     * Moves past whatever the nested message left unread and restores the previous limit.
     */
    protected void popLimit(ProtoReader input, int limit) {
        input.popLimit(limit);
    }
}
