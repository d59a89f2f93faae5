/*
 * Stand-in for the common project creation plug-in.
 */
package com.st.stm32cube.common.projectcreation.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class ProjectUtilities {

    /**
     * @return whether the project's description lists the nature
     * @throws CoreException when the description cannot be read, e.g. for a closed project
     */
    public static boolean hasProjectNature(IProject project, String natureId) throws CoreException {
        return project.getDescription().hasNature(natureId);
    }
}
