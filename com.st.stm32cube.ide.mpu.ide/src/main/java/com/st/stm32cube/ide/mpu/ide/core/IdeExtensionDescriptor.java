/*
 * Declares MPU support available but OpenSTLinux MPU support unavailable, so OpenSTLinux promotion
 * is declined for every project.
 */
package com.st.stm32cube.ide.mpu.ide.core;

import com.st.stm32cube.ide.mcu.ide.registry.IIdeExtensionDescriptor;

import org.eclipse.core.resources.IProject;

public class IdeExtensionDescriptor implements IIdeExtensionDescriptor {

    @Override
    public boolean isMpuSupportCapable() {
        return true;
    }

    @Override
    public boolean doPromoteOpenSTLinux(IProject project) {
        // The project argument is ignored, so the answer follows the capability flag alone.
        return isOpenSTLinuxMpuSupportCapable();
    }

    @Override
    public boolean isOpenSTLinuxMpuSupportCapable() {
        return false;
    }

}
