/*
 * Holds the single HostManager, created when this class first loads.
 */
package com.renronix.interstellar;

final class HostManagerHolder {
    static final HostManager INSTANCE = new HostManager();
}
