/*
 * Stand-in for the IDE extension registry plug-in: the class registered to its
 * "ideExtensionDescriptors" extension point.
 */
package com.st.stm32cube.ide.mcu.ide.registry;

public interface IIdeExtensionDescriptorProvider {

    IIdeExtensionDescriptor getInstance();
}
