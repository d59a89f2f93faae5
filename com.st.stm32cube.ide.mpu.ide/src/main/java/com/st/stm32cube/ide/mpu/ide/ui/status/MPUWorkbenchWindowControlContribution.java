/*
 * Shows the state of a serial-attached MPU target in the workbench status bar as a colored light
 * and a rotating text label. createControl registers the widget with the target service, builds
 * the label, canvas and context menu, then creates a background job. Each job run reads the shared
 * fields targetState, portName and inetAddr, probes serial ports, reachability and an ifconfig
 * command, pushes changes to the service, writes the fields back and queues a redraw through
 * safeUpdate. Start and stop come from the menu, the "widget_state" preference or doSyncStart, and
 * they decide whether update shows live state or "Stopped".
 */
package com.st.stm32cube.ide.mpu.ide.ui.status;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.ide.mpu.ide.MPUIdePlugin;
import com.st.stm32cube.ide.mpu.ide.internal.services.MPUTargetService;
import com.st.stm32cube.ide.mpu.ide.services.IMPUTargetService;
import com.st.stm32cube.ide.mpu.remote.serial.MPUSerialPlugin;
import com.st.stm32cube.ide.mpu.remote.serial.SerialConsoleManager;
import com.st.stm32cube.ide.mpu.remote.ssh.utils.RemoteUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.menus.WorkbenchWindowControlContribution;

/**
 * Status bar widget showing the state of the connected STM32MPU target.
 */
public class MPUWorkbenchWindowControlContribution extends WorkbenchWindowControlContribution implements IPropertyChangeListener{

	// Delay in ms before next re-scheduling of UI job
	private static int RESCHEDULE_DELAY = MCUPreferencesPlugin.getDefault().getPreferenceStore().getInt("widget_delay")*1000;
	/**
	 * Constant false, so every if(DEBUG) trace is skipped; debug() checks it again, which also
	 * silences its one unguarded call.
	 */
	public static final boolean DEBUG = false;
	
	//@formatter:off
	/*
	 * 0   ->  nothing
	 * 2   ->  target connected (serial port found)
	 * 4   ->  IP address known
	 * 8   ->  target idle
	 * 16  ->  connected to serial console (std != uboot prompt)
	 * 32  ->  connected to uboot prompt
	 * 64  ->  launch in process
	 * 128 ->  IP Address is not reachable
	 * 256 ->  USB0 could not get an IP !
	 */
	//@formatter:on
	private Image redImg;
	/**
	 * The four lights are made in createImages and freed in dispose; getImage picks among red,
	 * orange and green, and update compares the canvas image to greenImg by identity.
	 */
	private Image orangeImg;
	private Image greenImg;
	private Image disabledImg;
	private Label statusLabel;
	private Composite statusComp;
	private MenuItem openItem;
	private UIRefreshJob uiRefresh;
	/**
	 * Last known address and port: written by the job at the end of each run, cleared by
	 * propertyChange, and read by getLabel and the copy action.
	 */
	protected String inetAddr;
	protected String portName;
	/**
	 * Bit set of IMPUTargetService flags; each job run starts from it and stores its result back
	 * into it.
	 */
	public int targetState;
	/**
	 * Position in the label rotation; getLabel advances it, and stopping or the 700 ms timer
	 * resets it to 0.
	 */
	private int labelIndex = 0;
	/**
	 * Pool size and rotation modulus; getLabel fills at most four entries: status, device, address
	 * and a no-access note.
	 */
	private final int LABELS_COUNT = 4;
	private MenuItem startItem;
	private MenuItem stopItem;
	private MenuItem copyItem;
	/**
	 * When true and no console holds the port, the job marks LAUNCH instead of sending a command
	 * to the target.
	 */
	private boolean launchOngoing;

	public MPUWorkbenchWindowControlContribution() {
		super();
	}

	public MPUWorkbenchWindowControlContribution(String id) {
		super(id);
	}

	@Override
	public boolean isDynamic() {
		return true;
	}

	@Override
	protected Control createControl(Composite parent) {

		// Register this widget in the target service
		MPUTargetService service = (MPUTargetService) PlatformUI.getWorkbench().getService(IMPUTargetService.class);
		// The cast requires the service to be the MPUTargetService implementation, or a
		// ClassCastException is thrown here.
		service.setTargetStatusWidget(this);

		// Listener to react to widget preference changes
		MCUPreferencesPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
		// propertyChange handles keys from either store; dispose removes both listeners.
		MPUSerialPlugin.getDefault().getPreferenceStore().addPropertyChangeListener(this);
		parent.getParent().setRedraw(true);

		// Images must exist before the canvas takes disabledImg and is sized from getImage.
		createImages();

		// Parent layout creation
		Composite mainComp = new Composite(parent, SWT.NONE);
		GridLayout gLayout = new GridLayout(2, false);
		gLayout.marginTop = -1;
		gLayout.marginHeight = 0;
		gLayout.marginBottom = 0;
		mainComp.setLayout(gLayout);

		statusLabel = new Label(mainComp, SWT.NONE);
		GridData gData = new GridData(SWT.BEGINNING, SWT.CENTER, true, true, 1, 1);
		gData.widthHint = 140;
		statusLabel.setLayoutData(gData);
		
		// Starts gray; the paint listener draws whatever background image update last set, at the
		// origin.
		statusComp = new Canvas(mainComp, SWT.TRANSPARENT);
		statusComp.setBackgroundImage(disabledImg);
		statusComp.addPaintListener(e -> {
				if (!statusComp.isDisposed())
					e.gc.drawImage(statusComp.getBackgroundImage(), 0, 0);
		});

		gData = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
		// The canvas is sized to the light chosen for the initial targetState.
		gData.widthHint = getImage().getImageData().width;
		gData.heightHint = getImage().getImageData().height;
		statusComp.setLayoutData(gData);

		// The menu must exist before the job starts, because doStart and update touch its items;
		// safeUpdate then queues the first redraw.
		createMenu();
		createUIRefreshJob();
		safeUpdate(targetState);

		return mainComp;
	}

	private void createImages() {
		redImg = MPUIdePlugin.getImageDescriptor("icons/red-light.png").createImage();
		orangeImg = MPUIdePlugin.getImageDescriptor("icons/orange-light.png").createImage();
		greenImg = MPUIdePlugin.getImageDescriptor("icons/green-light.png").createImage();
		disabledImg = MPUIdePlugin.getImageDescriptor("icons/gray-light.png").createImage();
	}

	private void createUIRefreshJob() {
		uiRefresh = new UIRefreshJob();

		// Auto-start after 1500 ms happens only if "widget_state" is true; otherwise the job stays
		// idle until started.
		if (MCUPreferencesPlugin.getDefault().getPreferenceStore().getBoolean("widget_state"))
			uiRefresh.start(1500);
		
	}

	/**
	 * Starts on the UI thread, then blocks the caller until the job has finished at least one full
	 * run; must not be called on the UI thread, which the run may need to tell the service's
	 * listeners.
	 */
	public void doSyncStart() {
		PlatformUI.getWorkbench().getDisplay().syncExec(this::doStart);

		// runs is positive after any completed run and only stop resets it, so a job that ran
		// before and was never stopped does not wait; interrupts are swallowed and polling
		// continues.
		while (uiRefresh.runs <= 0) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Schedules the job with no delay and flips the radio items; touches SWT widgets, so it must
	 * run on the UI thread.
	 */
	public void doStart() {
		uiRefresh.start();

		startItem.setEnabled(false);
		startItem.setSelection(true);
		stopItem.setEnabled(true);
		stopItem.setSelection(false);
	}

	private void createMenu() {
		boolean state = MCUPreferencesPlugin.getDefault().getPreferenceStore().getBoolean("widget_state");
		Menu menu = new Menu(statusLabel);

		startItem = new MenuItem(menu, SWT.RADIO);
		stopItem = new MenuItem(menu, SWT.RADIO);
		new MenuItem(menu, SWT.SEPARATOR);
		MenuItem prefsItem = new MenuItem(menu, SWT.PUSH);
		copyItem = new MenuItem(menu, SWT.PUSH);
		openItem = new MenuItem(menu, SWT.PUSH);

		startItem.setText("&Start");
		stopItem.setText("S&top");
		prefsItem.setText("&Preferences...");
		copyItem.setText("&Copy Address");
		openItem.setText("Open Serial &Console");

		// The radio pair mirrors the stored "widget_state", with the active choice disabled.
		startItem.setEnabled(!state);
		startItem.setSelection(state);
		stopItem.setEnabled(state);
		stopItem.setSelection(!state);
		// Stays disabled until update sees a non-empty address.
		copyItem.setEnabled(false);

		statusLabel.setMenu(menu);

		startItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Changing the stored value also notifies propertyChange, which calls doStart as
				// well.
				MCUPreferencesPlugin.getDefault().getPreferenceStore().setValue("widget_state", true);
				doStart();
			}
		});

		stopItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				MCUPreferencesPlugin.getDefault().getPreferenceStore().setValue("widget_state", false);
				doStop();
			}
		});

		prefsItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(PlatformUI
						.getWorkbench().getActiveWorkbenchWindow().getShell(),
						"com.st.stm32cube.ide.mpu.ide.status.pref", null, null);
				// A null dialog means the page id was not found, so an error dialog points to the
				// manual menu path.
				if (dialog != null) {
					dialog.open();
				} else {
					MessageDialog.openError(getWorkbenchWindow().getShell(), "Error...",
							"An error uccured, unable to open the preferences...\n\nTry access it manually through the menu: Windows > Preferences > STM32Cube > Target Status");
				}
			}
		});

		copyItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				// Add the IP addr to the OS Clipboard
				Clipboard clip = new Clipboard(e.display);
				// Copies the current inetAddr as plain text; the clipboard is disposed at once
				// after setting.
				clip.setContents(new Object[] { inetAddr }, new Transfer[] { TextTransfer.getInstance() });
				clip.dispose();
			}
		});

		openItem.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent event) {

				// Execute "Open Serial Console" command
				ICommandService service = PlatformUI.getWorkbench().getService(ICommandService.class);
				Command command = service.getCommand("com.st.stm32cube.ide.mpu.remote.serial.connectconsole");

				// Command failures are logged, not shown to the user.
				if (command != null) {
					try {
						command.executeWithChecks(new ExecutionEvent());
					} catch (ExecutionException | NotDefinedException | NotEnabledException
							| NotHandledException e1) {
						MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.ide", e1);
					}
				}
			}
		});
	}

	@SuppressWarnings("unused")
	private void update(int state) {
		// Redraws can arrive through asyncExec after the widget is gone, so a disposed canvas ends
		// the call.
		if (statusComp.isDisposed())
			return;

		// With the job stopped the widget shows gray "Stopped" and restarts the rotation at the
		// first label.
		if (!uiRefresh.shouldSchedule()) {
			statusLabel.setText("Stopped");
			statusLabel.setForeground(statusLabel.getDisplay().getSystemColor(SWT.COLOR_GRAY));
			statusComp.setBackgroundImage(disabledImg);
			labelIndex = 0;
		} else {
			statusLabel.setForeground(statusLabel.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			statusComp.setBackgroundImage(getImage());
			String labelContent = getLabel();
			statusLabel.setText(labelContent);
			statusLabel.setToolTipText(labelContent);
		}

		// Opening the console is allowed only while the light is green, tested by image identity.
		if (statusComp.getBackgroundImage() == greenImg)
			openItem.setEnabled(true);
		else
			openItem.setEnabled(false);
		
		if(inetAddr != null && !inetAddr.isEmpty())
			copyItem.setEnabled(true);
		else
			copyItem.setEnabled(false);

		// Label text width changes between calls, so the parent is laid out again.
		statusComp.getParent().layout();
	}

	/**
	 * Orange wins for console-in-use or launch; otherwise green needs ONLINE plus IDLE without
	 * NOPING; not connected is red.
	 */
	private Image getImage() {
		// Check if console in use or launch on-going
		if (IMPUTargetService.isStateFlag(targetState, IMPUTargetService.CONSOLE) || IMPUTargetService.isStateFlag(targetState, IMPUTargetService.LAUNCH)) {
			return orangeImg;
		} else {
			// Check if connected
			if (IMPUTargetService.isStateFlag(targetState, IMPUTargetService.ONLINE)) {
				if (IMPUTargetService.isStateFlag(targetState, IMPUTargetService.IDLE) && !IMPUTargetService.isStateFlag(targetState, IMPUTargetService.NOPING))
					return greenImg;
				else
					return orangeImg;
			} else {
				return redImg;
			}
		}
	}

	/**
	 * Builds a pool of up to LABELS_COUNT messages from targetState and returns one per call,
	 * rotating through them.
	 */
	private String getLabel() {
		String pool[] = new String[LABELS_COUNT];
		int i = 0;

		if (IMPUTargetService.isStateFlag(targetState, IMPUTargetService.CONSOLE)) {
			pool[i++] = "Serial console in use";
		} else if (IMPUTargetService.isStateFlag(targetState, IMPUTargetService.LAUNCH)) {
			pool[i++] = "Launch on-going";
		} else {
			if (IMPUTargetService.isStateFlag(targetState, IMPUTargetService.ONLINE)) {
				// Target status
				if (IMPUTargetService.isStateFlag(targetState, IMPUTargetService.IDLE))
					pool[i++] = "Status: idle";
				else if(IMPUTargetService.isStateFlag(targetState, IMPUTargetService.UBOOT))
					pool[i++] = "Status: uboot prompt";
				else
					pool[i++] = "Status: busy";

				// Show Serial Port name
				if (portName != null)
					pool[i++] = "Device: " + portName;

				// Show IP Address (if is available)
				if (IMPUTargetService.isStateFlag(targetState, IMPUTargetService.NETUP)) {
					pool[i++] = "Addr: " + inetAddr;

					if (IMPUTargetService.isStateFlag(targetState, IMPUTargetService.NOPING)) {
						if (IMPUTargetService.isStateFlag(targetState, IMPUTargetService.USBOIP)) {
							pool[i++] = "check host usb0 cfg!";
						} else
							pool[i++] = "No IP access!";
					}
				}
			} else {
				pool[i++] = "Status: offline";
			}
		}

		// Reduce the number of LABELS if we have less info than expected
		i--;
		// Example with ONLINE|IDLE|NETUP and a known port: pool holds status, device, address, i
		// becomes 2; calls with index 0, 1, 2 return them in turn, then index 3 exceeds i, so
		// status is returned and the index set to 1, repeating the three-label cycle.
		if (i < labelIndex) {
			labelIndex = 1;
			return pool[0];
		}

		String lbl = pool[Math.min(i, labelIndex)];
		// Wraps after four calls so the index never exceeds the pool size.
		labelIndex = (labelIndex + 1) % LABELS_COUNT;

		return lbl;
	}

	@Override
	public void dispose() {
		MCUPreferencesPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		MPUSerialPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
		
		if (redImg != null)
			redImg.dispose();
		if (orangeImg != null)
			orangeImg.dispose();
		if (greenImg != null)
			greenImg.dispose();
		if (disabledImg != null)
			disabledImg.dispose();

		// uiRefresh is null if createControl never ran.
		if (uiRefresh != null) {
			uiRefresh.stop();
		}

		super.dispose();
	}

	/**
	 * Background job that probes the target once per run and reschedules itself after
	 * RESCHEDULE_DELAY.
	 */
	class UIRefreshJob extends Job {

		/**
		 * Text searched for in the command output to detect the U-Boot prompt.
		 */
		private static final String UBOOT_KEY = "try 'help'";
		
		/**
		 * Set by start, cleared by stop; shouldSchedule and so update read it.
		 */
		private boolean running = false;
		/**
		 * Working copies for one run; newState is also overwritten by the 700 ms timer thread.
		 */
		private Integer newState;
		private String newPortName;
		private String newInetAddr;
		/**
		 * Looked up when the job is built; may be null, so run checks it before use.
		 */
		private IMPUTargetService service = PlatformUI.getWorkbench().getService(IMPUTargetService.class);
		
		/**
		 * Counts completed runs; doSyncStart polls it.
		 */
		private int runs = 0;
		
		public UIRefreshJob() {
			super("Target Status Updater");
			// A system job is not shown in the progress views.
			setSystem(true);
		}
		
		public void start(int t) {
			running = true;
			schedule(t);
		}
		
		public void stop() {
			running = false;
			runs = 0;
			cancel();
		}
		
		public void start() {
			start(0);
		}

		/**
		 * Overrides Job.shouldSchedule, so the job manager refuses schedule requests while
		 * stopped; update also uses it to choose "Stopped".
		 */
		public boolean shouldSchedule() {
			return running;
		}

		@SuppressWarnings("unused")
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// Prepare references
			newState = targetState;
			// The run works on copies and writes the fields back only at the end.
			newPortName = portName;
			newInetAddr = inetAddr;
			
			// Reset launch in progress flag if any
			newState &= ~IMPUTargetService.LAUNCH;
			
			// Reset console in use flag
			newState &= ~IMPUTargetService.CONSOLE;
			
			if(DEBUG) debug("Device 0  "+Integer.toBinaryString(newState));

			// Detect any serial port
			if (SerialConsoleManager.getSerialPorts().length > 0) {
				
				if(DEBUG) debug("Device plug 1  "+Integer.toBinaryString(newState));
				
				// Check address (if already known)
				if (IMPUTargetService.isStateFlag(targetState, IMPUTargetService.NETUP)
						&& RemoteUtil.isReachable(newInetAddr)) {
					// The known address still answers, so no command is sent and the previous bits
					// remain, minus NOPING.
					newState &= ~IMPUTargetService.NOPING;
					
					if(DEBUG) debug("Device plug 2  "+Integer.toBinaryString(newState));
				} else {
					// Flag IP as unavailable
					newState |= IMPUTargetService.NOPING;
					
					if(DEBUG) debug("Device plug 3  "+Integer.toBinaryString(newState));
					
					// Check if conflict with serial console
					if (!SerialConsoleManager.getConnectedSerialConsoles(portName).isEmpty()) {
						// Flag console connection active
						newState |= IMPUTargetService.CONSOLE;
						// A console holding the port blocks the command; CONSOLE is shown instead.
						if(DEBUG) debug("Device plug 5  "+Integer.toBinaryString(newState));
					} else if (launchOngoing) {
						newState |= IMPUTargetService.LAUNCH;
						if(DEBUG) debug("Device plug 6  "+Integer.toBinaryString(newState));
					} else {
						// Safe guard: if the command does not answer within 700 ms,
						// show the target as connected but busy
						Timer timer = new Timer();
						// If the command blocks past 700 ms, the timer sets newState to ONLINE
						// alone and queues a redraw from its own thread; a return at, say, 300 ms
						// cancels it first.
						timer.schedule(new TimerTask() {
							public void run() {
								newState = IMPUTargetService.ONLINE;
								
								if(DEBUG) debug("Device plug 7  "+Integer.toBinaryString(newState));
								
								labelIndex = 0;
								safeUpdate(newState);
							}
						}, 700);
						
						// Fetch the console IP Address
						try {
							// Fixed address compared with the parsed one to set USBOIP.
							String LOCALUSB0 = "192.168.7.1";
							
							// Clear the address known flag
							newState &= ~IMPUTargetService.NETUP;

							SerialConsoleManager.SerialCommandResult ret = SerialConsoleManager.sendDefaultCommand("busybox ifconfig", false, true);
							if(DEBUG) debug("Device plug 7.1 sent ifconfig");
							
							// Cancelled as soon as the command returns so the timer cannot
							// overwrite the parsed result; finally cancels again on the exception
							// path.
							timer.cancel();
							if (ret != null && ret.connection != null) {
								newPortName = ret.connection.getAttribute("serial.portName");
							}
							
							// If ret is null or neither branch matches, newState keeps the earlier
							// bits with NETUP cleared and NOPING set, and the old address is kept.
							if (ret != null && ret.exitCode == 0) {
								// Successful ifconfig replaces all prior bits with ONLINE and IDLE.
								newState = IMPUTargetService.ONLINE | IMPUTargetService.IDLE;
								
								if(DEBUG) debug("Device plug 8  "+Integer.toBinaryString(newState));
								
								newInetAddr = RemoteUtil.extractIpFromOutput(ret.output);
								// An empty parse leaves NETUP clear but the empty address is still
								// stored.
								if (!newInetAddr.isEmpty()) {
									newState |= IMPUTargetService.NETUP;
									if(DEBUG) debug("Device plug 9  "+Integer.toBinaryString(newState));
								}
								
								// Reachability is tested even for an empty address, which then
								// sets NOPING.
								if (!RemoteUtil.isReachable(newInetAddr)) {
									newState |= IMPUTargetService.NOPING;
									if(DEBUG) debug("Device plug 9.1  "+Integer.toBinaryString(newState));
									// Unreachable at this fixed address additionally sets USBOIP,
									// shown as a host usb0 configuration hint.
									if(newInetAddr.equals(LOCALUSB0)) {
										newState |= IMPUTargetService.USBOIP;
									}
								}else {
									if(DEBUG) debug("Device plug 9.2  "+Integer.toBinaryString(newState));
								}
							} else if (ret != null && ret.output.contains(UBOOT_KEY)) {
								debug("UBOOT detected");
								// At the U-Boot prompt only ONLINE is kept; with "widget_uboot"
								// true a reset is sent and UBOOT stays clear, otherwise UBOOT
								// makes the label read "uboot prompt".
								newState = IMPUTargetService.ONLINE;
								if(DEBUG) debug("Device plug 10  "+Integer.toBinaryString(newState));
								if (MCUPreferencesPlugin.getDefault().getPreferenceStore().getBoolean("widget_uboot")) {
									// Send reset cmd through serial (de facto provides a reboot)
									SerialConsoleManager.sendDefaultCommand("reset", false, false);
								}else {
									newState |= IMPUTargetService.UBOOT;
									if(DEBUG) debug("Device plug 11  "+Integer.toBinaryString(newState));
								}
							}
						} catch (SerialConsoleManager.SerialConsoleException e) {
							// Device-not-found and command-failed are expected and not logged;
							// every serial exception leaves ONLINE alone.
							if (!(e instanceof SerialConsoleManager.SerialConsoleDeviceNotFoundException) && !(e instanceof SerialConsoleManager.SerialConsoleCommandFailedException)) {
								// Broadcast unexpected error to Error Log
								MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.remote.serial", e);
							}
							
							newState = IMPUTargetService.ONLINE;
							if(DEBUG) debug("Device unplug 12  "+Integer.toBinaryString(newState));
						}finally {
							timer.cancel();
						}
					}
				}
			} else {
				// No serial port clears every flag and drops the port name, but the address is
				// kept.
				newState = IMPUTargetService.NULL;
				newPortName = null;
				if(DEBUG) debug("Device unplug 13  "+Integer.toBinaryString(newState));
			}

			if (service != null) {
				// Pushes the state when it changed since the last run or differs from what the
				// service holds, so the service is re-synced after outside changes.
				if (targetState != newState || newState != service.getConnectedTargetState()) {
					service.setTargetState(newState);
					if(DEBUG) debug("Device plug 14  "+Integer.toBinaryString(newState));
				}
				
				// A null port name is never pushed from here, so the service keeps its last port
				// after an unplug.
				if (newPortName != null && (!newPortName.equals(portName) || !newPortName.equals(service.getConnectedTargetSerialPort()))) {
					service.setTargetSerialPort(newPortName);
				}
				
				if (newInetAddr != null && (!newInetAddr.equals(inetAddr) || !newInetAddr.equals(service.getConnectedTargetAddress()))) {
					service.setTargetAddr(newInetAddr);
				}
			}

			// Stored only after the service is updated; the next run starts from this value.
			targetState = newState;
			if(DEBUG) debug("Device 15  "+Integer.toBinaryString(newState));
			inetAddr = newInetAddr;
			portName = newPortName;

			safeUpdate(targetState);
			// Counted after the redraw is queued, so doSyncStart returns only once the new state
			// reached the service.
			runs++;
			// stop() cancels a pending run; the next run that a run in progress asks for is dropped
			// by the job manager, since shouldSchedule() answers false once stopped.
			schedule(RESCHEDULE_DELAY);
			return Status.OK_STATUS;
		}

		private void debug(String string) {
			if(DEBUG) System.out.println(string);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getProperty().equals("widget_delay")) {
			// The new value must be a numeric string; for example "5" gives 5000 ms, used from the
			// next reschedule on.
			RESCHEDULE_DELAY = Integer.parseInt((String) event.getNewValue()) * 1000;
		} else if (event.getProperty().equals("widget_state")) {
			// Compares the string form, so both a Boolean and the text "true" start the job.
			if (event.getNewValue().toString().equals("true")) {
				doStart();
			} else {
				doStop();
			}
		}else if(event.getProperty().equals("serial_unlock") || event.getProperty().equals("serial_device_name")) {
						
			// Changing the serial device drops the address and port here and in the service and
			// clears NETUP, so the next run sends the command again instead of trusting the old
			// address.
			targetState &= ~IMPUTargetService.NETUP;
			inetAddr = null; 
			portName = null;
			
			IMPUTargetService service = PlatformUI.getWorkbench().getService(IMPUTargetService.class);
			if(service != null) {
				service.setTargetAddr(null);
				service.setTargetSerialPort(null);
			}

			// Force refresh ui with no delay
			update(targetState);
		}
	}

	/**
	 * Marshals update onto a UI thread without blocking the caller, which may be the job or timer
	 * thread.
	 */
	private void safeUpdate(final int state) {
		Display display = null;
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				update(state);
			}
		};

		// Display is taken from the window shell, then the current thread, then the workbench; if
		// none is found the redraw is dropped.
		IWorkbenchWindow window = getWorkbenchWindow();
		if (window != null) {
			Shell shell = window.getShell();
			if (shell != null && !shell.isDisposed())
				display = shell.getDisplay();
		}

		if (display == null) {
			display = Display.getCurrent();
		}

		if (display == null) {
			try {
				// Thrown when the workbench is not running; the redraw is then skipped.
				display = PlatformUI.getWorkbench().getDisplay();
			} catch (IllegalStateException isex) {
				// Ignore this exception
			}
		}

		if (display != null) {
			display.asyncExec(runnable);
		}
	}

	public void doStop() {
		
		// Stopping resets runs to 0 and cancels any pending run.
		uiRefresh.stop();
		startItem.setEnabled(true);
		stopItem.setEnabled(false);
		stopItem.setSelection(true);
		startItem.setSelection(false);

		// Redraws directly so "Stopped" appears at once; must be called on the UI thread.
		update(targetState);
	}
}
