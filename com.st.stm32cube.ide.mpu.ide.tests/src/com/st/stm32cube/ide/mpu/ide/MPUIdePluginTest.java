/*
 * Checks, inside a running workbench, that the MPU IDE plug-in becomes active and exposes its
 * identifier, its configuration folder, its four colour light icons and its resource folder.
 */
package com.st.stm32cube.ide.mpu.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

public class MPUIdePluginTest {

    @Test
    public void startsInTheWorkbench() throws Exception {
        Bundle bundle = Platform.getBundle(MPUIdePlugin.PLUGIN_ID);
        // Loading a class through the bundle comes before the state check because, under OSGi lazy
        // activation, class loading is what starts a bundle.
        bundle.loadClass(MPUIdePlugin.class.getName());
        assertEquals(Bundle.ACTIVE, bundle.getState());
        assertNotNull(MPUIdePlugin.getDefault());
        assertEquals("com.st.stm32cube.ide.mpu.ide", MPUIdePlugin.getUniqueIdentifier());

        File confLoc = MPUIdePlugin.getPluginConfigurationLocation();
        assertTrue(confLoc.isDirectory());
        assertEquals(MPUIdePlugin.PLUGIN_ID, confLoc.getName());
        assertEquals(new File(Platform.getConfigurationLocation().getURL().getPath()), confLoc.getParentFile());

        for (String color : new String[] { "red", "orange", "green", "gray" }) {
            // With false, createImage gives null instead of a placeholder when the icon cannot be
            // loaded, so the assertion catches a missing file.
            Image image = MPUIdePlugin.getImageDescriptor("icons/" + color + "-light.png").createImage(false);
            assertNotNull(image, color);
            image.dispose();
        }
        assertTrue(new File(MPUIdePlugin.getResourceLocation()).isDirectory());
    }
}
