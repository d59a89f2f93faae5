/*
 * Runs the status widget against a board process and watches the states it publishes through the
 * target service. Before each test the widget is set to Always, the delay to one second, the UBOOT
 * setting off and the widget on. Cleanup resets those settings and kills the board and its
 * children. The stop and sync-start tests add listeners that wait on the UI thread, which checks
 * that the service neither deadlocks nor leaves an updater running.
 */
package com.st.stm32cube.ide.mpu.ide.ui.status;

import static com.st.stm32cube.ide.mpu.ide.UiTestHelper.find;
import static com.st.stm32cube.ide.mpu.ide.UiTestHelper.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.ide.mpu.ide.services.AbstractMPUTargetServiceListener;
import com.st.stm32cube.ide.mpu.ide.services.IMPUTargetService;
import com.st.stm32cube.ide.mpu.remote.serial.MPUSerialPlugin;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The widget polls the board stand-in, started on a pseudo-terminal that the serial setting names.
 */
public class MPUWorkbenchWindowControlContributionTest {

    private final IPreferenceStore store = MCUPreferencesPlugin.getDefault().getPreferenceStore();
    private final IMPUTargetService service = PlatformUI.getWorkbench().getService(IMPUTargetService.class);
    private String port;
    private Process board;

    /**
     * Values are stored as strings via toString, on the UI thread.
     */
    private void set(IPreferenceStore prefs, String key, Object value) {
        Display.getDefault().syncExec(() -> prefs.setValue(key, value.toString()));
    }

    private void startBoard(boolean uboot) throws Exception {
        // The script path comes from the boardScript system property, and --uboot goes before the
        // port when asked for.
        board = new ProcessBuilder(uboot ? new String[] { "sh", System.getProperty("boardScript"), "--uboot", port }
                : new String[] { "sh", System.getProperty("boardScript"), port }).inheritIO().start();
        // The port path sits in a new temporary directory, so its existence means the board script
        // has created it.
        waitUntil("the board", 5000, () -> new File(port).exists());
    }

    private void waitForState(int state) throws InterruptedException {
        // The timeout message prints the state in binary so the set bits are easy to read.
        waitUntil("state " + Integer.toBinaryString(state), 15000, () -> service.getConnectedTargetState() == state);
    }

    @BeforeEach
    public void pointTheSerialSettingAtTheBoard() throws Exception {
        port = Files.createTempDirectory("board").resolve("tty").toString();
        set(MPUSerialPlugin.getDefault().getPreferenceStore(), "serial_device_name", port);
        set(store, MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY, MPUTargetStatusPreferencePage.PREF_WIDGET_VISIBILITY_ALWAYS);
        set(store, MPUTargetStatusPreferencePage.PREF_WIDGET_DELAY, 1);
        set(store, MPUTargetStatusPreferencePage.PREF_WIDGET_UBOOT, false);
        set(store, MPUTargetStatusPreferencePage.PREF_WIDGET_STATE, true);
    }

    @AfterEach
    public void stopTheWidgetAndTheBoard() {
        MPUTargetStatusPreferencePageTest.restoreWidgetDefaults();
        if (board != null) {
            // The children are destroyed first, since destroying only the sh process could leave
            // the processes it started still running.
            board.descendants().forEach(ProcessHandle::destroy);
            board.destroy();
        }
    }

    @Test
    public void findsTheIdleBoardItsPortAndAddress() throws Exception {
        startBoard(false);
        // An idle board should show as ONLINE, NETUP and IDLE, on this port and at 127.0.0.1.
        waitUntil("the idle board", 15000, () -> service.getConnectedTargetState() == (IMPUTargetService.ONLINE | IMPUTargetService.NETUP | IMPUTargetService.IDLE)
                && port.equals(service.getConnectedTargetSerialPort()) && "127.0.0.1".equals(service.getConnectedTargetAddress()));
    }

    @Test
    public void noPortUbootPromptAutoResetAndStop() throws Exception {
        // With no board on the port, the state is 0.
        waitForState(0);

        startBoard(true);
        waitForState(IMPUTargetService.ONLINE | IMPUTargetService.UBOOT);
        set(store, MPUTargetStatusPreferencePage.PREF_WIDGET_UBOOT, true);
        waitForState(IMPUTargetService.ONLINE | IMPUTargetService.NETUP | IMPUTargetService.IDLE);

        // Stop chosen while a run is under way: the run that resyncs the service's state
        AbstractMPUTargetServiceListener stopper = new AbstractMPUTargetServiceListener() {
            @Override
            public void newTargetState(int state) {
                // The zero that the test sets is ignored, so the stop comes at the first state a
                // run publishes.
                if (state != 0) {
                    service.requestTargetStatusWidgetStop();
                    // The empty syncExec makes the listener wait for the UI thread, as a listener
                    // that updates widgets would.
                    Display.getDefault().syncExec(() -> {});
                }
            }
        };
        service.addListener(stopper);
        service.setTargetState(0);
        // The run already under way still completes and publishes the idle state.
        waitForState(IMPUTargetService.ONLINE | IMPUTargetService.NETUP | IMPUTargetService.IDLE);
        service.removeListener(stopper);
        // 2.5 seconds is more than twice the one-second delay, so a live updater would have run
        // again.
        Thread.sleep(2500);
        assertEquals(0, Arrays.stream(Job.getJobManager().find(null)).filter(j -> j.getName().equals("Target Status Updater")).count());
        service.setTargetState(0);
        Thread.sleep(2500);
        assertEquals(0, service.getConnectedTargetState());
    }

    @Test
    public void syncStartFromAThreadWaitsForARunThatTellsAUiListener() throws Exception {
        set(store, MPUTargetStatusPreferencePage.PREF_WIDGET_STATE, false);
        waitUntil("the stopped widget", 5000, () -> find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Label.class,
                l -> "Stopped".equals(l.getText())) != null);
        // A nonzero state lets the last check see a run reset it; no board is started, so the port
        // path does not exist.
        service.setTargetState(0b1);
        AbstractMPUTargetServiceListener uiListener = new AbstractMPUTargetServiceListener() {
            @Override
            public void newTargetState(int state) {
                Display.getDefault().syncExec(() -> {});
            }
        };
        service.addListener(uiListener);
        try {
            // The start is called off the UI thread and waits for a run whose listener needs the
            // UI thread; the ten-second limit turns a deadlock into a failure.
            assertTimeoutPreemptively(Duration.ofSeconds(10), service::requestSyncTargetStatusWidgetStart);
        } finally {
            service.removeListener(uiListener);
        }
        assertEquals(0, service.getConnectedTargetState());
    }
}
