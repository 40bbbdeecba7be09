package org.apache.synapse.transport.http.conn;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One captured chunk of an outgoing request: the bytes written to the socket, the id of the
 * message they belong to and a snapshot of that message's properties. Immutable.
 */
public class ReplayRecord {

    private final String messageId;
    private final Map<String, Object> metadata;
    private final byte[] data;

    public ReplayRecord(String messageId, Map<String, Object> metadata, byte[] data) {
        this.messageId = messageId;
        this.metadata = metadata == null ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, Object>(metadata));
        this.data = data == null ? null : data.clone();
    }

    public String getMessageId() {
        return messageId;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public byte[] getData() {
        return data == null ? null : data.clone();
    }
}
