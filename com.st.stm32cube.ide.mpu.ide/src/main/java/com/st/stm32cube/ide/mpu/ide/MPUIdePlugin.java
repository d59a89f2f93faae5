package com.st.stm32cube.ide.mpu.ide;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class MPUIdePlugin extends AbstractUIPlugin {

    // The plug-in ID
    public static final String PLUGIN_ID = "com.st.stm32cube.ide.mpu.ide"; //$NON-NLS-1$

    // The shared instance
    private static MPUIdePlugin plugin;

    /**
     * The constructor
     */
    public MPUIdePlugin() {
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Published only after super.start completes, so getDefault returns null until the bundle
        // is fully started.
        plugin = this;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop, so callers stop seeing the instance while it shuts down.
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance
     *
     * @return the shared instance
     */
    public static MPUIdePlugin getDefault() {
        return plugin;
    }
    
    
    /*
     * Returns the unique identifier of the plug-in
     */
    public static String getUniqueIdentifier() {
        // Before start or after stop there is no bundle to ask, so the constant ID is the
        // fallback.
        if (plugin == null) {
            return PLUGIN_ID;
        }
        return plugin.getBundle().getSymbolicName();
    }
    
    /*
     * Returns a directory under the platform configuration area.
     * The sub-directory is the unique identifier of this plug-in.
     * Eg <conf_loc>/com.st.stm32cube.ide.mpu.ide/
     */
    public static File getPluginConfigurationLocation() {

        final String confLoc = Platform.getConfigurationLocation().getURL().getPath();
        // Uses the constant ID, not getUniqueIdentifier, so the folder name never depends on the
        // started bundle.
        final File plugConfLoc = new File(confLoc, PLUGIN_ID);
        
        // The folder is created only when the configuration area exists. Otherwise the returned
        // File may not exist, and the mkdirs result is not checked.
        if (plugConfLoc.getParentFile().isDirectory()) {
            if (!plugConfLoc.exists()) {
                plugConfLoc.mkdirs();
            }
        }
        
        return plugConfLoc;
    }
    
    /**
     * get an image from the plugin
     *
     * @param path
     *            the path of the image
     * @return the image
     */
    public static ImageDescriptor getImageDescriptor(String path) {
      return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }
    
    /**
     * Handling linked resources in a Java file URL
     */
    public static URI fixFileURL(URL u) {

      // Only file: URLs are accepted; anything else, such as a jar: URL from a packed bundle,
      // throws.
      if (!"file".equals(u.getProtocol())) {
          throw new IllegalArgumentException();
      }
  
      // Going through File escapes characters such as spaces, which URL.toURI would reject with a
      // URISyntaxException.
      return new File(u.getFile()).toURI();
    }
    
    public static String getResourceLocation() throws URISyntaxException, IOException {
        Bundle b = Platform.getBundle(getUniqueIdentifier());
        URL fileURL = b.getEntry(IMPUIdeConstants.RESOURCES_DIRECTORY);
        // This resolves to a file: URL only when the bundle is on disk unpacked; fixFileURL throws
        // otherwise.
        URL resolvedFileURL = FileLocator.resolve(fileURL);
        return new File(fixFileURL(resolvedFileURL)).getAbsolutePath();
      }
}
