/*
 * Writes a task of a project to its own numbered file in a folder.
 */
package unnamed;

import com.renlalio.common.model.project.AdcTask;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import java.io.File;

import javax.xml.namespace.QName;

public class TaskFileWriter {

   public static class Request {

      private final AdcTask task;
      private final File dir;
      private final Integer number;

      public Request(AdcTask task, File dir, Integer number) {
         this.task = task;
         this.dir = dir;
         this.number = number;
      }
   }

   // 0 when written, 1 when it fails
   public static int write(Request request) {
      try {
         // a task class has no root element of its own, so the task is written as a "task" element
         @SuppressWarnings("unchecked")
         Class<AdcTask> type = (Class<AdcTask>)request.task.getClass();
         JAXBContext.newInstance(type).createMarshaller()
               .marshal(new JAXBElement<>(new QName("task"), type, request.task), new File(request.dir, "task" + request.number + ".xml"));
         return 0;
      } catch (JAXBException e) {
         ErrorLogger.log(e);
         return 1;
      }
   }
}
