/*
 * Looks up the contributions to the IDE extension descriptor point and instantiates the provider
 * from the one that is expected. It then asks the provider's descriptor about MPU support, using a
 * throwaway workspace project for the project-specific question.
 */
package com.st.stm32cube.ide.mpu.ide.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.ide.mcu.ide.registry.IIdeExtensionDescriptor;
import com.st.stm32cube.ide.mcu.ide.registry.IIdeExtensionDescriptorProvider;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.junit.jupiter.api.Test;

public class IdeExtensionDescriptorProviderTest {

    @Test
    public void theRegistryFindsTheMpuSupport() throws Exception {
        IConfigurationElement[] providers = Platform.getExtensionRegistry()
                .getConfigurationElementsFor("com.st.stm32cube.ide.mcu.ide.registry.ideExtensionDescriptors");
        // Exactly one contribution is expected, and it must come from the MPU IDE bundle.
        assertEquals(1, providers.length);
        assertEquals("com.st.stm32cube.ide.mpu.ide", providers[0].getContributor().getName());
        IIdeExtensionDescriptorProvider provider = (IIdeExtensionDescriptorProvider) providers[0].createExecutableExtension("class");
        IIdeExtensionDescriptor descriptor = provider.getInstance();
        // The provider must return the same descriptor object on every call.
        assertSame(descriptor, provider.getInstance());

        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("linux");
        // The project is created but never opened, and the finally block deletes it so later tests
        // find the workspace without it.
        project.create(null);
        try {
            assertTrue(descriptor.isMpuSupportCapable());
            assertFalse(descriptor.isOpenSTLinuxMpuSupportCapable());
            assertFalse(descriptor.doPromoteOpenSTLinux(project));
        } finally {
            project.delete(true, null);
        }
    }
}
