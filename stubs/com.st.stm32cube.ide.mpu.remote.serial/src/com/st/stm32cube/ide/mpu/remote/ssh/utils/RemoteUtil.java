/*
 * Stand-in for the MPU SSH utilities plug-in: host connections by address, a reachability check
 * and the address found in ifconfig output.
 */
package com.st.stm32cube.ide.mpu.remote.ssh.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.remote.core.IRemoteConnection;

public class RemoteUtil {

    private static final int REACHABLE_TIMEOUT = 500;
    private static final Pattern INET_PATTERN = Pattern.compile("inet (?:addr:)?(\\d{1,3}(?:\\.\\d{1,3}){3})"); //$NON-NLS-1$
    private static final Map<String, IRemoteConnection> connections = new ConcurrentHashMap<>();

    /**
     * @return the connection to the address, created when missing and create is set; its
     *         "address" attribute is the address
     */
    public static IRemoteConnection getHostConnection(String addr, boolean create) {
        if (!create) {
            return connections.get(addr);
        }
        return connections.computeIfAbsent(addr, a -> Map.of("address", a)::get); //$NON-NLS-1$
    }

    public static boolean isReachable(String addr) {
        if (addr == null || addr.isEmpty()) {
            return false;
        }
        try {
            return InetAddress.getByName(addr).isReachable(REACHABLE_TIMEOUT);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @return the first IPv4 address of an "inet addr:" or "inet " line, or "" when there is none
     */
    public static String extractIpFromOutput(String output) {
        Matcher m = INET_PATTERN.matcher(output);
        return m.find() ? m.group(1) : ""; //$NON-NLS-1$
    }
}
