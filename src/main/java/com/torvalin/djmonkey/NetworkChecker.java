/*
 * Checks the machine's interfaces through java.net; an interface being up says nothing about
 * reaching any host.
 */
package com.torvalin.djmonkey;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Answers from the machine's own network state, as no Context is handed in.
 */
final class NetworkChecker {
    private NetworkChecker() {}

    /**
     * True when an interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException socketException) {
        }
        // Also reached when listing the interfaces throws SocketException, which is swallowed, so
        // an error reads as no network.
        return false;
    }
}
