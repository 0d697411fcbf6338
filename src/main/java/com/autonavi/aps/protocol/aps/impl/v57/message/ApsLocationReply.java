/*
 * Decodes a protobuf-encoded location reply into plain public fields spread over nested message
 * classes. Each class overrides readField, which receives the raw tag (field number shifted left
 * three bits, OR'd with the wire type) and reads one value from the ProtoReader. Nested messages
 * are built by creating a fresh instance and calling readFrom between pushLimit and popLimit.
 * Repeated fields (versions, stations, service items) append, while singular fields overwrite, so
 * the last occurrence wins. Most classes skip unknown tags, but Station, its Wi-Fi classes and
 * ServiceItem return false instead.
 */
package com.autonavi.aps.protocol.aps.impl.v57.message;

import com.autonavi.aps.protocol.aps.common.proto.ProtoMessage;
import com.autonavi.aps.protocol.aps.common.proto.ProtoReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Top-level reply whose fields keep Java defaults (0 or null) unless their tag appears, except
 * versions and payload, which start empty.
 */
public class ApsLocationReply extends ProtoMessage {
    public int code;
    public String message;
    public List<Station> stations;
    public List<Header> versions = new ArrayList<>();
    public ServiceInfo serviceInfo;
    public AppInfo appInfo;
    public CellRecord cellRecord;
    public StatusInfo statusInfo;
    public byte[] payload = new byte[0];

    /**
     * Each call consumes one field for the given tag and returns true for every tag, known or not.
     * Tag 8 is field 1 with wire type 0 (1<<3|0), tag 18 is field 2 with wire type 2 (2<<3|2), and
     * 122 is field 15 with wire type 2 (15<<3|2).
     */
    @Override public boolean readField(int tag, ProtoReader input) throws IOException {
        switch (tag) {
            case 8: // [1]
                this.code = input.readInt32();
                return true;
            case 18: // [2]
                this.message = input.readString();
                return true;
            case 26: // [3]
                // versions starts as an empty list, but the field is public, so a caller may have
                // set it to null; the check recreates it before appending.
                if (this.versions == null) {
                    this.versions = new ArrayList<>();
                }
                // Each occurrence of tag 26 appends one new Header, so three Header entries on the
                // wire give a list of size three in wire order. The value pushLimit returns is
                // handed back to popLimit after readFrom, so keep the pair together and in this
                // order around the nested read.
                int limit = pushLimit(input);
                this.versions.add((Header) new Header().readFrom(input));
                popLimit(input, limit);
                return true;
            // Singular submessages (fields 4 to 7) are built from a fresh instance each time, so a
            // repeated occurrence replaces the earlier object instead of merging into it.
            case 34: // [4]
                int limit2 = pushLimit(input);
                this.serviceInfo = (ServiceInfo) new ServiceInfo().readFrom(input);
                popLimit(input, limit2);
                return true;
            case 42: // [5]
                int limit3 = pushLimit(input);
                this.appInfo = (AppInfo) new AppInfo().readFrom(input);
                popLimit(input, limit3);
                return true;
            case 50: // [6]
                int limit4 = pushLimit(input);
                this.cellRecord = (CellRecord) new CellRecord().readFrom(input);
                popLimit(input, limit4);
                return true;
            case 58: // [7]
                int limit5 = pushLimit(input);
                this.statusInfo = (StatusInfo) new StatusInfo().readFrom(input);
                popLimit(input, limit5);
                return true;
            case 66: // [8]
                // Unlike versions, stations has no initializer, so a reply with no field 8 leaves
                // it null; callers must check for null rather than for an empty list.
                if (this.stations == null) {
                    this.stations = new ArrayList<>();
                }
                int limit6 = pushLimit(input);
                this.stations.add((Station) new Station().readFrom(input));
                popLimit(input, limit6);
                return true;
            // payload keeps its zero-length initializer when field 15 is absent, so an empty reply
            // yields an empty array here rather than null.
            case 122: // [15]
                this.payload = input.readBytes();
                return true;
            default:
                // skipField receives the full tag, whose low three bits carry the wire type, so
                // unrecognised fields are passed over instead of failing the parse.
                input.skipField(tag);
                return true;
        }
    }

    /**
     * Header fields start at 1, 2 and 3, so a Header with no fields on the wire keeps those values
     * rather than zero.
     */
    public static class Header extends ProtoMessage {
        public long major = 1;
        public long minor = 2;
        public int revision = 3;

        @Override public boolean readField(int tag, ProtoReader input) {
            switch (tag) {
                case 8: // [1]
                    // The value is read as int32 and widened into the long field major; minor
                    // below is filled the same way.
                    this.major = input.readInt32();
                    return true;
                case 16: // [2]
                    this.minor = input.readInt32();
                    return true;
                case 24: // [3]
                    this.revision = input.readInt32();
                    return true;
                default:
                    input.skipField(tag);
                    return true;
            }
        }
    }

    /**
     * Field numbers jump from 7 to 12, so tags for fields 8 through 11 fall to skipField; raw
     * stays null if field 12 is absent.
     */
    public static class CellRecord extends ProtoMessage {
        public int mcc;
        public int mnc;
        public int lac;
        public int cid;
        public String operator;
        public int signal;
        public long timestamp;
        public byte[] raw;

        @Override public boolean readField(int tag, ProtoReader input) {
            switch (tag) {
                case 8: // [1]
                    this.mcc = input.readInt32();
                    return true;
                case 16: // [2]
                    this.mnc = input.readInt32();
                    return true;
                case 24: // [3]
                    this.lac = input.readInt32();
                    return true;
                case 32: // [4]
                    this.cid = input.readInt32();
                    return true;
                case 42: // [5]
                    this.operator = input.readString();
                    return true;
                case 48: // [6]
                    // readSInt32 decodes a zigzag-encoded varint, so wire value 1 becomes -1 and
                    // wire value 4 becomes 2; the sender must encode signal as sint32 for negative
                    // values to come out right.
                    this.signal = input.readSInt32();
                    return true;
                case 56: // [7]
                    // timestamp is read as a 64-bit varint into a long, unlike the 32-bit cell
                    // fields above.
                    this.timestamp = input.readInt64();
                    return true;
                case 98: // [12]
                    this.raw = input.readBytes();
                    return true;
                default:
                    input.skipField(tag);
                    return true;
            }
        }
    }

    /**
     * Fields 5 and 6 use WifiDetail while 7 and 8 use WifiInfo, so only detail and extra can carry
     * a rank.
     */
    public static class Station extends ProtoMessage {
        public double latitude;
        public double longitude;
        public double accuracy;
        public String name;
        public WifiInfo primary;
        public WifiInfo secondary;
        public WifiDetail detail;
        public WifiDetail extra;
        public int type;

        /**
         * Tags without a case return false and read nothing, unlike the outer reply, which skips
         * them and returns true.
         */
        @Override public boolean readField(int tag, ProtoReader input) throws IOException {
            switch (tag) {
                case 8: // [1]
                    this.latitude = input.readDouble();
                    return true;
                case 16: // [2]
                    this.longitude = input.readDouble();
                    return true;
                case 24: // [3]
                    this.accuracy = input.readDouble();
                    return true;
                case 34: // [4]
                    this.name = input.readString();
                    return true;
                case 42: // [5]
                    int limit = pushLimit(input);
                    this.detail = (WifiDetail) new WifiDetail().readFrom(input);
                    popLimit(input, limit);
                    return true;
                case 50: // [6]
                    int limit2 = pushLimit(input);
                    this.extra = (WifiDetail) new WifiDetail().readFrom(input);
                    popLimit(input, limit2);
                    return true;
                case 58: // [7]
                    int limit3 = pushLimit(input);
                    this.primary = (WifiInfo) new WifiInfo().readFrom(input);
                    popLimit(input, limit3);
                    return true;
                case 66: // [8]
                    int limit4 = pushLimit(input);
                    this.secondary = (WifiInfo) new WifiInfo().readFrom(input);
                    popLimit(input, limit4);
                    return true;
                case 72: // [9]
                    this.type = input.readInt32();
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Fields 1 to 6 are mapped here; any other tag returns false without reading from the
         * input.
         */
        public static class WifiInfo extends ProtoMessage {
            public String key;
            public String value;
            public double lat;
            public double lng;
            public String label;
            public int level;

            @Override public boolean readField(int tag, ProtoReader input) {
                switch (tag) {
                    case 10: // [1]
                        this.key = input.readString();
                        return true;
                    case 18: // [2]
                        this.value = input.readString();
                        return true;
                    case 24: // [3]
                        this.lat = input.readDouble();
                        return true;
                    case 32: // [4]
                        this.lng = input.readDouble();
                        return true;
                    case 42: // [5]
                        this.label = input.readString();
                        return true;
                    case 48: // [6]
                        this.level = input.readInt32();
                        return true;
                    default:
                        return false;
                }
            }
        }

        /**
         * rank is field 7 (tag 56 = 7<<3|0); every other tag is delegated to WifiInfo, so fields 1
         * to 6 decode as in the parent and any further tag returns false from there.
         */
        public static class WifiDetail extends WifiInfo {
            public int rank;

            @Override public boolean readField(int tag, ProtoReader input) {
                switch (tag) {
                    case 56: // [7]
                        this.rank = input.readInt32();
                        return true;
                }
                // Falling through to super keeps the parent's field mapping in one place; a tag
                // added to WifiInfo is picked up here without change.
                return super.readField(tag, input);
            }
        }
    }

    /**
     * The String field named tag is shadowed inside readField by the int parameter of the same
     * name, so this.tag is needed to reach the field.
     */
    public static class StatusInfo extends ProtoMessage {
        public boolean enabled;
        public String tag;

        @Override public boolean readField(int tag, ProtoReader input) {
            switch (tag) {
                case 8: // [1]
                    this.enabled = input.readBool();
                    return true;
                case 18: // [2]
                    this.tag = input.readString();
                    return true;
                default:
                    input.skipField(tag);
                    return true;
            }
        }
    }

    /**
     * Past field 9 the cases are not grouped by type: tag 82 (field 10) is the repeated
     * ServiceItem list, while tags 90 through 114 are string fields 11 to 14.
     */
    public static class ServiceInfo extends ProtoMessage {
        public String imei;
        public String imsi;
        public String model;
        public String brand;
        public String os;
        public String osVersion;
        public String carrier;
        public String network;
        public String language;
        public String timezone;
        public String country;
        public String region;
        public String channel;
        public List<ServiceItem> items = new ArrayList<>();

        @Override public boolean readField(int tag, ProtoReader input) throws IOException {
            switch (tag) {
                case 10:
                    this.imei = input.readString();
                    return true;
                case 18:
                    this.imsi = input.readString();
                    return true;
                case 26:
                    this.model = input.readString();
                    return true;
                case 34:
                    this.brand = input.readString();
                    return true;
                case 42:
                    this.os = input.readString();
                    return true;
                case 50:
                    this.osVersion = input.readString();
                    return true;
                case 58:
                    this.carrier = input.readString();
                    return true;
                case 66:
                    this.network = input.readString();
                    return true;
                case 74:
                    this.language = input.readString();
                    return true;
                case 82:
                    // items starts empty but is public and may have been nulled, so it is
                    // recreated before the append; each tag 82 adds exactly one item.
                    if (this.items == null) {
                        this.items = new ArrayList<>();
                    }
                    int limit = pushLimit(input);
                    this.items.add((ServiceItem) new ServiceItem().readFrom(input));
                    popLimit(input, limit);
                    return true;
                case 90:
                    this.timezone = input.readString();
                    return true;
                case 98:
                    this.country = input.readString();
                    return true;
                case 106:
                    this.region = input.readString();
                    return true;
                case 114:
                    this.channel = input.readString();
                    return true;
                default:
                    input.skipField(tag);
                    return true;
            }
        }

        /**
         * Field 15 (tag 122) holds raw bytes and stays null if absent; tags without a case return
         * false instead of being skipped.
         */
        public static class ServiceItem extends ProtoMessage {
            public String title;
            public String author;
            public String summary;
            public int count;
            public int offset;
            public int limit;
            public String token;
            public String scheme;
            public String host;
            public String path;
            public byte[] hash;

            @Override public boolean readField(int tag, ProtoReader input) {
                switch (tag) {
                    case 10: // [1]
                        this.title = input.readString();
                        return true;
                    case 18: // [2]
                        this.author = input.readString();
                        return true;
                    case 26: // [3]
                        this.summary = input.readString();
                        return true;
                    case 32: // [4]
                        this.count = input.readInt32();
                        return true;
                    case 40: // [5]
                        this.offset = input.readInt32();
                        return true;
                    case 48: // [6]
                        this.limit = input.readInt32();
                        return true;
                    case 58: // [7]
                        this.path = input.readString();
                        return true;
                    case 66: // [8]
                        this.host = input.readString();
                        return true;
                    case 74: // [9]
                        this.scheme = input.readString();
                        return true;
                    case 82: // [10]
                        this.token = input.readString();
                        return true;
                    case 122: // [15]
                        this.hash = input.readBytes();
                        return true;
                    default:
                        return false;
                }
            }
        }
    }

    /**
     * Only fields 1 and 2 are mapped; unknown tags are skipped, so extra fields on the wire do not
     * stop the parse.
     */
    public static class AppInfo extends ProtoMessage {
        public String appKey;
        public String appVersion;

        @Override public boolean readField(int tag, ProtoReader input) {
            switch (tag) {
                case 10: // [1]
                    this.appKey = input.readString();
                    return true;
                case 18: // [2]
                    this.appVersion = input.readString();
                    return true;
                default:
                    input.skipField(tag);
                    return true;
            }
        }
    }
}
