/*
 * Stand-in for the MPU project natures plug-in: the nature of an MPU embedded MCU project, with no
 * builder to configure.
 */
package com.st.stm32cube.ide.mpu.projectnatures.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

public class MPUEmbeddedMCUProjectNature implements IProjectNature {

    public static final String NATURE_ID = "com.st.stm32cube.ide.mpu.projectnatures.core.mpuEmbeddedMcuNature"; //$NON-NLS-1$

    private IProject project;

    @Override
    public void configure() {
    }

    @Override
    public void deconfigure() {
    }

    @Override
    public IProject getProject() {
        return project;
    }

    @Override
    public void setProject(IProject project) {
        this.project = project;
    }
}
