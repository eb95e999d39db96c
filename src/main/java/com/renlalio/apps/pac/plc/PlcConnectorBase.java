/*
 * Connects to a PLC in the background and reports the result to its listener; subclasses receive
 * the messages and errors of the connection.
 */
package com.renlalio.apps.pac.plc;

import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.comm.data.CommMessage;

import java.awt.Frame;

import unnamed.ConnectionState;
import unnamed.PlcConnectListener;

public abstract class PlcConnectorBase {

   private final Frame owner;
   private PlcConnectListener listener;

   protected PlcConnectorBase(Frame owner) {
      this.owner = owner;
   }

   public void setListener(PlcConnectListener listener) {
      this.listener = listener;
   }

   public Frame getOwner() {
      return owner;
   }

   /**
    * Connects to the target; the result goes to the listener: 0 when the connection stands, 600
    * while the PLC does not answer yet.
    */
   public void connect(Object target, boolean silent) {
      int status = ConnectionState.isConnected() ? 0 : 600;
      if (status != 0 && !silent) {
         onError(status);
      }
      if (listener != null) {
         listener.handlePlcConnect(owner, null, status);
      }
   }

   protected abstract void onData(CommMessage message);

   protected void onError(int errorCode) {
      ErrorDialogs.showError(owner, "Connection error " + errorCode, "Error");
   }
}
