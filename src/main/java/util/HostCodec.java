/*
 * decode is the identity: "a.example" comes back as "a.example", and null comes back null.
 */
package util;

/**
 * Turns a stored host setting into the host name. The stored hosts are kept as they are: decode
 * hands its input back.
 */
public class HostCodec {
    public String decode(String host) {
        return host;
    }
}
