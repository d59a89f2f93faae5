/*
 * Stand-in for the activator of the MPU serial plug-in: its preference store holds the serial
 * settings ("serial_device_name", "serial_unlock").
 */
package com.st.stm32cube.ide.mpu.remote.serial;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class MPUSerialPlugin extends AbstractUIPlugin {

    private static MPUSerialPlugin plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static MPUSerialPlugin getDefault() {
        return plugin;
    }
}
