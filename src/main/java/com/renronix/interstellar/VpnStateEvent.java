package com.renronix.interstellar;

/**
 * Posted on EventBus by VhostsService whenever the tunnel comes up or goes down.
 */
public class VpnStateEvent {}
