package com.st.stm32cube.ide.mpu.ide.internal.services;

import com.st.stm32cube.ide.mpu.ide.services.IMPUTargetService;
import com.st.stm32cube.ide.mpu.ide.services.IMPUTargetServiceListener;
import com.st.stm32cube.ide.mpu.ide.ui.status.MPUWorkbenchWindowControlContribution;
import com.st.stm32cube.ide.mpu.remote.ssh.utils.RemoteUtil;

import java.util.ArrayList;

import org.eclipse.remote.core.IRemoteConnection;
import org.eclipse.ui.PlatformUI;

/**
 * Provided service to manipulate MPU connected target
 *
 */
public class MPUTargetService implements IMPUTargetService {
    
    // The selected target host
    private String targetAddr;
    private IRemoteConnection host;
    
    // The selected target serial Port
    private String targetSerialPort;
    
    // The target state
    private int targetState;
    
    // The listeners
    private ArrayList<IMPUTargetServiceListener> serviceListeners = new ArrayList<>();

    // TODO check multi threaded impact
    // The serial lock
    private boolean serialLock;
    
    // The MPUTarget start stop target status widget
    private MPUWorkbenchWindowControlContribution widget;
    
    
    /* (non-Javadoc)
     * @see com.st.stm32cube.ide.mpu.ide.services.IMPUTargetService#getConnectedTargetAddress()
     */
    @Override
    public String getConnectedTargetAddress() {
        return targetAddr;
    }

    /* (non-Javadoc)
     * @see com.st.stm32cube.ide.mpu.ide.services.IMPUTargetService#getConnectedTargetSerialPort()
     */
    @Override
    public String getConnectedTargetSerialPort() {
        return targetSerialPort;
    }
    
    /* (non-Javadoc)
     * @see com.st.stm32cube.ide.mpu.ide.services.IMPUTargetService#getConnectedTargetState()
     */
    @Override
    public int getConnectedTargetState() {
        return targetState;
    }
    
    /* (non-Javadoc)
     * @see com.st.stm32cube.ide.mpu.ide.services.IMPUTargetService#addListener(com.st.stm32cube.ide.mpu.ide.services.IMPUTargetServiceListener)
     */
    @Override
    public void addListener(IMPUTargetServiceListener listener) {
        // Duplicates are not checked, so a listener added twice is notified twice; remove drops
        // one occurrence.
        serviceListeners.add(listener);
    }

    /* (non-Javadoc)
     * @see com.st.stm32cube.ide.mpu.ide.services.IMPUTargetService#removeListener(com.st.stm32cube.ide.mpu.ide.services.IMPUTargetServiceListener)
     */
    @Override
    public void removeListener(IMPUTargetServiceListener listener) {
        serviceListeners.remove(listener);
    }
    
    /* (non-Javadoc)
     * @see com.st.stm32cube.ide.mpu.ide.services.IMPUTargetService#setTargetAddr(java.lang.String)
     */
    @Override
    public void setTargetAddr(String targetAddr) {
        this.targetAddr = targetAddr;
        // The host is refreshed only for a non-empty address; null or empty keeps the previous
        // connection in host.
        if(targetAddr!=null && !targetAddr.isEmpty()) {
        	
        	setHostConnection(RemoteUtil.getHostConnection(targetAddr, true));
        }
        // Listeners are notified even when the address is null or empty.
        fireNewTargetAddr();
    }

    /* (non-Javadoc)
     * @see com.st.stm32cube.ide.mpu.ide.services.IMPUTargetService#setTargetSerialPort(java.lang.String)
     */
    @Override
    public void setTargetSerialPort(String targetSerialPort) {
        this.targetSerialPort = targetSerialPort;
        fireNewSerialPort();
    }

    /* (non-Javadoc)
     * @see com.st.stm32cube.ide.mpu.ide.services.IMPUTargetService#setTargetState(int)
     */
    @Override
    public void setTargetState(int targetState) {
        this.targetState = targetState;
        fireNewTargetState();
    }
    
    /**
     * Fire the new connected target address to the listeners
     */
    private void fireNewTargetAddr() {
        // Listeners run on the caller's thread in registration order. Adding or removing a
        // listener from inside a callback makes ArrayList.forEach throw
        // ConcurrentModificationException.
        serviceListeners.forEach(l -> l.newTargetAddr(targetAddr));
    }

    /**
     * Fire the new connected target serial port to the listeners
     */
    private void fireNewSerialPort() {
        serviceListeners.forEach(l -> l.newTargetSerialPort(targetSerialPort));
    }
    
    /**
     * Fire the new connected target state to the listeners
     */
    private void fireNewTargetState() {
        serviceListeners.forEach(l -> l.newTargetState(targetState));
    }

    @Override
    public synchronized void serialLock() {
        // This is only a flag and never blocks; locking an already locked port succeeds silently,
        // so callers must test isSerialLock first.
        this.serialLock = true;
        serviceListeners.forEach(l -> l.serialLocked());
    }

    @Override
    public synchronized void serialUnlock() {
        this.serialLock = false;
        serviceListeners.forEach(l -> l.serialUnocked());
    }

    @Override
    public boolean isSerialLock() {
        return serialLock;
    }

    @Override
    public void requestTargetStatusWidgetStart() {
        
        // Until a widget is registered, start and stop requests are silently dropped.
        if (widget != null) {
            // asyncExec returns at once; the widget starts later on the UI thread.
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    widget.doStart();
                }
            });
        }
    }

    @Override
    public void requestSyncTargetStatusWidgetStart() {
        
        if (widget != null) {
            // Blocks the caller, not the UI thread, until the widget has finished a run.
            widget.doSyncStart();
        }
    }

    @Override
    public void requestTargetStatusWidgetStop() {
        
        if (widget != null) {
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
                @Override
                public void run() {
                    widget.doStop();
                }
            });
        }
    }

    /**
     * Passing null turns all later widget requests into no-ops.
     */
    public void setTargetStatusWidget(MPUWorkbenchWindowControlContribution widget) {
        this.widget=widget;
    }

    /* (non-Javadoc)
	 * @see com.st.stm32cube.ide.mpu.ide.services.IMPUTargetService#getHostConnection()
	 */
	@Override
	public IRemoteConnection getHostConnection() {
		return host;
	}

	/**
	 * @param host the host to set
	 */
	private void setHostConnection(IRemoteConnection host) {
		this.host = host;
	}

}
