/*
 * A file connection to the CPU of a project.
 */
package com.renlalio.common.model.ftp;

import com.renlalio.common.model.project.AdcProject;

public class FtpConnection {

   private final AdcProject project;
   private int timeout;

   public FtpConnection(AdcProject project) {
      this.project = project;
   }

   public AdcProject getProject() {
      return project;
   }

   public int getTimeout() {
      return timeout;
   }

   // 0 waits without limit
   public void setTimeout(int timeout) {
      this.timeout = timeout;
   }
}
