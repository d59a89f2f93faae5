package com.st.stm32cube.ide.mpu.ide.services;

import org.eclipse.remote.core.IRemoteConnection;

public interface IMPUTargetService {
  
  /**
   * Flags pour valeur de l'état du target
   */
  public static final int NULL = 0;
  /**
   * State is a bitmask: several flags may be set at once, e.g. ONLINE | NETUP gives 0x6. Each flag
   * must stay a distinct single bit; 0x1 is never defined here.
   */
  public static final int ONLINE = 0x2;
  public static final int NETUP = 0x4;
  public static final int IDLE = 0x8;
  public static final int CONSOLE = 0x10;
  public static final int UBOOT = 0x20;
  public static final int LAUNCH = 0x40;
  public static final int NOPING = 0x80;
  public static final int USBOIP = 0x100;

  
  /**
   * Helper method to check if a particular bit is set in a state.
   * @param state A bitmask, as defined by {@link IMPUTargetService} flag constants.
   * @param flag One bit from {@link IMPUTargetService}'s flag constants.
   * @return <code>true</code> if <code>state</code>'s <code>flag</code> value is set. A <code>false</code> otherwise.
   */
  public static boolean isStateFlag(final int state, int flag) {
    // Any shared bit counts, so passing a combined mask as flag returns true when at least one of
    // its bits is set in state; a flag of 0 always gives false.
    if ((state & flag) != 0)
      return true;
    else
      return false;
  }
  
  
  /**
   * @return la {@link IRemoteConnection} de l'hôte
   */
  IRemoteConnection getHostConnection();


  /**
   * @return l'adresse IP actuelle de la cible
   */
  String getConnectedTargetAddress();


  /**
   * @return port sérieVCP associé
   */
  String getConnectedTargetSerialPort();

  
  /**
   * @return l'état de la cible
   */
  int getConnectedTargetState();

  /**
   * Ajoute un listener de changement d'état de la cible
   * 
   * @param listener
   */
  void addListener(IMPUTargetServiceListener listener);
  
  /**
   * Enlève un listener de changement d'état de la cible
   * 
   * @param listener
   */
  void removeListener(IMPUTargetServiceListener listener);
  
  /**
   * Change l'adresse IP de la cible
   * 
   * @param addr Adresse IP
   */
  void setTargetAddr(String addr);
  
  /**
   * Change le port série VCP associé
   * 
   * @param port
   */
  void setTargetSerialPort(String port);
  
  /**
   * Change l'état de la cible
   * 
   * @param newState bitmask @see {@link IMPUTargetService} flags
   */
  void setTargetState(int newState);

  /**
   * Lock serial port
   */
  void serialLock();

  /**
   * Unlock serial port
   */
  void serialUnlock();

  /**
   * @return true is serial port is locked, false otherwise
   */
  boolean isSerialLock();

  /**
   * Make host request target status widget running
   */
  void requestTargetStatusWidgetStart();
  
  /**
   * Make host request target status widget stopping
   */
  void requestTargetStatusWidgetStop();

  
  /**
   * Make host request target status widget to synchronize if necessary.
   */
  void requestSyncTargetStatusWidgetStart();

}
