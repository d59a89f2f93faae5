/*
 * Stand-in for the common IDE utilities plug-in.
 */
package com.st.stm32cube.ide.common.utils;

import org.eclipse.ui.PlatformUI;

public class ThreadHelper {

    /**
     * Posts the runnable to the workbench display and returns at once.
     */
    public static void runInUiThreadAsync(Runnable runnable) {
        PlatformUI.getWorkbench().getDisplay().asyncExec(runnable);
    }
}
