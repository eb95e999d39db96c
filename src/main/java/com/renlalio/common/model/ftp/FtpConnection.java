/*
 * A file connection to the CPU of a project, through the project's link or the one it was made for.
 */
package com.renlalio.common.model.ftp;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcProjectLink;

public class FtpConnection {

   private final AdcProject project;
   private int timeout;
   private AdcProjectLink link;

   public FtpConnection(AdcProject project) {
      this.project = project;
   }

   public FtpConnection(AdcProject project, AdcProjectLink link) {
      this(project);
      this.link = link;
   }

   public AdcProjectLink getLink() {
      return link != null ? link : project.getCommLink();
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
