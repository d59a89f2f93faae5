/*
 * Hands out one descriptor instance, created when the class is initialized and shared by every
 * caller of getInstance.
 */
package com.st.stm32cube.ide.mpu.ide.core;

import com.st.stm32cube.ide.mcu.ide.registry.IIdeExtensionDescriptor;
import com.st.stm32cube.ide.mcu.ide.registry.IIdeExtensionDescriptorProvider;

public class IdeExtensionDescriptorProvider implements IIdeExtensionDescriptorProvider {

    private static final IIdeExtensionDescriptor ideExtensionDescriptor = new IdeExtensionDescriptor();

    @Override
    public IIdeExtensionDescriptor getInstance() {
        return ideExtensionDescriptor;
    }

}
