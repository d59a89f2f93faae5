package com.st.stm32cube.ide.mpu.ide.services;

/**
 * Empty implementations of every listener callback, so a subclass overrides only the events it
 * cares about.
 */
public abstract class AbstractMPUTargetServiceListener implements IMPUTargetServiceListener {

  @Override
  public void newTargetAddr(String addr) {
    // Do nothing
  }

  @Override
  public void newTargetState(int state) {
    // Do nothing
  }

  @Override
  public void newTargetSerialPort(String port) {
    // Do nothing
  }

  @Override
  public void serialLocked() {
    // Do nothing
  }

  @Override
  public void serialUnocked() {
    // Do nothing
  }

}
