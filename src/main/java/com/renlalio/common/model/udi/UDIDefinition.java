/*
 * Models a UDI definition: its metadata, a ladder program, a parameter tag dictionary and the
 * peripherals its instances may use. It acts both as a callable program module and as a structure
 * whose members are its assignable root parameters. Loading relies on static state:
 * clearProjectDictionary stashes the global dictionary and project, the XML adapters and
 * setUserStructures read that stash to add system tags and merge structures into the project, and
 * restoreProjectDictionary puts them back. Copies rebuild the dictionary and relink every KeyTag
 * operand to it. The parents set and the child stream from the program's rungs drive the recursion
 * and call-depth checks.
 */
package com.renlalio.common.model.udi;

import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.AssignmentTarget;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.SymbolNameContainer;
import com.renlalio.common.model.rll.AdcXmlRllProgram;
import com.renlalio.common.model.rll.DefaultProgramFactory;
import com.renlalio.common.model.structures.StructElementDef;
import com.renlalio.common.model.structures.Structure;
import com.renlalio.common.model.structures.UDS;
import com.renlalio.common.model.structures.UDSDefinitions;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcStructure;
import com.renlalio.common.model.tag.AdcTagDefine;
import com.renlalio.common.model.tag.KeyTag;
import com.renlalio.common.model.tag.ParamTag;

import jakarta.xml.bind.annotation.XmlAccessOrder;
import jakarta.xml.bind.annotation.XmlAccessorOrder;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import unnamed.ProgramException;
import unnamed.TagDictionary;
import unnamed.UniqueNameMap;
import unnamed.RllProgramConverter;

/**
 * Properties are written alphabetically, so activeTagDictionary comes before program and
 * userStructures in the XML; on reading, the parameter dictionary is therefore built and installed
 * globally before those later elements are processed.
 */
@XmlAccessorOrder (XmlAccessOrder.ALPHABETICAL)
public class UDIDefinition implements AssignmentTarget, ProgramSource, Structure, Cloneable
{
	/**
	 * These variables keep the ADC project's dictionary and project
	 * while a UDIDefinition is being opened.
	 */
	private static TagDictionary savedDictionary;
	private static AdcProject savedProject;

	// Must be called before unmarshalling a definition and paired with restoreProjectDictionary.
	// It keeps whatever setTagDictionary returns along with the current project, then clears both
	// on AdcSystem. Calling it twice without a restore would overwrite the stash with the
	// already-cleared values.
	public static void clearProjectDictionary()
	{
		savedDictionary = AdcSystem.setTagDictionary((TagDictionary)null);
		savedProject = AdcSystem.getProject();
		AdcSystem.setProject(null);
	}
	
	// Clearing the stash afterwards makes isNotOpeningUDI true again and stops setUserStructures
	// and XmlParamTagsAdapter from using a project that is no longer being opened.
	public static void restoreProjectDictionary()
	{
		AdcSystem.setTagDictionary(savedDictionary);
		AdcSystem.setProject(savedProject);
		savedDictionary = null;
		savedProject = null;
	}
	
	// True only when neither stashed value is set, which is the normal state outside a
	// clear/restore pair.
	public static boolean isNotOpeningUDI()
	{
		return (savedDictionary == null && savedProject == null);
	}
	
	//transient data
	private transient boolean readOnly;

	// Returned by getDisplayString and toString, so a null name prints as null.
	private String name;
	//UDI definitions whose programs call this one
	private Set<UDIDefinition> parents = new HashSet<UDIDefinition> ();  

	private String description = "";
	private String comment = "";
	private String author;
	private String revisionNote;
	private Integer majorVersion;
	private Integer minorVersion;
	private String versionSuffix = "";
	
	private UDISecurityKey securityKey = UDISecurityKey.NONE;

	private int x = 0;
	private int y = 0;

	private boolean isVisible = false;

	private DefaultProgramFactory program;
	// Starts at -1 and is reset to -1 by both copy paths; only getProgramCounter and
	// setProgramCounter touch it here.
	private int programCounter = -1;				
	// Holds this definition's parameter tags plus the system tags; KeyTag operands in the program
	// are linked to tags in this dictionary by name.
	private ParamTagDictionary activeTagDictionary = new ParamTagDictionary();
	// Never carried over by copying: both copy paths start with an empty map.
	private HashMap<String, String> aliasTagNameMap = new HashMap<String, String>();
	// Reset to 0 by both copy paths, so a copy has no start address until one is set.
	private long startAddress;
	
	//the devices that can be assigned to instances of this UDI
	private List<Peripheral> peripherals = new ArrayList<Peripheral> ();
	
	/**
	 * Default Constructor
	 */
	public UDIDefinition()
	{
		// JAXB creates the object through this no-argument constructor; the global dictionary is
		// cleared so that XmlParamTagsAdapter.unmarshal can install the parameter dictionary it
		// builds.
		AdcSystem.setTagDictionary((TagDictionary)null);
	}
	
	/**
	 * Used for creating new UDI definitions
	 * @param name the new name of the UDI definition
	 */
	public UDIDefinition(String name)
	{
		// Leaves the program null and the dictionary empty, so methods that walk the program, such
		// as getChildUDIDefStream, need setProgram first.
		setName(name);
	}
	
	/**
	 * Creates a UDIDefinition with the system tags
	 * and optionally a default program
	 * 
	 * @param name
	 * @param makeDefaultProgram
	 */
	public UDIDefinition(String name, boolean makeDefaultProgram)
	{
		setName(name);
		// Needs a non-null global dictionary; its system tags are added as the same objects, not
		// copies.
		AdcSystem.getTagDictionary().values().stream().filter(tg -> tg.isSysTag()).forEach(tg -> activeTagDictionary.addTag(tg));
		if(makeDefaultProgram)
		{
			try
			{
				// A ProgramException is swallowed, so the program can still be null after this
				// constructor.
				setProgram(DefaultProgramFactory.DefaultProgram());
			}
			catch (ProgramException e) {} //ignore
		}
	}
	
	/**
	 * Creates a copy of the given UDI definition with the given program.
	 * 
	 * @param o
	 * 		source UDI
	 * @param pgm
	 * 		program associated with this copy
	 */
	public UDIDefinition(UDIDefinition o, DefaultProgramFactory pgm)
	{			
		// The copy starts with no callers. Description, position and default-open state are not
		// copied and keep their defaults.
		this.parents = new HashSet<UDIDefinition>();

		this.name = o.name;
		this.comment = o.getComment();
		this.author = o.getAuthor();
		this.majorVersion = o.getMajorVersion();
		this.minorVersion = o.getMinorVersion();
		this.versionSuffix = o.getVersionSuffix();
		this.revisionNote = o.getRevisionNote();
		this.securityKey = o.securityKey.getCopy();
		
		// The given program is used as is, without cloning, so the caller must not share it with
		// the source definition.
		this.program = pgm;
		this.programCounter = -1;
		
		this.activeTagDictionary = o.activeTagDictionary.clone();
		
		this.aliasTagNameMap = new HashMap<String, String>();
		this.startAddress = 0L;
		
		this.peripherals = o.peripherals.stream()
			.map(p -> p.clone()).collect(Collectors.toList());
		
		//link the key tags of the program to the copied dictionary
		this.program.getInstructions().stream()
			.flatMap(i -> i.getDataOperands().stream())
			.filter(op -> op != null)
			.flatMap(op -> op.getMembers(KeyTag.class).stream())
			.forEach(tag -> {
				
				// Without this relink the copied program's key tags would still point into the
				// source's dictionary; lookup is by tag name in the cloned dictionary.
				KeyTag kTag = (KeyTag)tag;
				kTag.setData(this.activeTagDictionary.getTag(kTag.getTagName()));
				
			});
	}
	
        

	// super.clone copies every field shallowly; each mutable field is then replaced, while
	// description, x, y, default-open and readOnly keep the copied values. Any failure is rethrown
	// as InternalError.
	@Override
	public UDIDefinition clone()
	{
		try
		{
			UDIDefinition o = (UDIDefinition)super.clone();
			o.name = this.name;
			o.comment = this.getComment();
			o.author = this.getAuthor();
			o.majorVersion = this.getMajorVersion();
			o.minorVersion = this.getMinorVersion();
			o.versionSuffix = this.getVersionSuffix();
			o.revisionNote = this.getRevisionNote();
			
			o.parents = new HashSet<UDIDefinition>();
			o.securityKey = this.securityKey.getCopy();

			o.programCounter = -1;
			o.activeTagDictionary = this.activeTagDictionary.clone();
			o.aliasTagNameMap = new HashMap<String, String>();
			o.startAddress = 0L;
			o.peripherals = this.peripherals.stream()
					.map(p -> p.clone()).collect(Collectors.toList());
			
			//link the key tags of the cloned program to the cloned dictionary
			o.program = this.program == null ? null : this.program.clone();
			o.getInstructions(AdcInstruction.class).stream()
				.map(i -> (AdcInstruction)i)
				.peek(i -> i.setIsInUdiDef(true))
				.flatMap(i -> i.getDataOperands().stream())
				.filter(op -> op != null)
				.flatMap(op -> op.getMembers(KeyTag.class).stream())
				.forEach(tag -> {
					
					KeyTag kTag = (KeyTag)tag;
					kTag.setData(o.activeTagDictionary.getTag(kTag.getTagName()));
					
				});
			
			return o;
		}
		catch(Exception e)
		{
			throw new InternalError(e);
		}
	}

	/**
	 * X coordinate of this UDI
	 */
	@XmlElement()
	public int getX()
	{
		return x;
	}

	/**
	 * X coordinate of this UDI
	 */
	public void setX(int xCoord)
	{
		this.x = xCoord;
	}

	/**
	 * Y coordinate of this UDI
	 */
	@XmlElement()
	public int getY()
	{
		return y;
	}

	/**
	 * Y coordinate of this UDI
	 */
	public void setY(int yCoord)
	{
		this.y = yCoord;
	}

	/**
	 * Whether this UDI is open by default
	 */
	@XmlElement()
	public boolean getDefaultOpen()
	{
		return isVisible;
	}

	/**
	 * Whether this UDI is open by default
	 */
	public void setDefaultOpen(boolean open)
	{
		this.isVisible = open;
	}
	
	@XmlElement()
	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@XmlElement()
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	
	@XmlElement()
	@Override
	public String getComment()
	{
		return comment;
	}
	
	@Override
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	@XmlElement()
	public Integer getMajorVersion()
	{
		return majorVersion;
	}
	
	public void setMajorVersion(Integer majorVersion)
	{
		this.majorVersion = majorVersion;
	}

	@XmlElement()
	public Integer getMinorVersion()
	{
		return minorVersion;
	}
	
	public void setMinorVersion(Integer minorVersion)
	{
		this.minorVersion = minorVersion;
	}

	@XmlElement
	public String getVersionSuffix()
	{
		return versionSuffix;
	}
	
	public void setVersionSuffix(String s)
	{
		this.versionSuffix = s;
	}

	// Missing parts count as 0 and a 0.0 result is dropped before the suffix is appended. Example:
	// major 2, minor null, suffix "b" gives "2.0b"; both null with suffix "x" gives "x"; major 0,
	// minor 0, suffix "" gives "".
	public String getVersionString()
	{
		String majorVersionString = this.majorVersion == null
			? "0"
			: this.majorVersion.toString();

		String minorVersionString = this.minorVersion == null
			? "0"
			: this.minorVersion.toString();

		String version = majorVersionString + "." + minorVersionString;
		version = version.equals("0.0") ? "" : version;
		version += this.versionSuffix;

		return version;
	}

	@XmlElement
	public String getRevisionNote()
	{
		return revisionNote;
	}
	
	public void setRevisionNote(String revisionNote)
	{
		this.revisionNote = revisionNote;
	}

	@XmlElement
	public String getAuthor()
	{
		return author;
	}
	
	public void setAuthor(String author)
	{
		this.author = author;
	}
	
	public Boolean getSecurityEnabled()
	{
		// Compared by key name, so any key named like NONE counts as no security.
		return this.securityKey != null && !UDISecurityKey.NONE.getName().equals(this.securityKey.getName());
	}
	
	@XmlElement
	public UDISecurityKey getSecurityKey()
	{
		return this.securityKey;
	}
	
	public void setSecurityKey(UDISecurityKey securityKey)
	{
		// Null is stored as NONE, which lets getSecurityEnabled and clone use the key without a
		// null check.
		this.securityKey = securityKey == null ? UDISecurityKey.NONE : securityKey;
	}

	@Override
	@XmlElement
	@XmlJavaTypeAdapter (XmlParamTagsAdapter.class)
	public ParamTagDictionary getActiveTagDictionary()
	{
		// Marshalled through XmlParamTagsAdapter, which writes only non-system tags and adds
		// system tags back on reading.
		return this.activeTagDictionary;
	}
	
	public void setActiveTagDictionary(ParamTagDictionary paramTags)
	{
		this.activeTagDictionary = paramTags;
	}
	
	@Override
	@XmlElement
	public HashMap<String, String> getAliasTagNameMap()
	{
		// The live map is returned; changes made by callers go straight into this definition.
		return aliasTagNameMap;
	}

	public void setAliasTagNameMap(HashMap<String, String> aliasTags)
	{
		this.aliasTagNameMap = aliasTags;
	}
	
	@Override
	@XmlElement
	public long getStartAddress()
	{
		return startAddress;
	}

	@Override
	public void setStartAddress(long startAddress)
	{
		this.startAddress = startAddress;
	}

	@XmlElement
	@XmlJavaTypeAdapter (com.renlalio.core.xml.GenericXmlAdapter.class)
	public List<UDS> getUserStructures()
	{
		// No de-duplication: a structure used by two parameters is listed twice.
		return activeTagDictionary.getParamTags().stream()
			.map(p -> p.getUDS()).filter(s -> s != null)
			.collect(Collectors.toList());
	}
	
	/**
	 * Adds the user structures to the saved project's structure definitions.
	 * A new structure whose name already exists is renamed to a unique name. 
	 */
	@SuppressWarnings ("unchecked")
	public void setUserStructures(List<UDS> uds)
	{
		// Does anything only while a definition is being opened (between clearProjectDictionary
		// and restoreProjectDictionary); at other times the incoming list is ignored.
		if(savedProject != null)
		{
			UDSDefinitions udsDefs = savedProject.getTagnameDictionary()
				.getUDSDefinitions();
			
			// Seeded with the project's existing structure names so renamed incoming structures
			// cannot clash with them.
			UniqueNameMap<UDS> nameMap = new UniqueNameMap<UDS>(true);
			nameMap.putAll(udsDefs.getDefinitions());
			List<UDS> udsList = udsDefs.getDefinitionList();
			
			for(UDS s : uds)
			{
				// Structures already present in the project's list are skipped and neither renamed
				// nor re-added.
				if(!udsList.contains(s))
				{
					String fromName = s.getName();
					// getUniqueName returns the original name when it is free. Example: the
					// project already has Motor and a different incoming Motor arrives, so it gets
					// a new name.
					String toName = nameMap.getUniqueName(s, fromName);
					if(!toName.equals(fromName))
					{
						s.setName(toName);
						// Parameter tags that named the old structure type are pointed at the new
						// name, otherwise they would resolve to the project's existing structure.
						this.activeTagDictionary.values().stream()
							.filter(t -> fromName.equals(t.getStructureTypeName()))
							.forEach(t -> t.setStructureTypeName(toName));

						// The new name is recorded so a later incoming structure cannot be given
						// the same one.
						nameMap.put(toName, s);
					}
	
					udsDefs.addDefinition(s);
				}
			}

			// Resolution runs only after every incoming structure is registered, so structures
			// that refer to each other can be found by name.
			uds.forEach(s -> s.resolve(
				n -> udsDefs.getStructure(n)));
		}
	}
						
	/**
	 * This program is marshalled when this object is marshalled.
	 */
	@Override
	@XmlElement ()
	@XmlJavaTypeAdapter (value = XmlProgramAdapter.class)
	public DefaultProgramFactory getProgram()
	{
		// Marshalled and unmarshalled through XmlProgramAdapter.
		return program;
	}
	
	/**
	 * This program is marshalled when this object is marshalled.
	 */
	public void setProgram(DefaultProgramFactory pgm)
	{
		this.program = pgm;
	}

	@Override
	public AssignmentTarget getProgramModule()
	{
		return this;
	}
	
	@Override
	public <T extends AdcInstruction> List<T> getInstructions(Class<T> opcode, T exclude)
	{
		// Exclusion is by identity; a null exclude keeps every instruction. The result is an
		// unmodifiable list.
		return program.getInstructions(opcode).stream()
			.filter(i -> i != exclude).toList();
	}
	
	@Override
	public List<? extends SymbolNameContainer> getSymbolNameContainers()
	{
		// Parameter tags come first, followed by the program's instructions.
		return Stream.concat(activeTagDictionary.getParamTags().stream(), program.getInstructions().stream())
			.toList();
	}
	
	public List<ParamTag> getAssignableParams()
	{
		return activeTagDictionary.getParamTags().stream()
			.filter(t -> t.isAssignable())
			.toList();
	}
	
	public List<ParamTag> getVisibleParams()
	{
		return getParamStream(ParamTag::isVisible).toList();
	}
	
	// The same flattened list as getVisibleParams, cut to its first 16 entries.
	public List<ParamTag> getNominalVisibleParams()
	{
		return getParamStream(ParamTag::isVisible)
			.limit(16)
			.toList();
	}
	
	private Stream<ParamTag> getParamStream(Predicate<ParamTag> pred)
	{
		// Root parameters are expanded so that each structure root is replaced by its leaf tags;
		// every leaf is cast to ParamTag.
		return activeTagDictionary.getRootParams().stream()
			.flatMap(t -> t.isStructure() ? t.getStructureLeafTags().stream() : Stream.of(t))
			.map(t -> (ParamTag)t)
			.filter(pred);
	}
	
	public boolean existVisibleParams()
	{
		// Checks every parameter tag in the dictionary, not only root parameters or structure
		// leaves.
		return activeTagDictionary.getParamTags().stream()
			.anyMatch(tg -> tg.isVisible());
	}
	
	public void clearSymbols()
	{
		this.activeTagDictionary.getParamTags().forEach(tg -> tg.clearIndexSymbolsMap());
	}
	
	@Override
	public List<? extends AdcAbstractTag> getDefaultableTags()
	{
		// Keeps non-structure tags that are either not inputs or not required. Example: a required
		// input is excluded, an optional input is kept, an output is always kept.
		return this.activeTagDictionary.getParamTags().stream()
			.filter(tg -> !tg.isStructure() && (!tg.getScope().acceptsInput() || !tg.isRequired() ))
			.toList();
	}
	
	/**
	 * Add the system tags of the given program module to the dictionary of this UDI.
	 */
	public void addSystemTags(AssignmentTarget pgm)
	{
		// The tags are shared with the other module's dictionary, not copied.
		pgm.getActiveTagDictionary().values().stream()
			.filter(tg -> tg.isSysTag())
			.forEach(tg -> activeTagDictionary.addTag(tg));
	}

	/**
	 * Return a stream of child UDI definitions of this.
	 */
	public Stream<UDIDefinition> getChildUDIDefStream()
	{
		// Yields one entry for each UDI instruction element in the rungs, so a child called twice
		// appears twice; null elements are skipped. Needs a non-null program.
		return this.program.getRungs().stream()
				.flatMap(r -> r.getElements().stream())
				.map(e -> e != null
					&& e.getInstruction() instanceof AdcInst_UDI i ? i.getUDIDefinition() : null)
				.filter(d -> d != null);
	}

	/**
	 * Return true if d creates a recursive call to this; even if
	 * recursion calls exist between other UDI definitions.
	 */
	public boolean isRecursive(UDIDefinition d)
	{
		// The first part walks up from d through caller links with this already in the set. The
		// second part repeats the check for each called child. Example: A's program calls B, so
		// B.parents holds A; A.isRecursive(B) walks from B to A, finds A in the set and returns
		// true.
		return (d != null && d.isRecursive(Stream.of(this).collect(Collectors.toSet())))
			|| this.getChildUDIDefStream()
				.anyMatch(c -> c.isRecursive(this));
	}

	/**
	 * Return true if this is already contained in parents, or if
	 * any parent UDI of this leads back to one of them.
	 * This is added to parents while searching.
	 */
	private boolean isRecursive(Set<UDIDefinition> parents)
	{
		// The set holds only the definitions on the current path, so reaching a definition a
		// second time by another path does not count as recursion.
		if (parents.contains(this))
		{
			return true;
		}

		parents.add(this);

		boolean recursive = this.parents.stream()
			.anyMatch(p -> p.isRecursive(parents));
		parents.remove(this);
		return recursive;
	}
	
	/**
	 * Return true if s is this or if the UDI dictionary of this
	 * contains a parameter that is recursive with s.
	 */
	public boolean isDictionaryRecursive(Structure s)
	{
		return this == s
			|| this.activeTagDictionary.values().stream()
				.filter(tg -> tg instanceof ParamTag)
				.anyMatch(tg -> ((ParamTag)tg).isRecursive(s));
	}
	
	/**
	 * Return the maximum depth of UDI calls that would result
	 * from adding this definition to ancestor.
	 */
	public int getMaxDepth(UDIDefinition ancestor)
	{
		// Adds the caller chain depth of ancestor (1 when there is none) to the call depth below
		// this. Example: ancestor has no callers (1) and this calls one child that calls nothing
		// (1), giving 2. The walk ends only if the caller and child chains contain no cycle.
		return (ancestor == null ? 1 : ancestor.getMaxParentDepth())
			+ this.getMaxChildDepth();
	}

	private int getMaxParentDepth()
	{
		// A definition with no callers counts as depth 1; otherwise it is one more than its
		// deepest caller.
		return this.parents.stream()
			.reduce(1, (v, d) -> Math.max(v, d.getMaxParentDepth() + 1), (a, b) -> Math.max(a, b));
	}

	private int getMaxChildDepth()
	{
		// A definition with no children counts as 0; otherwise it is one more than its deepest
		// child.
		return this.getChildUDIDefStream()
			.reduce(0, (v, d) -> Math.max(v, d.getMaxChildDepth() + 1), (a, b) -> Math.max(a, b));
	}

	/**
	 * Add a parent UDI that calls this.
	 */
	public void addParent(UDIDefinition d)
	{
		// No equals or hashCode is defined here, so the set works by identity and adding the same
		// object twice has no effect.
		this.parents.add(d);
	}

	/**
	 * Remove a parent UDI that no longer calls this.
	 */
	public void removeParent(UDIDefinition d)
	{
		this.parents.remove(d);
	}
	
	@Override
	public String getDisplayString()
	{
		return getName();
	}
	
	@Override
	public AdcTagDefine.TagDataType getTagDataType()
	{
		return AdcTagDefine.TagDataType.UDISTRUC;
	}

	@SuppressWarnings ("unchecked")
	@Override
	public List<StructureMember> getChildren()
	{
		// Only assignable root parameters become structure members, and each one is cast to
		// StructureMember.
		return activeTagDictionary.getRootParams().stream()
			.filter(f -> f.isAssignable())
			.map(f -> (StructureMember)f)
			.toList();
	}

	@Override
	public int indexOfChild(StructureMember m)
	{
		// The index is taken among all root parameters, including those that are not assignable,
		// so it can differ from the position in getChildren.
		return activeTagDictionary.getRootParams().indexOf(m);
	}

	@Override
	public void addChildAt(StructureMember m, int index)
	{
		ParamTag tag = (ParamTag)m;
		// The tag is marked as not deleted before being added again, and its structure members are
		// then re-added recursively with the same index.
		tag.setDeleted(false);
		activeTagDictionary.addTag(index, tag);
		tag.getStructureMembers().forEach(f -> addChildAt(f, index));
	}

	@Override
	public void removeChild(StructureMember m)
	{
		ParamTag tag = (ParamTag)m;
		// Mirrors addChildAt: the tag is removed and marked deleted, then its members are removed
		// recursively.
		activeTagDictionary.removeTag(tag);
		tag.setDeleted(true);
		tag.getStructureMembers().forEach(f -> removeChild(f));
	}

	@Override
	public boolean isAbstract()
	{
		return false;
	}

	@Override
	public int getRevision()
	{
		return 0;
	}

	@Override
	public StructElementDef getDefinition()
	{
		// The definition's members are built from the assignable root parameters, in getChildren
		// order, with the UDI comment as the definition comment.
		StructElementDef def = new StructElementDef(getComment());

		getChildren().stream()
			.filter(f -> f != null)
			.forEach(f -> def.add(f.getName(),
				f.getDataType(), false, f.getStrLength(), f.getComment(),
				f.getStructName(), f.getDimensions()));

		return def;
	}
		
	@Override
	public boolean isCallableUnit()
	{
		return true;
	}

	@Override
	public boolean isAssignedEmpty(UDIDeviceAssignment a)
	{
		return a.getAssignedDevice() == null;
	}
	
	@Override
	public boolean validate(UDIDeviceAssignment a)
	{
		Peripheral p = a.getAssignedDevice();
		// Passes only if the device fits the slot's peripheral and is also one of this
		// definition's peripherals, which is checked with the list's contains.
		return a.getPeripheral().isCompatible(p)
			&& this.peripherals.contains(p);
	}
	
	@Override
	public String getAssignedName(UDIDeviceAssignment a)
	{
		Peripheral p = a.getAssignedDevice();
		// Gives an empty string rather than null when no device is assigned.
		return p == null ? "" : p.getName();
	}
	
	@Override
    public int getProgramCounter()
	{
		return programCounter;
	}

    @Override
    public void setProgramCounter(int pc)
	{
		this.programCounter = pc;
	}
	
	@Override
	public String getLabel()
	{
		return "UDI";
	}
	
	/**
	 * Insert a peripheral into this UDI definition's list at the given index.
	 */
	public void addPeripheral(Peripheral peripheral, int index)
	{
		// Follows List.add(int, E), so an index past the current size throws
		// IndexOutOfBoundsException.
		this.peripherals.add(index, peripheral);
	}
	
	/**
	 * Return the index of a peripheral in this UDI definition's list.
	 */
	public int getIndex(Peripheral p)
	{
		return this.peripherals.indexOf(p);
	}
	
	/**
	 * Remove a peripheral from this UDI definition's list.
	 */
	public void removePeripheral(Peripheral peripheral)
	{
		// A null peripheral is ignored.
		if (peripheral != null)
		{
			getPeripherals().remove(peripheral);
		}
	}

	@Override
	@XmlElement
	public List<Peripheral> getPeripherals()
	{
		// Returns the live list, so the type filters below and callers all see the same entries.
		return peripherals;
	}

	public void setPeripherals(List<Peripheral> pherArr)
	{
		this.peripherals = pherArr;
	}
	
	/**
	 * Returns a new list of the peripherals of this UDI definition.
	 * 
	 * @return List of peripherals
	 */
	public List<Peripheral> getAssignablePeripherals()
	{
		// Gives a new list that holds the same peripheral objects; changing the list does not
		// affect this definition.
		return getPeripherals().stream().map(p -> p).collect(Collectors.toList());
	}
	
	/**
	 * Returns list of GSDrive peripherals of this UDI definition
	 *
	 * @return A list of GSDrive peripherals of this UDI definition
	 */
	public List<GSDrive> getGSDriveDevices()
	{
		// This and the typed getters that follow filter the same list by instanceof and keep list
		// order.
		return peripherals.stream()
			.filter(p -> p instanceof GSDrive)
			.map(p -> (GSDrive)p)
			.collect(Collectors.toList());
	}

	/**
	 * Returns list of EthernetIP Devices of this UDI definition
	 * 
	 * @return list of EthernetIP device objects of this UDI definition
	 */
	public List<EtherNetIPDevice> getEtherNetIPDevices()
	{					
		return peripherals.stream()
			.filter(p -> p instanceof EtherNetIPDevice)
			.map(p -> (EtherNetIPDevice)p)
			.collect(Collectors.toList());
	}
	
	/**
	 * Returns list of CPoE Devices of this UDI definition
	 * 
	 * @return list of CPoE device objects of this UDI definition
	 */
	public List<CPoEDevice> getCPoEDevices()
	{					
		return peripherals.stream()
			.filter(p -> p instanceof CPoEDevice)
			.map(p -> (CPoEDevice)p)
			.collect(Collectors.toList());
	}
	
	/**
	 * Returns list of Modbus Devices of this UDI definition
	 * 
	 * @return list of ModbusDevice device objects of this UDI definition
	 */
	public List<ModbusDevice> getModbusDevices()
	{					
		return peripherals.stream()
			.filter(p -> p instanceof ModbusDevice)
			.map(p -> (ModbusDevice)p)
			.collect(Collectors.toList());
	}

	/**
	 * Returns list of Mail Accounts of this UDI definition
	 * 
	 * @return list of MailAccount objects of this UDI definition
	 */
	public List<MailAccount> getMailDevices()
	{
		return peripherals.stream()
				.filter(p -> p instanceof MailAccount)
				.map(p -> (MailAccount)p)
				.collect(Collectors.toList());
	}
	
	/**
	 * Returns list of Motion Controller devices of this UDI definition
	 * 
	 * @return list of AMCDevice device objects of this UDI definition
	 */
	public List<AMCDevice> getAMCDevices()
	{
		return peripherals.stream()
			.filter(p -> p instanceof AMCDevice)
			.map(p -> (AMCDevice)p)
			.collect(Collectors.toList());
	}
	
	/**
	 * Returns list of High Speed Output Modules of this UDI definition
	 * 
	 * @return list of HSOModule device objects of this UDI definition
	 */
	public List<HSOModule> getHSOModules()
	{
		return peripherals.stream()
			.filter(p -> p instanceof HSOModule)
			.map(p -> (HSOModule)p)
			.collect(Collectors.toList());
	}
	
	/**
	 * Returns list of High Speed Input Modules of this UDI definition
	 * 
	 * @return list of HSIModule device objects of this UDI definition
	 */
	public List<HSIModule> getHSIModules()
	{
		return peripherals.stream()
			.filter(p -> p instanceof HSIModule)
			.map(p -> (HSIModule)p)
			.collect(Collectors.toList());
	}
	
	/**
	 * Returns list of Serial Ports of this UDI definition
	 * 
	 * @return list of SerialPort objects of this UDI definition
	 */
	public List<SerialPort> getSerialPorts()
	{
		return peripherals.stream()
			.filter(p -> p instanceof SerialPort)
			.map(p -> (SerialPort)p)
			.collect(Collectors.toList());
	}

	/**
	 * Gets peripheral device by name
	 *
	 * @param peripheralName String - This is the name of the peripheral
	 *
	 * @return Peripheral - This returns the peripheral if found otherwise null
	 * will be returned
	 */
	public Peripheral getPeripheral(String peripheralName)
	{
		// Matching ignores case and the first match wins; a null name matches nothing, so null is
		// returned.
		return getPeripherals().stream()
			.filter(p -> p.getName().equalsIgnoreCase(peripheralName))
			.findFirst().orElse(null);
	}
	
	/**
	 * Get Peripheral at specified index
	 * 
	 * @param idx The index to be at
	 * 
	 * @return The peripheral you requested
	 */
	public Peripheral getPeripheralAt(int idx)
	{
		// Throws IndexOutOfBoundsException when idx is outside the list.
		return getPeripherals().get(idx);
	}

	//
	// High Speed Functions
	//

	private List<HsPeripheral> getAllHSDevices()
	{
		return getAllHSDevices(true);
	}
	
	private List<HsPeripheral> getAllHSDevices(boolean includeHSI)
	{
		// The list holds AMC devices, then HSO modules, then HSI modules when they are included.
		List<HsPeripheral> hsDevs = new ArrayList<HsPeripheral>();
		hsDevs.addAll(getAMCDevices());
		hsDevs.addAll(getHSOModules());
				
		//include the high speed input modules if requested
		if(includeHSI)
		{
			hsDevs.addAll(getHSIModules());
		}
		return hsDevs;
	}

	public List<String> getAmcModuleNames()
	{
		return getAMCDevices().stream().map(m -> m.getName()).collect(Collectors.toList());
	}

	public List<String> getAllHSXModuleNames()
	{
		// Leaves out the AMC devices, so only HSO and HSI module names remain.
		return getAllHSDevices().stream()
			.filter(p -> p instanceof HSOModule || p instanceof HSIModule)
			.map(p -> p.getName())
			.collect(Collectors.toList()); 
	}
	
	public List<String> getAMCAxisNames()
	{
		List<String> amcNames = new ArrayList<String>();
		// Every channel of an AMC device is cast to AMCAxis.
		for(HsPeripheral p : getAMCDevices())
			amcNames.addAll(p.getChannels().stream()
				.map(c -> ((AMCAxis)c).getName())
				.collect(Collectors.toList()));
		return amcNames;
	}

	public List<String> getHSIChannelNames()
	{
		List<String> hsiChannelNames = new ArrayList<String>();
		for(HsPeripheral p : getHSIModules())
			hsiChannelNames.addAll(p.getChannels().stream()
				.map(m -> ((HsChannel)m).getName())
				.collect(Collectors.toList()));
		return hsiChannelNames;
	}
	
	public List<String> getAllHSOutputAxisNames()
	{
		List<String> axisNames = new ArrayList<String>();
		// Passing false leaves out HSI modules, so only AMC and HSO channels are listed.
		for(HsPeripheral p : getAllHSDevices(false))
			axisNames.addAll(p.getChannels().stream().map(c -> ((HsChannel)c).getName()).collect(Collectors.toList()));
		return axisNames;
	}
	
	public List<String> getAllLoadCellChannelNames()
	{
		List<String> lcChannexNames = new ArrayList<String>();
		return lcChannexNames;
	}
	
	public List<String> getHSXOutputNames(String moduleName)
	{
		// The module is matched by exact name among AMC, HSO and HSI devices, and the first match
		// is used.
		return getAllHSDevices().stream()
				.filter(p -> p.getName().equals(moduleName))
				.findFirst().orElse(null)
				.getOutputs().stream().map(o -> o.getName())
				.collect(Collectors.toList());
	}
	
	public List<String> getAMCOutputNames(String axisID)
	{
		List<String> axisNames = new ArrayList<String>();
		boolean break_all = false;
		for(HsPeripheral p : getAllHSDevices(false))
		{
			// The module segment before the first dot selects the device and the full id selects
			// the axis. Example: "AMC1.X" takes the outputs of the axis named "AMC1.X"; an id
			// with no dot takes the first AMCAxis channel of the device.
			String[] segs = axisID.split("\\.");
			if(p.getName().equals(segs[0]))
			{
				for(Object c : p.getChannels())
				{
					if(c instanceof AMCAxis
						&& (segs.length < 2 || ((AMCAxis)c).getName().equals(axisID)))
					{
						AMCAxis a = (AMCAxis)c;
						axisNames.addAll(a.getOutputs().stream().map(o -> o.getName())
								.collect(Collectors.toList()));
						break_all = true;
						break;
					}
				}
				if(break_all)
					break;
			}
		}
		return axisNames;
	}
	
	public List<String> getAllHSChannels()
	{
		List<String> hsChannels = new ArrayList<String>();
		for(HsPeripheral p : getAllHSDevices())
			hsChannels.addAll(p.getChannels().stream().map(c -> ((HsChannel)c).getName()).collect(Collectors.toList()));
		return hsChannels;
	}
	
	public HsPeripheral getHsDevice(String channelID)
	{
		// Matches the device by the part before the first dot. Example: "AMC1.Axis2" finds the
		// device named AMC1, and a name with no dot is compared whole.
		return getAllHSDevices().stream().filter(p -> p.getName().equals(channelID.split("\\.")[0])).findFirst().orElse(null);
	}
	
	public int getHsChannelId(String channelID)
	{
		int ModuleID = 0;
		// Expects "module.channel". Example: "HSO1.Out3" asks HSO1 for the id of "Out3"; 0 is
		// returned when no module has that name.
		String[] segs = channelID.split("\\.");
		for(HsPeripheral p : getAllHSDevices())
		{
			if(p.getName().equals(segs[0]))
			{
				ModuleID = p.getHsChannelId(segs[1]);
				break;
			}
		}
		return ModuleID;
	}
	
	public List<String> getAMCAxesWithServoEnable()
	{
		List<String> axisNames = new ArrayList<String>();
		for(HsPeripheral p : getAMCDevices())
		{
			for(Object c : p.getChannels())
			{
				// Each channel of an AMC device is cast to AMCAxis and kept when it uses servo
				// enable.
				if(((AMCAxis)c).usesServoEnable())
					axisNames.add(((AMCAxis)c).getName());
			}
		}
		return axisNames;
	}
	
	@SuppressWarnings ({"unchecked", "rawtypes"})
	public String getAMCModuleFromAxis(String axisName)
	{
		// Stays empty when no AMC device has an axis with that exact name.
		String ret = "";
		boolean exit = false;
		
		for(HsPeripheral p : getAMCDevices())
		{
			for(AMCAxis a : (List<AMCAxis>)(List)p.getChannels())
			{
				if(a.getName().equals(axisName))
				{
					ret = p.getName();
					exit = true;
					break;
				}
			}
			if(exit)
				break;
		}
		
		return ret;
	}
	
	/**
	 * This function expects the full path to the axis or channel from the root of the modules list
	 * @param name
	 * @return
	 */
	public boolean isHsChannelRotary(String name)
	{
		boolean isRotary = false;
		boolean exit = false;
		
		// The first segment selects the module, but channels are compared against the full name,
		// so channel names are expected to hold the whole "module.channel" path. The result is
		// false when nothing matches.
		String[] segs = name.split("\\.");
		for(HsPeripheral p : getAllHSDevices())
		{
			if(p.getName().equals(segs[0]))
			{
				for(Object c : p.getChannels())
				{
					if(((HsChannel)c).getName().equals(name))
					{
						isRotary = ((HsChannel)c).getUseRotaryMode();
						exit = true;
						break;
					}
				}
			}
			if(exit)
				break;
		}
		
		return isRotary;
	}

	/**
	 * Returns a map of the input point ids and names of the given device or AMC axis.
	 * @param targetName
	 * @param includeNone
	 * @return
	 */
	public Map<Integer, String> getAvailableGPInputs(String targetName, boolean includeNone)
	{
		Map<Integer, String> names = new HashMap<Integer, String>();
		
		try
		{
			// Any device other than an AMC gives its own inputs. For an AMC device, the axis whose
			// second name segment matches the target's second segment gives its inputs. Any
			// exception is swallowed and the map built so far is returned.
			HsPeripheral target = getHsDevice(targetName);
			if(target == null || !(target instanceof AMCDevice))
			{
				for(IOPoint p : target.getInputs())
					names.put(p.getId(), p.getName());
			}
			else
			{
				for(Object n : ((AMCDevice)target).getChannels())
				{
					AMCAxis axis = (AMCAxis)n;
					if(axis.getName().split("\\.")[1].equals(targetName.split("\\.")[1]))
					{
						for(IOPoint p : axis.getInputs())
							names.put(p.getId(), p.getName());
						break;
					}
				}
			}
		}
		catch(Exception e){}
		
		return names;
	}
	
	/**
	 * Returns a map of the output point ids and names of the given device or AMC axis.
	 * @param targetName
	 * @param useLatches
	 * @param isAxis
	 * @return
	 */
	public Map<Integer, String> getAvailableGPOutputs(String targetName, boolean useLatches, boolean isAxis)
	{
		Map<Integer, String> names = new HashMap<Integer, String>();
		
		try
		{
			// Works like getAvailableGPInputs but collects outputs: a non-AMC device gives its
			// outputs, and for an AMC device the matching axis by second name segment gives them.
			HsPeripheral target = getHsDevice(targetName);
			if(target == null || !(target instanceof AMCDevice))
			{
				for(IOPoint p : target.getOutputs())
					names.put(p.getId(), p.getName());
			}
			else
			{
				for(Object n : ((AMCDevice)target).getChannels())
				{
					AMCAxis axis = (AMCAxis)n;
					if(axis.getName().split("\\.")[1].equals(targetName.split("\\.")[1]))
					{
						for(IOPoint p : axis.getOutputs())
							names.put(p.getId(), p.getName());
						break;
					}
				}
			}
		}
		catch(Exception e){}
		
		return names;
	}
	
	@Override
	public boolean isLocked()
	{
		// Locked only when a key other than NONE is set and UDISecurityContext does not authorize
		// it.
		return getSecurityEnabled() && !UDISecurityContext.isKeyAuthorized(this.securityKey);
	}

	@Override
	public boolean isEditable()
	{
		return !readOnly;
	}
	
	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}
	
	@Override
	public String toString()
	{
		return getName();
	}

	public boolean equalPropteries(UDIDefinition obj)
	{
		if (obj == null) return false;
		
		// Compares name, version parts, revision note, author and security key; description,
		// comment, program, dictionary and peripherals are not compared.
		boolean propertiesEqual = equalsNullable(getName(), obj.getName())
			&& equalsNullable(getName(), obj.getName())
			&& equalsNullable(getMajorVersion(), obj.getMajorVersion())
			&& equalsNullable(getMinorVersion(), obj.getMinorVersion())
			&& equalsNullable(getVersionSuffix(), obj.getVersionSuffix())
			&& equalsNullable(getRevisionNote(), obj.getRevisionNote())
			&& equalsNullable(getAuthor(), obj.getAuthor())
			&& equalsNullable(getSecurityKey(), obj.getSecurityKey());
		
		return propertiesEqual;
	}

	private boolean equalsNullable(Object a, Object b)
	{
		// Two nulls count as equal; a null and a non-null never do.
		return (a == null && b == null) || (a != null && b != null && a.equals(b));
	}

	public static class XmlProgramAdapter extends XmlAdapter<AdcXmlRllProgram, DefaultProgramFactory>
	{
		@Override
		public DefaultProgramFactory unmarshal(AdcXmlRllProgram value)
		{
			// The converter is chosen from the program type stored in the XML.
			return new RllProgramConverter(value.getPgmType()).fromXml(value);
		}

		@Override
		public AdcXmlRllProgram marshal(DefaultProgramFactory value)
		{
			return new RllProgramConverter(1).toXml(value, null, null, null);
		}
		
	}
	
	public static class XmlParamTagsAdapter extends com.renlalio.core.xml.GenericXmlAdapter
	{
		@SuppressWarnings ({"unchecked", "rawtypes"})
		@Override
		public Object unmarshal(Object obj)
		{
			// Builds a new dictionary of copies of the unmarshalled ParamTags; entries that are
			// not ParamTags are dropped.
			ParamTagDictionary dict = new ParamTagDictionary();

			//expect a List<AdcAbstractTag>
			//contains the parameters assigned to this
			//UDI before marshalling to XML
			List<Object> unmarshalledTags = (List<Object>)super.unmarshal(obj);
			unmarshalledTags.stream()
				.filter(tag -> tag instanceof ParamTag)
				.forEach(tag -> dict.addTag(new ParamTag((ParamTag)tag)));
			
			//link the members of each structure to the copied structure tag
			for(Object tag : unmarshalledTags)
			{
				// Second pass: each copied structure tag gets its default value applied, and the
				// copied tags with its members' names are added to its member list with the copy
				// as their parent tag, so the tree points into the new dictionary.
				if(tag instanceof ParamTag && ((ParamTag)tag).isStructure())
				{
					ParamTag s = (ParamTag)tag;
					ParamTag sdef = (ParamTag)dict.getTag(s.getTagName());
					sdef.getDefaultValue().apply((dt, value) -> ((AdcStructure)dt).setValue(sdef, value));
					
					List defMembs = sdef.getStructureMembers();
					for(AdcAbstractTag t : s.getStructureMembers())
					{
						ParamTag refchild = (ParamTag)dict.getTag(t.getName());
						refchild.setParentTag(sdef);
						defMembs.add(refchild);
					}
				}
			}
			
			// System tags are never written by marshal, so they are added back here from the
			// stashed dictionary when one was kept, otherwise from the stashed project.
			if(savedDictionary != null)
			{
				savedDictionary.values().stream()
					.filter(t -> t.isSysTag())
					.forEach(t -> dict.addTag(t));
			}
			else
			{
				savedProject.getActiveTagDictionary().values().stream()
					.filter(t -> t.isSysTag())
					.forEach(t -> dict.addTag(t));
			}
			
			// Installing the dictionary globally lets elements read after it use these parameter
			// tags.
			AdcSystem.setTagDictionary(dict);
			return dict;
		}

		@SuppressWarnings ("unchecked")
		@Override
		public Object marshal(Object obj)
		{
			ParamTagDictionary dict = (ParamTagDictionary)obj;

			//root parameters first, then the other non-system tags
			final Map<String, AdcAbstractTag> rootMap = dict.getRootParams().stream()
				.collect(Collectors.toMap(t -> t.getName(), t -> (AdcAbstractTag)t,
					(a, b) -> {return a;}, LinkedHashMap::new));
			
			// Then every remaining tag that is not a system tag is appended, so system tags are
			// never written and unmarshal must supply them.
			dict.entrySet().stream()
				.filter(e -> !e.getValue().isSysTag() && !rootMap.containsKey(e.getKey()))
				.forEach(e -> rootMap.put((String)e.getKey(), (AdcAbstractTag)e.getValue()));

			return super.marshal(new ArrayList<AdcAbstractTag>(rootMap.values()));
		}
	}
}
