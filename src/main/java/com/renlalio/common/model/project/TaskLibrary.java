/*
 * Holds the application's single library of named task groups and the detached tasks inside them.
 * Groups are written to their store through CsvFormats, and each group keeps a tree of path nodes
 * under "~Project~Task Library~<group>~" that initPaths keeps in step with its task list. A
 * LibraryTask is built from a project task by cloning only the tags and structure definitions it
 * uses into a private dictionary. JAXB rebuilds it from XML through the annotated setters, using
 * ProgramAdapter for the ladder program. Text-based tasks are turned back into a TextTask or
 * StructuredTextUDI on demand, with tag blocks parsed from the stored text.
 */
package com.renlalio.common.model.project;

import com.renlalio.apps.util.AppContext;
import com.renlalio.common.model.ftp.AdcVersionId;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.project.AdcTaskFileSystem.TaskPath;
import com.renlalio.common.model.rll.AdcXmlRllProgram;
import com.renlalio.common.model.rll.DefaultProgramFactory;
import com.renlalio.common.model.Routine;
import com.renlalio.common.model.structures.Structure;
import com.renlalio.common.model.structures.UDS;
import com.renlalio.common.model.structures.UDSDefinitions;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagDefine;
import com.renlalio.common.model.tag.AdcTagList;
import com.renlalio.common.model.tag.KeyTag;
import com.renlalio.common.model.udi.StructuredTextUDI;
import com.renlalio.common.model.udi.TextProgramSource;
import com.renlalio.common.model.udi.UDIDefinition;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JOptionPane;

import unnamed.VersionInfo;
import unnamed.TagNameDictionary;
import unnamed.TagDictionary;
import unnamed.ParseResult;
import unnamed.ProgramAnalyzer;
import unnamed.RllPrograms;
import unnamed.FirmwareFeatures;
import unnamed.RllProgramConverter;
import unnamed.CsvFormats;

public class TaskLibrary {

	public static final byte[] magicBytes = new byte[] { 0x0A, (byte) 0xDC, 0x74, 0x6C };
	/**
	 * Created eagerly, and the static store-folder accessors read and write this one instance.
	 */
	private static TaskLibrary instance = new TaskLibrary();

	public static TaskLibrary getInstance() {
		return instance;
	}

	public static String getLastStoreFolder() {
		return instance.lastStoreFolder;
	}

	public static void setLastStoreFolder(String lastStoreFolder) {
		instance.lastStoreFolder = lastStoreFolder;
	}

	/**
	 * initDefault reads this through getLastStoreFolder to build the default group's store path.
	 */
	private String lastStoreFolder = AdcSystem.getDefaultStoreFolder();

	private final List<TaskGroup> taskGroups = new ArrayList<>();

	public List<TaskGroup> getTaskGroups() {
		return taskGroups;
	}

	/**
	 * Matches names exactly, unlike add, which compares without case; so with a group "Default",
	 * looking up "default" returns -1.
	 */
	public int getTaskGroupIndex(String theGroup) {
		return IntStream.range(0, taskGroups.size())
				.filter(groupIdx -> taskGroups.get(groupIdx).getName().equals(theGroup))
				.findFirst()
				.orElse(-1);
	}

	/**
	 * The duplicate check ignores case and throws before anything is added, so a rejected group
	 * leaves the list unchanged.
	 */
	public void add(final TaskGroup newGroup) {

		String newGroupName = newGroup.getName();
		for (TaskGroup tg : taskGroups)
			if (tg.getName().equalsIgnoreCase(newGroupName))
				throw new IllegalArgumentException("Group name '" + newGroupName + "' has already been used." +
						"\nPlease choose another " + "library task group.");

		taskGroups.add(newGroup);
	}

	/**
	 * TaskGroup does not override equals, so this removes the same instance, not a group with an
	 * equal name.
	 */
	public void remove(final TaskGroup oldGroup) {
		taskGroups.remove(oldGroup);
	}

	public void clear() {
		taskGroups.clear();
	}

	/**
	 * Stamps the current version only for the write, then puts the old one back, so the in-memory
	 * group keeps the version it was loaded with.
	 */
	public static void saveGroup(TaskGroup newGroup) {
		AdcVersionId oldVID = newGroup.getVersion();
		newGroup.setVersion(VersionInfo.getCurrentVersion());

		CsvFormats tlstctr = new CsvFormats();
		tlstctr.write(newGroup);

		newGroup.setVersion(oldVID);
	}

	/**
	 * Does nothing once any group exists, so calling it again never adds a second "Default" group.
	 */
	public void initTaskLibrary() {
		if (taskGroups.isEmpty()) {

			TaskGroup defaultGroup = new TaskGroup();
			defaultGroup.initDefault();
			taskGroups.add(defaultGroup);
		}
	}

	/**
	 * Joins the store paths in list order, e.g. "a.adtkl|b.adtkl"; an empty library gives "".
	 */
	public String getTaskLibraryStoreName() {
		return taskGroups.stream().map(TaskGroup::getStore).collect(Collectors.joining("|"));
	}

	//
	// Group that contains library tasks
	//
	@XmlRootElement(name = "TaskGroup")
	public static class TaskGroup implements Serializable {

		private String name = "";
		private String store = "";
		private String comment = "";
		private List<LibraryTask> libraryTasks = new ArrayList<>();
		private AdcVersionId version = VersionInfo.getCurrentVersion();
		/**
		 * Tree of folder and file nodes under "~Project~Task Library~<name>~"; it may lack entries
		 * for tasks until initPaths runs.
		 */
		private AdcTaskFileSystem taskPaths = new AdcTaskFileSystem();

		public void initDefault() {
			name = "Default";
			// With a store folder of "/lib" this gives "/lib/Default.adtkl".
			store = getLastStoreFolder() + File.separator + name + ".adtkl";
		}

		public String getName() {
			return name;
		}

		@XmlElement
		public void setName(String name) {
			this.name = name;
		}

		public List<LibraryTask> getLibraryTasks() {
			return libraryTasks;
		}

		@XmlElement
		public void setLibraryTasks(List<LibraryTask> oldLibTasks) {
			libraryTasks = oldLibTasks;
		}

		public String getStore() {
			return store;
		}

		public void setStore(String store) {
			this.store = store;
		}

		public String getComment() {
			return comment;
		}

		@XmlElement
		public void setComment(String comment) {
			this.comment = comment;
		}

		public AdcVersionId getVersion() {
			return version;
		}

		@XmlElement
		public void setVersion(AdcVersionId version) {
			this.version = version;
		}

		public AdcTaskFileSystem getTaskPaths() {
			// Runs before returning, so every task in libraryTasks has a file node by the time a
			// caller sees the tree.
			initPaths();
			return taskPaths;
		}

		public TaskPath getPathFromName(String name) {
			// Reads taskPaths without calling initPaths, so tasks that have no node yet give null;
			// the first matching file node wins.
			for (TaskPath p : taskPaths.getPaths())
				if (p.isFile() && p.getNodeName().equals(name))
					return p;
			return null;
		}

		@XmlElement
		public void setTaskPaths(AdcTaskFileSystem taskPaths) {
			this.taskPaths = taskPaths;
			// Conversion runs as soon as the tree is set, so later lookups never see unconverted
			// paths.
			this.taskPaths.convertOldPaths();
		}

		public void add(LibraryTask task) {
			libraryTasks.add(task);
		}

		public void add(int index, LibraryTask task) {
			libraryTasks.add(index, task);
		}

		public int getPathFileIndexOf(LibraryTask task) {
			// Names the group's own folder node so that only files directly inside it are listed;
			// the index counts files only, and -1 means no match.
			TaskPath libPath =
					new TaskPath("~Project~Task Library~", name, true);
			List<TaskPath> paths = taskPaths.getFileChildren(libPath);

			for (int idx = 0; idx < paths.size(); idx++) {
				if (paths.get(idx).getNodeName().equals(task.getTaskName()))
					return idx;
			}
			return -1;
		}

		public int getIndexOf(LibraryTask task) {
			return this.libraryTasks.indexOf(task);
		}

		private void removeTask(LibraryTask oldTask) {
			libraryTasks.remove(oldTask);
		}

		public void removeByName(String oldName) {
			for (LibraryTask ltask : libraryTasks)
				if (ltask.getTaskName().equals(oldName)) {
					this.removeTask(ltask);
					// Leaving the loop right after removing keeps the for-each from reading the
					// changed list; only the first task with that name is removed.
					break;
				}
		}

		public static String getGroupNameFromLibPath(String libPath) {
			// "~Project~Task Library~Grp~T" splits into "", "Project", "Task Library", "Grp", "T",
			// so index 3 is the group name; a path with fewer parts throws
			// ArrayIndexOutOfBoundsException.
			String[] ppath = libPath.split("~");
			return ppath[3];
		}

		public void initPaths() {
			taskPaths.convertOldPaths();
			String libPath = "~Project~Task Library~" + name + "~";
			for (LibraryTask task : libraryTasks) {

				TaskPath tp = new TaskPath(libPath, task.taskName, false);
				// The name check covers the whole tree, not just this group's folder; new nodes go
				// at the end, and existing nodes keep their place.
				if (!taskPaths.hasFileWithName(task.getTaskName()))
					taskPaths.addPathRelativeToParent(tp, taskPaths.getPaths().size());
			}
		}

		//
		// Shallow copy returns a new group that contains the same Library tasks and
		// paths, but it is a new List instance.
		//
		public TaskGroup getShallowCopy() {
			TaskGroup clonedGroup = new TaskGroup();
			clonedGroup.name = this.name;
			clonedGroup.store = this.store;
			clonedGroup.comment = this.comment;
			clonedGroup.libraryTasks.addAll(this.libraryTasks);
			// Each node is rebuilt, so moving paths in the copy leaves the original tree alone;
			// version is not copied, so the copy carries the current version from its field
			// initializer.
			clonedGroup.taskPaths = new AdcTaskFileSystem();

			int clonePos = 0;
			for (TaskPath path : this.taskPaths.getPaths()) {
				clonedGroup.taskPaths.addOrMovePath(
						new TaskPath(path.parentPath, path.nodeName, path.folder), clonePos++
				);
			}
			return clonedGroup;
		}
	}

	//
	// Task that is detached from a project and placed in the library.
	//
	@XmlType(propOrder = { "UDSDefinitions", "tagList", "namedProgram", "textProgram", "placedInstructionLists", "textBased", "featureStrs" })
	public static class LibraryTask extends AdcTask {

		// Unmarshal picks the converter by the stored program type, while marshal always uses type
		// 1.
		public static class ProgramAdapter extends XmlAdapter<AdcXmlRllProgram, RllPrograms.NamedProgram> {

			@Override
			public RllPrograms.NamedProgram unmarshal(AdcXmlRllProgram v) {

				RllProgramConverter conv = new RllProgramConverter(v.getPgmType());
				return new RllPrograms.NamedProgram(v.getPgmName(), conv.fromXml(v), null, null);
			}

			@Override
			public AdcXmlRllProgram marshal(RllPrograms.NamedProgram v) {
				return new RllProgramConverter(1)
						.toXml(v.getProgram(), v.getProgramName(), null, null);
			}

		}

		private String textProgram;
		// Set only for text-based tasks, together with textProgram; ladder tasks leave both null.
		private SortedSet<TextProgramSource.PlacedInstructionList> placedInstructionLists;

		// Enum names of the firmware features the source task needs; verify rejects names that
		// this build does not define.
		private List<String> featureStrs = new ArrayList<>();
		private boolean textBased;

		public LibraryTask() {

		}

		public LibraryTask(AdcTask srcTask) {
			super(srcTask, srcTask.getProgram());
			copyFrom(srcTask);
			// Tasks that are not TextTask keep textBased false and rely on the ladder program
			// passed to super.
			if (srcTask instanceof TextTask tt) {
				textProgram = tt.getContent();
				placedInstructionLists = tt.getPlacedInstructionLists();
				textBased = true;
			}
			featureStrs = FirmwareFeatures.featuresFor(srcTask)
					.stream()
					.map(Enum::name)
					.collect(Collectors.toList());
		}

		// Keep just the UDTs and tags used in this task.
		@Override
		public void copyFrom(AdcTask srcTask) {
			// The new dictionary is installed before any cloning so that cloneWithDict can bind
			// each copy to it.
			var dictfodder = new TagNameDictionary(true);
			this.dictionary = dictfodder;

			var alltags = srcTask.getTagHosts()
					.stream()
					.flatMap(tagHost -> tagHost.getDataOperands().stream())
					.filter(Objects::nonNull)
					.toList();
			var topLevelTags = alltags.stream()
					.map(AdcDataOperand::getTag)
					.filter(Objects::nonNull)
					.toList();
			// Every top-level tag is widened to its member tags, and each of those to the tags
			// that contain them, so parents and children are both copied. A name already in the
			// dictionary is skipped, so each name is cloned once.
			topLevelTags.stream()
					.<AdcTag>mapMulti((tag, consumer) -> tag.getMemberTags(AdcTag.class).forEach(consumer))
					.<AdcTag>mapMulti((tag, consumer) -> tag.getContainingTags(AdcTag.class).forEach(consumer))
					.filter(t -> !dictfodder.containsKey(t.getTagName()))
					.forEach(t -> dictfodder.addTag((AdcAbstractTag) t.cloneWithDict(dictfodder)));
			// Points every structure element at the clone of the same name in the new dictionary,
			// so copied structures no longer refer to tags in the source dictionary.
			dictfodder.values()
					.stream()
					.filter(AdcAbstractTag::isStructure)
					.map(t -> ((AdcTag)t).getStructureElements())
					.forEach(members -> IntStream.range(0, members.size())
							.forEach(idx -> members.set(idx, (AdcTag)dictfodder.get(((AdcTag)members.get(idx)).getTagName()))));

			UDSDefinitions fromDefs =
					srcTask.dictionary == null ? UDSDefinitions.getInstance() : srcTask.dictionary.getUDSDefinitions();
			UDSDefinitions toDefs =
					dictfodder.getUDSDefinitions();
			// Keeps one cloned definition per type name: the first one seen wins, and
			// LinkedHashMap keeps them in first-seen order. Types with no definition are dropped.
			toDefs.setDefinitions(dictfodder.values()
					.stream()
					.filter(AdcAbstractTag::isStructure)
					.map(t -> fromDefs.getDefinitionByName(t.getStructureTypeName()))
					.filter(Objects::nonNull)
					.collect(Collectors.toMap(
							UDS::getName, UDS::clone, (a, b) -> a, LinkedHashMap::new)));
			toDefs.resolveStructReferences();
			this.program = srcTask.program;

			// Rebinds the key tags of the collected operands, by name, to the copies in the new
			// dictionary.
			alltags.forEach(
					dop -> dop.getMembers(KeyTag.class).forEach(kt -> kt.setData(dictfodder.getTag(kt.getTagName()))));
		}

		@Override
		public boolean isEditable() {
			return false;
		}

		@Override
		public boolean verify() {
			String issue = null;
			// The tag-type check runs only when all features are known, so at most one issue is
			// reported; an empty featureStrs always passes the first check.
			if (!FirmwareFeatures.FirmwareFeature.featureByClass()
					.values()
					.stream()
					.map(Enum::name)
					.collect(Collectors.toList())
					.containsAll(featureStrs))
				issue = "unknown features";
			else if (getDictionary()
					.values()
					.stream()
					.anyMatch(tag -> tag.getTagType() == AdcTagDefine.TagDataType.UNKNOWN))
				issue = "tags of unknown types";

			// Shows an error dialog on the main frame before returning false.
			if (issue != null) {
				JOptionPane.showMessageDialog(AppContext.getMainFrame(),
						"Library task contains " + issue + " and cannot be imported.",
						"Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			return true;
		}

		@Override
		public AdcTagList getTagList() {
			TagNameDictionary tDict = this.getDictionary();

			AdcTagList ret = tDict.getTagList();

			return ret;
		}

		@XmlElement
		public void setTagList(AdcTagList tagList) {
			TagNameDictionary tDict = this.getDictionary();
			tDict.load(tagList.getTags());
			AdcSystem.updateDictionary(tDict);
		}

		@Override
		public UDSDefinitions getUDSDefinitions() {
			return super.getUDSDefinitions();
		}

		@Override
		@XmlElement
		public void setUDSDefinitions(UDSDefinitions udsList) {
			super.setUDSDefinitions(udsList);
		}

		public RllPrograms.NamedProgram getNamedProgram() {
			// The cast expects the stored program to be a DefaultProgramFactory; any other program
			// type throws ClassCastException.
			return new RllPrograms.NamedProgram(getTaskName(), (DefaultProgramFactory)super.getProgram(), null, null);
		}

		@XmlElement
		@XmlJavaTypeAdapter(value = ProgramAdapter.class)
		public void setNamedProgram(RllPrograms.NamedProgram namedProgram) {
			super.setProgram(namedProgram.getProgram());
			AdcSystem.updateDictionary((TagDictionary)null);
		}

		public String getTextProgram() {
			return textProgram;
		}

		@XmlElement
		public void setTextProgram(String textProgram) {
			this.textProgram = textProgram;
		}

		public SortedSet<TextProgramSource.PlacedInstructionList> getPlacedInstructionLists() {
			return placedInstructionLists;
		}

		@XmlElement
		public void setPlacedInstructionLists(SortedSet<TextProgramSource.PlacedInstructionList> placedInstructionLists) {
			this.placedInstructionLists = placedInstructionLists;
		}

		public List<String> getFeatureStrs() {
			return featureStrs;
		}

		@XmlElement
		public void setFeatureStrs(List<String> featureStrs) {
			this.featureStrs = featureStrs;
		}

		@Override
		public Collection<? extends Structure> getStructures() {
			return getUDSDefinitions().getDefinitionList();
		}

		@Override
		public Set<AdcTag> getStructureTags() {
			return getDictionary().values()
					.stream()
					.filter(t -> t instanceof AdcTag && t.isStructure())
					.map(t -> (AdcTag)t)
					.collect(Collectors.toSet());
		}

		@Override
		public List<AdcInstruction> getInstructions() {
			// For text tasks, the instructions of every placed list are flattened in the set's
			// sort order; otherwise the base program's instructions are used.
			return textBased && placedInstructionLists != null ?
					placedInstructionLists.stream()
					.flatMap(l -> l.getInstructions().stream())
					.toList() :
					super.getInstructions();
		}

		@Override
		public List<Routine> getTagHosts() {
			// Builds a new TextTask on every call, which parses the tag blocks again each time.
			return textBased ? ((TextTask)toTask(false)).getTagHosts() : super.getTagHosts();
		}

		public boolean isTextBased() {
			return textBased;
		}

		@XmlElement
		public void setTextBased(boolean textBased) {
			this.textBased = textBased;
		}

		public AdcTask toTask(boolean allocate) {
			// The TextTask gets the stored text, the placed lists and this task's dictionary
			// before the tag blocks are parsed from textProgram; allocate is passed through
			// unchanged.
			if (textBased) {
				var task = new TextTask(this, allocate);
				task.setContent(textProgram, placedInstructionLists);
				task.setDictionary(getDictionary());
				task.setTagBlocks(buildTagBlocks(task));
				return task;
			}
			return new AdcTask(this);
		}

		@Override
		public UDIDefinition toUDI(String udiName) {
			if (textBased) {
				var udi = new StructuredTextUDI(udiName);
				udi.setContent(textProgram, placedInstructionLists);
				udi.setTagBlocks(buildTagBlocks(udi));
				return udi;
			}
			return super.toUDI(udiName);
		}

		private TreeSet<TextProgramSource.BlockInfo> buildTagBlocks(TextProgramSource srcb) {
			// Parses against whichever CPU AdcSystem reports as current when this is called.
			var tbb = new ProgramAnalyzer.TagBlockAnalyzer(new ParseResult(AdcSystem.getCurrentCpu()), false);
			tbb.parseTagBlocks(srcb, textProgram);
			return tbb.getTagBlocks();
		}

		@Override
		public LibraryTask clone() {
			LibraryTask clone = (LibraryTask)super.clone();
			if (placedInstructionLists != null) {
				// the clone gets its own set so the original's content is not cleared
				clone.placedInstructionLists = new TreeSet<>(placedInstructionLists.comparator());
				for (var pilv : placedInstructionLists)
					clone.placedInstructionLists.add(pilv.clone());
			}
			// A new list, so changing the clone's features does not change the original's.
			clone.featureStrs = new ArrayList<>();
			clone.featureStrs.addAll(featureStrs);
			return clone;
		}
	}
}
