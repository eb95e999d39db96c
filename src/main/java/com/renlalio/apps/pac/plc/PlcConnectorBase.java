/*
 * Connects to a PLC in the background and reports the result to its listener; subclasses receive
 * the messages and errors of the connection. The connection made is the application's
 * (AppContext): while it stands the application is online; when the PLC goes away the user is
 * offered to reconnect.
 */
package com.renlalio.apps.pac.plc;

import com.renlalio.apps.pac.util.LinkUtil;
import com.renlalio.apps.pac.util.PacConnection;
import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.apps.ui.ErrorDialogs;
import com.renlalio.apps.util.AppDefaults;
import com.renlalio.comm.data.CommMessage;
import com.renlalio.comm.data.PackageEntry;
import com.renlalio.common.model.ftp.FtpConnection;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.data.VersionId;

import java.awt.Frame;
import java.io.IOException;
import java.util.List;

import javax.swing.SwingUtilities;

import unnamed.AppContext;
import unnamed.PlcConnectListener;
import unnamed.ProjectFileManager;
import unnamed.SocketConnection;
import unnamed.TagMonitorService;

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
    * Connects to the target (an address or a link) on a thread of its own; the result goes to the
    * listener on the event thread, with the link: 0 when the connection stands, 600 while the PLC
    * does not answer yet. Silent shows no error.
    */
   public void connect(Object target, boolean silent) {
      AdcProjectLink link = new AdcProjectLink(String.valueOf(
            target instanceof AdcProjectLink ? ((AdcProjectLink) target).getAddress() : target).trim());
      new Thread(() -> {
         int status = open(link);
         SwingUtilities.invokeLater(() -> {
            if (status != 0 && !silent) {
               onError(status);
            }
            if (listener != null) {
               listener.handlePlcConnect(owner, link, status);
            }
         });
      }, "PLC Connect").start();
   }

   /**
    * Opens the application's connection to the link and connects to its CPU for the open project;
    * on success the project takes the link and the address is remembered.
    */
   private static synchronized int open(AdcProjectLink link) {
      AdcProject project = PacUtils.getProject();
      if (project == null) {
         return 1;
      }
      disconnect();
      SocketConnection conn;
      try {
         conn = SocketConnection.open(link);
      } catch (IOException e) {
         return 600;
      }
      AppContext.setConnection(conn);
      int status = new ConnectTask(new FtpConnection(project, link)).run();
      if (status != 0) {
         AppContext.setConnection(null);
         conn.close();
         return status;
      }
      LinkUtil.copyLink(project, link, false);
      AppDefaults.setConnectTarget(link.getAddress());
      conn.setCloseListener(() -> dropped(conn));
      SwingUtilities.invokeLater(() -> {
         PacConnection.setOnline(true);
         // monitors that ran over an earlier connection go on over this one
         new TagMonitorService().resubscribe();
      });
      return 0;
   }

   /** Closes the application's connection: the application goes offline. */
   public static synchronized void disconnect() {
      if (AppContext.getConnection() instanceof SocketConnection conn) {
         goOffline();
         conn.close();
      }
   }

   /** The PLC went away (not by disconnect): offline, and the user is offered to reconnect. */
   private static void dropped(SocketConnection conn) {
      if (AppContext.getConnection() == conn) {
         goOffline();
         SwingUtilities.invokeLater(() -> new ProjectFileManager.CpuReconnector() {
         }.showReconnectDialog(null, true));
      }
   }

   private static void goOffline() {
      AppContext.setConnection(null);
      // debugging ends with the connection
      if (PacConnection.getState() == 2) {
         PacConnection.setState(1);
      }
      SwingUtilities.invokeLater(() -> PacConnection.setOnline(false));
   }

   /** The connect to the CPU: the version of its scan library is the CPU's firmware version. */
   private static class ConnectTask extends ProjectFileManager.CpuConnectTask {

      ConnectTask(FtpConnection connection) {
         super(connection, true);
      }

      @Override
      protected void applyEntries(List<PackageEntry> entries, PackageEntry scanEntry) {
         if (scanEntry != null) {
            AdcProjectLink link = connection.getLink();
            link.setIdentity(new VersionId(scanEntry.getText()).getIntValue(), link.getPlcId());
         }
      }
   }

   protected abstract void onData(CommMessage message);

   protected void onError(int errorCode) {
      ErrorDialogs.showError(owner, "Connection error " + errorCode, "Error");
   }
}
