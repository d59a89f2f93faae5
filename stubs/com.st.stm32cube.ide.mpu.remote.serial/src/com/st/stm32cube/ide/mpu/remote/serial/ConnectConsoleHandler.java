/*
 * Stand-in for the serial plug-in's "Open Serial Console" command: while its dialog is open, the
 * default port counts as having a connected console.
 */
package com.st.stm32cube.ide.mpu.remote.serial;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class ConnectConsoleHandler extends AbstractHandler {

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        String[] ports = SerialConsoleManager.getSerialPorts();
        if (ports.length == 0) {
            throw new ExecutionException("No serial port found"); //$NON-NLS-1$
        }
        SerialConsoleManager.consoles.add(ports[0]);
        try {
            MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Serial Console", //$NON-NLS-1$
                    "Serial console connected to " + ports[0] + ".\nClose to disconnect."); //$NON-NLS-1$ //$NON-NLS-2$
        } finally {
            SerialConsoleManager.consoles.remove(ports[0]);
        }
        return null;
    }
}
