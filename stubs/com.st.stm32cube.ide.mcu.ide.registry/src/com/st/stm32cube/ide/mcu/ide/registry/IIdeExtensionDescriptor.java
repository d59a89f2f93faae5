/*
 * Stand-in for the IDE extension registry plug-in: what an IDE extension supports.
 */
package com.st.stm32cube.ide.mcu.ide.registry;

import org.eclipse.core.resources.IProject;

public interface IIdeExtensionDescriptor {

    boolean isMpuSupportCapable();

    boolean doPromoteOpenSTLinux(IProject project);

    boolean isOpenSTLinuxMpuSupportCapable();
}
