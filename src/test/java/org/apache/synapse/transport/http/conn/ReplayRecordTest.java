/*
 * Checks that ReplayRecord returns the values passed to its constructor and guards its payload and
 * metadata. The byte array is copied on construction and on every getData call, so changes to
 * either array do not reach the record. Null data stays null, null metadata becomes an empty map,
 * and the returned metadata map rejects changes.
 */
package org.apache.synapse.transport.http.conn;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link ReplayRecord}, verifying the immutability guarantees of the captured data.
 */
public class ReplayRecordTest {

    @Test
    public void testAccessorsReturnConstructorValues() {
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("HTTP_METHOD", "POST");
        byte[] data = "payload".getBytes(StandardCharsets.UTF_8);

        // The same metadata map and byte array are used for the later comparisons, so equal
        // content is all this test checks.
        ReplayRecord record = new ReplayRecord("urn:uuid:1", metadata, data);

        Assert.assertEquals("urn:uuid:1", record.getMessageId());
        Assert.assertEquals("POST", record.getMetadata().get("HTTP_METHOD"));
        Assert.assertArrayEquals(data, record.getData());
    }

    @Test
    public void testDataIsCopiedOnConstructionAndOnRead() {
        byte[] data = "abc".getBytes(StandardCharsets.UTF_8);
        // The record is built from the array before it is changed, so a record that kept the
        // caller's reference would read "xbc".
        ReplayRecord record = new ReplayRecord("id", null, data);

        // Mutating the source array must not affect the record
        data[0] = 'x';
        Assert.assertEquals("Changing the source array must not change the record",
                "abc", new String(record.getData(), StandardCharsets.UTF_8));

        // Mutating the returned array must not affect the record either
        byte[] read = record.getData();
        // Changing the returned copy must leave the next getData call returning "abc" again.
        read[0] = 'y';
        Assert.assertEquals("Changing a returned array must not change the record",
                "abc", new String(record.getData(), StandardCharsets.UTF_8));
    }

    @Test
    public void testNullDataIsAllowed() {
        // Null data is kept as null rather than being replaced by an empty array.
        ReplayRecord record = new ReplayRecord("id", null, null);
        Assert.assertNull(record.getData());
    }

    @Test
    public void testNullMetadataBecomesEmptyMap() {
        ReplayRecord record = new ReplayRecord("id", null, new byte[0]);
        Assert.assertNotNull(record.getMetadata());
        Assert.assertTrue(record.getMetadata().isEmpty());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void testMetadataCannotBeModifiedThroughRecord() {
        ReplayRecord record = new ReplayRecord("id", new HashMap<String, Object>(), new byte[0]);
        // put throws UnsupportedOperationException, which is the exception this test expects.
        record.getMetadata().put("key", "value");
    }
}
