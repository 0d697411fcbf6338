/*
 * Turns hex text from the arguments into bytes, decodes them as an ApsLocationReply and prints its
 * code, message, versions, cell record, stations and payload size.
 */
package com.autonavi.aps.protocol.aps.impl.v57.message;

import com.autonavi.aps.protocol.aps.common.proto.ProtoReader;

import java.io.IOException;

/**
 * Decodes a location reply given as hex on the command line and prints what it holds.
 */
public class DecodeReplyExample {
    public static void main(String[] args) throws IOException {
        String hex = String.join("", args).replaceAll("\\s", "");
        // Two hex digits make one byte, and an odd digit count drops the last digit, so "abc"
        // gives the single byte 0xAB.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Radix 16 gives 0 to 255, and the cast wraps the upper half, so "ac" becomes -84; a
            // pair that is not hex throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        ApsLocationReply reply = (ApsLocationReply) new ApsLocationReply().readFrom(new ProtoReader(bytes));

        System.out.println("code: " + reply.code);
        System.out.println("message: " + reply.message);
        for (ApsLocationReply.Header version : reply.versions) {
            System.out.println("version: " + version.major + "." + version.minor + "." + version.revision);
        }
        ApsLocationReply.CellRecord cell = reply.cellRecord;
        if (cell != null) {
            System.out.println("cell: mcc " + cell.mcc + ", mnc " + cell.mnc + ", lac " + cell.lac + ", cid " + cell.cid
                    + ", operator " + cell.operator + ", signal " + cell.signal);
        }
        // An absent stations field decodes to null, while absent versions and payload give an
        // empty list and an empty array, so only stations needs this check.
        if (reply.stations != null) {
            for (ApsLocationReply.Station station : reply.stations) {
                System.out.println("station: " + station.name + " at " + station.latitude + ", " + station.longitude
                        + " (accuracy " + station.accuracy + ")");
            }
        }
        System.out.println("payload: " + reply.payload.length + " bytes");
    }
}
