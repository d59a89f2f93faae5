/*
 * Stand-in for Eclipse Remote's connection interface, published only on p2 sites: the one member
 * that the MPU plug-ins call.
 */
package org.eclipse.remote.core;

/**
 * Eclipse Remote's interface also declares getName, open, close, isOpen and getService, which this
 * stub leaves out.
 */
public interface IRemoteConnection {

    String getAttribute(String key);
}
