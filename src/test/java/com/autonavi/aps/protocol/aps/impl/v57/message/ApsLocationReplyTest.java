/*
 * Checks ApsLocationReply decoding by writing replies with a small protobuf writer and reading
 * them back through ProtoReader. A key is the field number shifted left three bits plus the wire
 * type, so 26 is field 3 length-delimited and 48 is field 6 varint. The tests cover every field,
 * defaults for absent fields, skipping unknown outer keys of each wire type, an unknown key ending
 * only the nested message it sits in, and truncated input throwing UncheckedIOException.
 */
package com.autonavi.aps.protocol.aps.impl.v57.message;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.autonavi.aps.protocol.aps.common.proto.ProtoReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import org.junit.Test;

public class ApsLocationReplyTest {

    /** Writes keys and values as the reply's sender would. */
    private static final class Proto {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        /**
         * Writes base-128 groups, low seven bits first, with 0x80 on all but the last group. The
         * unsigned shift makes a negative value end after ten bytes, the most
         * ProtoReader.readInt64 accepts. For 300 this writes 0xAC and then 0x02.
         */
        Proto varint(long value) {
            while ((value & ~0x7FL) != 0) {
                out.write((int) (value & 0x7F) | 0x80);
                value >>>= 7;
            }
            out.write((int) value);
            return this;
        }

        Proto field(int key, long value) {
            return varint(key).varint(value);
        }

        /**
         * A double goes out as its 64 raw bits in a varint, matching ProtoReader.readDouble, so
         * keys such as 24 with wire type 0 carry it.
         */
        Proto field(int key, double value) {
            return field(key, Double.doubleToLongBits(value));
        }

        /**
         * Writes a length prefix and then the raw bytes. The string and nested-message overloads
         * below both end here, so a nested message is its encoded bytes behind their length.
         */
        Proto field(int key, byte[] value) {
            varint(key).varint(value.length);
            out.write(value, 0, value.length);
            return this;
        }

        Proto field(int key, String value) {
            return field(key, value.getBytes(UTF_8));
        }

        Proto field(int key, Proto message) {
            return field(key, message.bytes());
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    private static ApsLocationReply decode(Proto reply) throws IOException {
        return (ApsLocationReply) new ApsLocationReply().readFrom(new ProtoReader(reply.bytes()));
    }

    /**
     * Builds one wifi entry whose text fields derive from key, so assertions can tell the entries
     * apart. Callers may append more fields, as the detail entry does with key 56.
     */
    private static Proto wifi(String key, int level) {
        return new Proto().field(10, key).field(18, "v-" + key).field(24, 1.5).field(32, -2.5)
                .field(42, "label-" + key).field(48, level);
    }

    @Test
    public void decodesEveryFieldOfAReply() throws IOException {
        // Keys 26 and 66 appear twice to show that a repeated key adds list entries in order. The
        // second header sets only its revision.
        Proto reply = new Proto()
                .field(8, 200)
                .field(18, "ok")
                .field(26, new Proto().field(8, 5).field(16, 7).field(24, 9))
                .field(26, new Proto().field(24, 4))
                .field(34, new Proto().field(10, "imei-1").field(74, "zh")
                        .field(82, new Proto().field(10, "title").field(32, 3).field(58, "/p").field(66, "host")
                                .field(74, "https").field(82, "tok").field(122, new byte[] {1, 2}))
                        .field(114, "store"))
                .field(42, new Proto().field(10, "key").field(18, "5.7"))
                .field(50, new Proto().field(8, 460).field(16, 1).field(24, 4321).field(32, 98765)
                        .field(42, "carrier").field(48, 3).field(56, 1_700_000_000_000L).field(98, new byte[] {9}))
                .field(58, new Proto().field(8, 1).field(18, "fresh"))
                .field(66, new Proto().field(8, 39.9).field(16, 116.4).field(24, 25.0).field(34, "home")
                        .field(42, wifi("detail", 1).field(56, 2)).field(50, wifi("extra", 3))
                        .field(58, wifi("primary", 4)).field(66, wifi("secondary", 5)).field(72, 6))
                .field(66, new Proto().field(34, "office"))
                .field(80, 12345)
                .field(122, new byte[] {7, 8, 9});

        ApsLocationReply decoded = decode(reply);

        assertEquals(200, decoded.code);
        assertEquals("ok", decoded.message);
        assertEquals(2, decoded.versions.size());
        assertEquals(5, decoded.versions.get(0).major);
        assertEquals(7, decoded.versions.get(0).minor);
        assertEquals(9, decoded.versions.get(0).revision);
        assertEquals(4, decoded.versions.get(1).revision);
        assertEquals("imei-1", decoded.serviceInfo.imei);
        assertEquals("zh", decoded.serviceInfo.language);
        assertEquals("store", decoded.serviceInfo.channel);
        ApsLocationReply.ServiceInfo.ServiceItem item = decoded.serviceInfo.items.get(0);
        assertEquals("title", item.title);
        assertEquals(3, item.count);
        assertEquals("/p", item.path);
        assertEquals("host", item.host);
        assertEquals("https", item.scheme);
        assertEquals("tok", item.token);
        assertArrayEquals(new byte[] {1, 2}, item.hash);
        assertEquals("key", decoded.appInfo.appKey);
        assertEquals("5.7", decoded.appInfo.appVersion);
        assertEquals(460, decoded.cellRecord.mcc);
        assertEquals(4321, decoded.cellRecord.lac);
        assertEquals(98765, decoded.cellRecord.cid);
        assertEquals("carrier", decoded.cellRecord.operator);
        // The sender wrote 3 for key 48, and zigzag decoding turns 3 into (3 >>> 1) ^ -1 = -2.
        assertEquals(-2, decoded.cellRecord.signal);
        assertEquals(1_700_000_000_000L, decoded.cellRecord.timestamp);
        assertArrayEquals(new byte[] {9}, decoded.cellRecord.raw);
        assertTrue(decoded.statusInfo.enabled);
        assertEquals("fresh", decoded.statusInfo.tag);
        assertEquals(2, decoded.stations.size());
        ApsLocationReply.Station station = decoded.stations.get(0);
        assertEquals(39.9, station.latitude, 0);
        assertEquals(116.4, station.longitude, 0);
        assertEquals(25.0, station.accuracy, 0);
        assertEquals("home", station.name);
        assertEquals("detail", station.detail.key);
        assertEquals(2, station.detail.rank);
        assertEquals("extra", station.extra.key);
        assertEquals("primary", station.primary.key);
        assertEquals("v-primary", station.primary.value);
        assertEquals(1.5, station.primary.lat, 0);
        assertEquals(-2.5, station.primary.lng, 0);
        assertEquals("label-primary", station.primary.label);
        assertEquals(4, station.primary.level);
        assertEquals("secondary", station.secondary.key);
        assertEquals(6, station.type);
        assertEquals("office", decoded.stations.get(1).name);
        assertArrayEquals(new byte[] {7, 8, 9}, decoded.payload);
    }

    @Test
    public void absentFieldsKeepTheirDefaults() throws IOException {
        // With empty input, readTag returns 0 at once, so nothing is read and every field keeps
        // its initial value.
        ApsLocationReply empty = decode(new Proto());
        assertNull(empty.stations);
        assertTrue(empty.versions.isEmpty());
        assertEquals(0, empty.payload.length);

        // A zero-length header still creates a Header, and its unset fields show the defaults 1, 2
        // and 3.
        ApsLocationReply.Header header = decode(new Proto().field(26, new Proto())).versions.get(0);
        assertEquals(1, header.major);
        assertEquals(2, header.minor);
        assertEquals(3, header.revision);
    }

    @Test
    public void unknownOuterKeysOfEveryWireTypeAreSkipped() throws IOException {
        // Keys 81, 93, 98 and 104 are fields 10 to 13 with wire types 1, 5, 2 and 0. skipField
        // therefore moves past 8 bytes, then 4 bytes, then a 2-byte body, then the two-byte varint
        // 300, before key 8 sets code to 7.
        byte[] reply = {
            81, 0, 0, 0, 0, 0, 0, 0, 0, // field 10, fixed 64 bits
            93, 0, 0, 0, 0, // field 11, fixed 32 bits
            98, 2, 0, 0, // field 12, length-delimited
            104, (byte) 0xAC, 2, // field 13, varint 300
            8, 7};
        assertEquals(7, ((ApsLocationReply) new ApsLocationReply().readFrom(new ProtoReader(reply))).code);
    }

    @Test
    public void anUnknownKeyStopsANestedMessageWhileTheOuterGoesOn() throws IOException {
        // Each nested message holds a key the test treats as unknown, followed by a known one.
        // Reading is expected to stop at the unknown key, and popLimit then moves past the rest of
        // that message. Decoding goes on in the parent, down to the final key 8.
        Proto reply = new Proto()
                .field(34, new Proto()
                        .field(82, new Proto().field(10, "kept").field(88, 1).field(82, "dropped"))
                        .field(90, "UTC"))
                .field(66, new Proto().field(34, "kept").field(80, 1).field(72, 6))
                .field(66, new Proto().field(58, new Proto().field(10, "kept").field(56, 1).field(18, "dropped")))
                .field(8, 7);

        ApsLocationReply decoded = decode(reply);

        ApsLocationReply.ServiceInfo.ServiceItem item = decoded.serviceInfo.items.get(0);
        assertEquals("kept", item.title);
        // Key 82 comes after the unknown key 88, so the token is never read. The timezone comes
        // after the item, so it still is.
        assertNull(item.token);
        assertEquals("UTC", decoded.serviceInfo.timezone);
        assertEquals("kept", decoded.stations.get(0).name);
        assertEquals(0, decoded.stations.get(0).type);
        ApsLocationReply.Station.WifiInfo primary = decoded.stations.get(1).primary;
        assertEquals("kept", primary.key);
        // Key 56 sets rank on the detail entry in the first test, yet here it ends the primary
        // entry before its value is read.
        assertNull(primary.value);
        assertEquals(7, decoded.code);
    }

    @Test
    public void aTruncatedReplyThrows() {
        // Declares a five-byte string with only two bytes left, so the skip inside readBytes fails
        // its bounds check.
        byte[] cutString = {18, 5, 'o', 'k'};
        // The station claims ten bytes with only three left, so the check in pushLimit itself
        // throws.
        byte[] cutStation = {66, 10, 34, 1, 'x'};
        // The station's two bytes fit, but its name claims two more bytes past the station's end.
        // The pushed limit makes this throw even though the array still holds two bytes.
        byte[] nameRunningPastItsStation = {66, 2, 34, 2, 8, 1};
        for (byte[] reply : new byte[][] {cutString, cutStation, nameRunningPastItsStation}) {
            assertThrows(UncheckedIOException.class, () -> new ApsLocationReply().readFrom(new ProtoReader(reply)));
        }
    }
}
