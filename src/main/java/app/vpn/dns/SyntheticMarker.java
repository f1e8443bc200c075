/*
 * Memberless type taken as the last parameter of Packet's header constructors.
 */
package app.vpn.dns;

public class SyntheticMarker {}
