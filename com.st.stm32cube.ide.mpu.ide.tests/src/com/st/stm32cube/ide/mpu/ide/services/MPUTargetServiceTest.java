/*
 * Exercises the target service both as the shared workbench service and as a fresh instance built
 * by its factory. A recording listener turns each callback into a string in the events list, so a
 * test can compare the exact order of notifications with the order of its setter calls. The second
 * test also covers empty and null addresses, a listener that has been removed and widget requests
 * made on a service without a widget.
 */
package com.st.stm32cube.ide.mpu.ide.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.st.stm32cube.ide.mpu.ide.internal.services.MPUServiceFactory;
import com.st.stm32cube.ide.mpu.ide.internal.services.MPUTargetService;
import com.st.stm32cube.ide.mpu.remote.ssh.utils.RemoteUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

public class MPUTargetServiceTest {

    private final List<String> events = new ArrayList<>();

    private final IMPUTargetServiceListener listener = new AbstractMPUTargetServiceListener() {
        @Override
        public void newTargetAddr(String addr) {
            events.add("addr " + addr);
        }

        @Override
        public void newTargetState(int state) {
            events.add("state " + state);
        }

        @Override
        public void newTargetSerialPort(String port) {
            events.add("port " + port);
        }

        @Override
        public void serialLocked() {
            events.add("locked");
        }

        @Override
        public void serialUnocked() {
            events.add("unlocked");
        }
    };

    @Test
    public void listenersOfTheWorkbenchServiceHearEveryChange() {
        IMPUTargetService service = PlatformUI.getWorkbench().getService(IMPUTargetService.class);
        assertTrue(service instanceof MPUTargetService);
        // The lookup gives the same object every time, so the listener is removed in finally;
        // otherwise it would go on hearing later tests.
        assertSame(service, PlatformUI.getWorkbench().getService(IMPUTargetService.class));

        service.addListener(listener);
        try {
            service.setTargetAddr("127.0.0.2");
            service.setTargetSerialPort("/dev/ttyACM7");
            service.setTargetState(IMPUTargetService.ONLINE | IMPUTargetService.IDLE);
            service.serialLock();
            assertTrue(service.isSerialLock());
            service.serialUnlock();
            // ONLINE | IDLE arrives as state 10, and each call gives one event in call order.
            assertEquals(List.of("addr 127.0.0.2", "port /dev/ttyACM7", "state 10", "locked", "unlocked"), events);
            assertNotNull(service.getHostConnection());
            // The host connection is the one RemoteUtil returns for the last address that was set.
            assertSame(RemoteUtil.getHostConnection("127.0.0.2", false), service.getHostConnection());
        } finally {
            service.removeListener(listener);
        }
    }

    @Test
    public void emptyAddressesRemovedListenersAndMissingWidget() {
        // This instance comes straight from the factory, separate from the shared workbench
        // service.
        MPUTargetService service = (MPUTargetService) new MPUServiceFactory().create(IMPUTargetService.class, null, null);
        // The factory gives null for a type it does not serve.
        assertNull(new MPUServiceFactory().create(IMPUTargetServiceListener.class, null, null));

        service.addListener(listener);
        service.setTargetAddr("127.0.0.3");
        service.setTargetAddr("");
        service.setTargetAddr(null);
        // Empty and null addresses still notify; string concatenation prints null as "null".
        assertEquals(List.of("addr 127.0.0.3", "addr ", "addr null"), events);
        assertNull(service.getConnectedTargetAddress());
        // The empty and null addresses leave the host connection on the last real address.
        assertSame(RemoteUtil.getHostConnection("127.0.0.3", false), service.getHostConnection());

        service.removeListener(listener);
        service.setTargetState(IMPUTargetService.ONLINE);
        service.serialLock();
        // After removal, neither the state change nor the lock adds an event, so the count stays
        // at three.
        assertEquals(3, events.size());

        // With no widget, these requests are only expected not to throw.
        service.requestTargetStatusWidgetStart();
        service.requestSyncTargetStatusWidgetStart();
        service.requestTargetStatusWidgetStop();
    }
}
