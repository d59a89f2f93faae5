/*
 * Stand-in for the serial console manager of the MPU serial plug-in: real serial I/O on a tty
 * device file. The ports are the configured "serial_device_name" and any /dev/ttyACM*; a command
 * goes to the first of them, the default port.
 */
package com.st.stm32cube.ide.mpu.remote.serial;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.remote.core.IRemoteConnection;

public class SerialConsoleManager {

    private static final String EXIT_MARKER = "__SERIAL_EXIT_"; //$NON-NLS-1$
    private static final Pattern EXIT_PATTERN = Pattern.compile(EXIT_MARKER + "(\\d+)"); //$NON-NLS-1$
    private static final long ANSWER_TIMEOUT = 2000;

    /** Ports whose serial console is open */
    static final List<String> consoles = new CopyOnWriteArrayList<>();

    public static class SerialCommandResult {
        /** The connection to the port; its "serial.portName" attribute is the port */
        public IRemoteConnection connection;
        public int exitCode;
        public String output;
    }

    public static class SerialConsoleException extends Exception {
        private static final long serialVersionUID = 1L;

        public SerialConsoleException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class SerialConsoleDeviceNotFoundException extends SerialConsoleException {
        private static final long serialVersionUID = 1L;

        public SerialConsoleDeviceNotFoundException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class SerialConsoleCommandFailedException extends SerialConsoleException {
        private static final long serialVersionUID = 1L;

        public SerialConsoleCommandFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * @return the existing ports: the configured device first, then the /dev/ttyACM* devices
     */
    public static String[] getSerialPorts() {
        List<String> ports = new ArrayList<>();
        String configured = MPUSerialPlugin.getDefault().getPreferenceStore().getString("serial_device_name"); //$NON-NLS-1$
        if (!configured.isEmpty() && new File(configured).exists()) {
            ports.add(configured);
        }
        File[] acm = new File("/dev").listFiles((dir, name) -> name.startsWith("ttyACM")); //$NON-NLS-1$ //$NON-NLS-2$
        if (acm != null) {
            Arrays.sort(acm);
            for (File f : acm) {
                if (!ports.contains(f.getPath())) {
                    ports.add(f.getPath());
                }
            }
        }
        return ports.toArray(new String[0]);
    }

    /**
     * @return the open serial consoles of the port, by port name
     */
    public static List<String> getConnectedSerialConsoles(String port) {
        return consoles.stream().filter(c -> c.equals(port)).collect(Collectors.toList());
    }

    /**
     * Writes the command to the default port. When waitResult is set, the shell's exit status is
     * echoed after a marker and the answer is read until that marker or the time-out; without the
     * marker (e.g. a U-Boot prompt) the result carries what was read and exit code -1. The stand-in
     * has no console view, so showConsole changes nothing.
     */
    public static SerialCommandResult sendDefaultCommand(String command, boolean showConsole, boolean waitResult)
            throws SerialConsoleException {
        String[] ports = getSerialPorts();
        if (ports.length == 0) {
            throw new SerialConsoleDeviceNotFoundException("No serial port found", null); //$NON-NLS-1$
        }
        SerialCommandResult result = new SerialCommandResult();
        result.connection = Map.of("serial.portName", ports[0])::get; //$NON-NLS-1$
        FileInputStream in;
        FileOutputStream out;
        try {
            in = new FileInputStream(ports[0]);
            out = new FileOutputStream(ports[0]);
        } catch (IOException e) {
            throw new SerialConsoleDeviceNotFoundException("Cannot open " + ports[0], e); //$NON-NLS-1$
        }
        try (in; out) {
            // Output left from an earlier command is dropped
            byte[] buf = new byte[4096];
            while (in.available() > 0) {
                in.read(buf);
            }
            out.write((command + "\n" + (waitResult ? "echo " + EXIT_MARKER + "$?\n" : "")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            StringBuilder answer = new StringBuilder();
            Matcher exit = EXIT_PATTERN.matcher(answer);
            long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT;
            while (waitResult && !exit.reset().find() && System.currentTimeMillis() < deadline) {
                if (in.available() > 0) {
                    answer.append(new String(buf, 0, in.read(buf), StandardCharsets.ISO_8859_1));
                } else {
                    Thread.sleep(20);
                }
            }
            boolean exited = waitResult && exit.reset().find();
            result.exitCode = exited ? Integer.parseInt(exit.group(1)) : waitResult ? -1 : 0;
            result.output = exited ? answer.substring(0, exit.start()) : answer.toString();
            return result;
        } catch (IOException | InterruptedException e) {
            throw new SerialConsoleCommandFailedException("Command failed on " + ports[0], e); //$NON-NLS-1$
        }
    }
}
