/*
 * Declares callbacks for changes to a target's address, state, serial port and serial lock.
 */
package com.st.stm32cube.ide.mpu.ide.services;

public interface IMPUTargetServiceListener {
  
  void newTargetAddr(String addr);
  void newTargetState(int newState);
  void newTargetSerialPort(String port);
  void serialLocked();
  void serialUnocked();
  
}
