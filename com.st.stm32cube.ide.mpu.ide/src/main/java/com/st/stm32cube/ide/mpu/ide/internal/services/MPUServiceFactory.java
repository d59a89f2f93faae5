/*
 * Creates the plug-in's workbench services. A request for the target service interface gets a new
 * target-service object, and any other interface gets null.
 */
package com.st.stm32cube.ide.mpu.ide.internal.services;

import com.st.stm32cube.ide.mpu.ide.services.IMPUTargetService;

import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Factory class in charge of the creation of plugin services
 *
 */
public class MPUServiceFactory extends AbstractServiceFactory {

    /* (non-Javadoc)
     * @see org.eclipse.ui.services.AbstractServiceFactory#create(java.lang.Class, org.eclipse.ui.services.IServiceLocator, org.eclipse.ui.services.IServiceLocator)
     */
    @Override
    public Object create(@SuppressWarnings("rawtypes") Class serviceInterface, IServiceLocator parentLocator, IServiceLocator locator) {
        
        // Returning null tells the service framework that this factory does not provide the
        // requested interface.
        if (!IMPUTargetService.class.equals(serviceInterface)) {
            return null;
        }
        
        // Each call builds a fresh instance, with its own listeners and target state.
        return new MPUTargetService();
    }

}
