/*
 * Writes a set of UDI definitions, with the keys no definition uses yet, as XML and reads it back.
 */
package unnamed;

import com.renlalio.common.model.udi.StructuredTextUDI;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;
import com.renlalio.common.model.project.UDILibrary.UDIGroup;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a UDIDataManager's definitions and unassigned keys into an XML Document and back. write
 * fills a Document and marshals it; when that fails it logs the error and returns 1. read
 * unmarshals with the same JAXB context and rebuilds a manager. It returns a UDIGroup when a group
 * name was written, so a group comes back as a group.
 */
public class UdiSerializer {

   @XmlRootElement(name = "UDIs")
   public static class Document {
      @XmlElements({
         // The element name records each definition's runtime class, so a StructuredTextUDI is
         // read back as a StructuredTextUDI and not as a plain UDIDefinition.
         @XmlElement(name = "UDI", type = UDIDefinition.class),
         @XmlElement(name = "STUDI", type = StructuredTextUDI.class)
      })
      public List<UDIDefinition> udis = new ArrayList<>();
      @XmlElement(name = "Key")
      public List<String> unassignedKeys = new ArrayList<>();
      /**
       * Set only when a UDIGroup is written; on reading, its presence decides which kind of
       * manager read returns.
       */
      @XmlElement(name = "Group")
      public String group;
   }

   // 0 when written, 1 when it fails
   public int write(UDIDataManager manager, OutputStream out) {
      Document doc = new Document();
      doc.udis.addAll(manager.getUDIDefs());
      doc.unassignedKeys.addAll(manager.getUnassignedKeys());
      // A manager that is not a group writes no Group element, and read later gives it back as a
      // plain manager.
      doc.group = manager instanceof UDIGroup ? ((UDIGroup) manager).getName() : null;
      try {
         context().createMarshaller().marshal(doc, out);
         return 0;
      } catch (JAXBException e) {
         ErrorLogger.log(e);
         return 1;
      }
   }

   // the definitions read, as a group when they were written as one
   public UDIDataManager read(byte[] data) throws JAXBException {
      Document doc = (Document) context().createUnmarshaller().unmarshal(new ByteArrayInputStream(data));
      UDIDataManager manager;
      if (doc.group != null) {
         UDIGroup group = new UDIGroup();
         group.setName(doc.group);
         manager = group;
      } else {
         // An anonymous subclass gives a manager that is not a group, matching data written from
         // such a manager.
         manager = new UDIDataManager() { };
      }
      manager.setUDIDefs(doc.udis);
      manager.setUnassignedKeys(doc.unassignedKeys);
      return manager;
   }

   private static JAXBContext context() throws JAXBException {
      // The context needs the model's nested classes as well as Document, or the definitions
      // inside udis could not be bound. It is built anew on each call.
      List<Class<?>> classes = new ArrayList<>(List.of(com.renlalio.common.model.XmlDataModel.class.getClasses()));
      classes.add(Document.class);
      return JAXBContext.newInstance(classes.toArray(new Class<?>[0]));
   }
}
