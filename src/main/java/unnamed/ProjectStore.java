/*
 * Reads and writes the files of a project and of the task library. Task library groups are kept
 * by CsvFormats in their .adtkl store.
 */
package unnamed;

import com.renlalio.common.model.XmlDataModel;
import com.renlalio.apps.pac.undoedits.AddBaseEdit;
import com.renlalio.apps.pac.undoedits.AddModuleEdit;
import com.renlalio.common.model.plc.AdcBaseChassis;
import com.renlalio.common.model.plc.AdcBaseGroup;
import com.renlalio.common.model.plc.AdcModule;
import com.renlalio.common.model.plc.AdcModuleDefine;
import com.renlalio.common.model.plc.AdcPlc;
import com.renlalio.common.model.plc.AdcSlot;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcTask;
import com.renlalio.common.model.project.ProjectAnalogy;
import com.renlalio.common.model.project.TextTask;
import com.renlalio.common.model.structures.UDS;
import com.renlalio.common.model.structures.UDSDefinitions;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.project.TaskLibrary.TaskGroup;
import com.renlalio.common.model.rll.AdcXmlRllProgram;
import com.renlalio.common.model.rll.DefaultProgramFactory;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProjectStore {

    // the group kept in the file, or null when it cannot be read
    public TaskGroup loadTaskGroup(String filePath) {
        return new CsvFormats().readTaskGroup(filePath);
    }

    // writes the group to its own store
    public boolean writeTaskGroup(TaskGroup taskGroup) {
        return new CsvFormats().write(taskGroup);
    }

    // the project kept in the program file, or null when it cannot be read
    public AdcProject loadProject(String filePath) {
        AdcProject current = AdcSystem.getProject();
        try {
            Unmarshaller unmarshaller = projectContext().createUnmarshaller();
            // the tasks order themselves in the current project as they are read, so the project
            // being read is the current one until it is read
            unmarshaller.setListener(new Unmarshaller.Listener() {
                @Override
                public void beforeUnmarshal(Object target, Object parent) {
                    if (target instanceof AdcProject) {
                        AdcSystem.setProject((AdcProject) target);
                    }
                }
            });
            ProgramFile file = (ProgramFile) unmarshaller.unmarshal(new File(filePath));
            UDSDefinitions structures = new UDSDefinitions();
            file.structures.forEach(structures::addDefinition);
            structures.resolveStructReferences();
            file.project.getTagnameDictionary().setUDSDefinitions(structures);
            file.bases.forEach(base -> base.addTo(file.project.getPlcConfig()));
            for (AdcXmlRllProgram program : file.ladders) {
                AdcTask task = file.project.findTask(program.getPgmName());
                if (task != null) {
                    task.setProgram(new RllProgramConverter(program.getPgmType()).fromXml(program));
                }
            }
            return file.project;
        } catch (JAXBException e) {
            ErrorLogger.log(e);
            return null;
        } finally {
            AdcSystem.setProject(current);
        }
    }

    // writes the project to the program file; 0 when done, 1 when it fails
    public int writeProject(AdcProject project, String filePath) {
        try {
            Marshaller marshaller = projectContext().createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            ProgramFile file = new ProgramFile();
            file.project = project;
            UDSDefinitions structures = project.getTagnameDictionary().getUDSDefinitions();
            if (structures != null) {
                file.structures.addAll(structures.getDefinitionList());
            }
            for (AdcBaseGroup group : project.getPlcConfig().getBaseGroups()) {
                for (AdcBaseChassis chassis : group.getChassis()) {
                    file.bases.add(new XmlBase(group, chassis));
                }
            }
            // the task's rungs have no XML mapping of their own: each ladder task's program is
            // written beside the project under the task's name
            for (AdcTask task : project.getTasks()) {
                if (task.getProgram() instanceof DefaultProgramFactory) {
                    file.ladders.add(new RllProgramConverter(1).toXml((DefaultProgramFactory) task.getProgram(), task.getName(), null, null));
                }
            }
            marshaller.marshal(file, new File(filePath));
            return 0;
        } catch (JAXBException e) {
            ErrorLogger.log(e);
            return 1;
        }
    }

    // the analogy kept in the file, without its projects, or null when it cannot be read
    public ProjectAnalogy loadAnalogy(String filePath) {
        try {
            return (ProjectAnalogy) JAXBContext.newInstance(ProjectAnalogy.class).createUnmarshaller().unmarshal(new File(filePath));
        } catch (JAXBException e) {
            ErrorLogger.log(e);
            return null;
        }
    }

    // writes the analogy's stamps to the file; 0 when done, 1 when it fails
    public int writeAnalogy(ProjectAnalogy analogy, String filePath) {
        try {
            JAXBContext.newInstance(ProjectAnalogy.class).createMarshaller().marshal(analogy, new File(filePath));
            return 0;
        } catch (JAXBException e) {
            ErrorLogger.log(e);
            return 1;
        }
    }

    // writes a task to its numbered file; 0 when done, 1 when it fails
    public int writeTask(TaskFileWriter.Request request) {
        return TaskFileWriter.write(request);
    }

    // the project with the wrappers its generic values are written in
    private static JAXBContext projectContext() throws JAXBException {
        List<Class<?>> classes = new ArrayList<>(List.of(XmlDataModel.class.getClasses()));
        classes.add(ProgramFile.class);
        classes.add(TextTask.class);
        return JAXBContext.newInstance(classes.toArray(new Class<?>[0]));
    }

    /**
     * The program file: the project, and the structures its tag dictionary holds.
     */
    @XmlRootElement(name = "ProgramFile")
    public static class ProgramFile {
        @XmlElement(name = "Project")
        public AdcProject project;
        @XmlElement(name = "structure")
        public List<UDS> structures = new ArrayList<>();
        @XmlElement(name = "ladder")
        public List<AdcXmlRllProgram> ladders = new ArrayList<>();
        @XmlElement(name = "base")
        public List<XmlBase> bases = new ArrayList<>();
    }

    /**
     * A base of the project's PLC (the PLC configuration has no XML mapping of its own): its group,
     * number and slot count, and the part number of the module in each used slot.
     */
    public static class XmlBase {
        @XmlAttribute
        public int group;
        @XmlAttribute
        public int number;
        @XmlAttribute
        public int slots;
        @XmlElement(name = "module")
        public List<XmlModule> modules = new ArrayList<>();

        public XmlBase() {
        }

        XmlBase(AdcBaseGroup group, AdcBaseChassis chassis) {
            this.group = group.getGroupNumber();
            this.number = chassis.getBaseNumber();
            this.slots = chassis.getSlots().size();
            for (AdcSlot slot : chassis.getSlots()) {
                if (slot.getAdminModule() != null) {
                    XmlModule module = new XmlModule();
                    module.slot = slot.getSlotNumber();
                    module.part = slot.getAdminModule().getPartNumber();
                    modules.add(module);
                }
            }
        }

        /** Adds the base to its group and the modules whose models the program knows to its slots. */
        void addTo(AdcPlc plc) {
            AdcBaseGroup baseGroup = plc.getBaseGroups().stream().filter(g -> g.getGroupNumber() == group).findFirst().orElse(null);
            if (baseGroup == null) {
                return;
            }
            AdcBaseChassis chassis = new AdcBaseChassis(null, 0, slots);
            new AddBaseEdit(baseGroup, number, chassis, false).apply();
            for (XmlModule module : modules) {
                AdcModuleDefine.ModelDef model = AdcModuleDefine.getModelDef(module.part);
                if (model != null && model.getModelClass() != null) {
                    new AddModuleEdit(plc, baseGroup, chassis, module.slot, (AdcModule) model.createModelObject(), false).apply();
                }
            }
        }
    }

    public static class XmlModule {
        @XmlAttribute
        public int slot;
        @XmlAttribute
        public String part;
    }
}
