/*
 * Shared constants for the plug-in: its identifier, the name of the bundle's resources directory,
 * and error texts for minimal-project template failures.
 */
package com.st.stm32cube.ide.mpu.ide;

public interface IMPUIdeConstants {

    /**
     * Set once, when the interface is initialized; before the plug-in has started,
     * getUniqueIdentifier returns the literal plug-in ID.
     */
    public static final String PLUGIN_ID = MPUIdePlugin.getUniqueIdentifier();
    
    public static final String RESOURCES_DIRECTORY = "resources";
    
    // Error Messages

    public static final String INTERNAL_ERROR_MINIMAL_TEMPLATE = "Creating minimal project error";
    public static final String INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG0 = "Create minimal project failure: cannot read template source";
    public static final String INTERNAL_ERROR_MINIMAL_TEMPLATE_MSG1 = "Create minimal project failure: cannot copy template";
    
}
