/*
 * Keeps a name-keyed tag dictionary in step with a bound project's tag list and with secondary
 * indexes by system id and I/O address, plus running totals of retentive tag sizes. Adds and
 * removes go through addTagAt and removeTag, which update the inner TagIndex and, unless
 * updatingFromProject is set, forward the change to the project. load fills the dictionary from a
 * project, tag list, collection or another dictionary with that flag set, so the tags are not
 * written back into the project they came from. Tag events reach listeners through withTagWindow
 * and the EventHub singleton; bareClone returns a copy whose events go nowhere.
 */
package unnamed;

import com.renlalio.apps.pac.util.TagChangeEvent;
import com.renlalio.apps.pac.util.TagChangeListener;
import com.renlalio.comm.data.ModuleLocation;
import com.renlalio.common.model.plc.AdcIoComponent;
import com.renlalio.common.model.plc.AdcModule;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.structures.StructElementDef;
import com.renlalio.common.model.structures.Structure;
import com.renlalio.common.model.structures.UDSDefinitions;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagDefine;
import com.renlalio.common.model.tag.AdcTagList;
import com.renlalio.common.model.tag.AdcTagSystemId;
import com.renlalio.common.model.tag.IOAddress;
import com.renlalio.common.model.tag.KeyTag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

public class TagNameDictionary extends TagDictionary {

	private transient AdcProject project;

	/**
	 * True while the dictionary is being filled or rehashed from existing data; addTagAt and
	 * removeTag then leave the project untouched, so a load does not add each tag to the project a
	 * second time.
	 */
	private transient boolean updatingFromProject = false;

	/**
	 * Set by TagIndex.adjustRetentiveSize whenever a retentive size grows; resetRetentiveStatus
	 * reads and clears it in one step.
	 */
	private transient boolean retentiveChanged;

	/**
	 * Built alongside the map: every path that puts a tag into the map or takes one out must also
	 * update this index, or lookups and size totals drift from the map's contents.
	 */
	private TagIndex retentiveIndex = new TagIndex();

	private boolean structuresEnabled = true;

	public TagNameDictionary(boolean caseInsensitive) {
		this (caseInsensitive, true);
	}
	
	/**
	 * Copies the structure setting and, when initUds is set, the UDS definitions from the current
	 * project's dictionary; with no current project, structuresEnabled keeps its default of true.
	 * bareClone passes false so no definitions are copied.
	 */
	public TagNameDictionary(boolean caseInsensitive, boolean initUds) {
		super(caseInsensitive);
		AdcProject currentProject = AdcSystem.getCurrentProject();
		
		if (currentProject != null) {
			structuresEnabled = currentProject.isStructuresEnabled();
			if (initUds) {
				initUDSDefinitions(currentProject.getTagnameDictionary().getUDSDefinitions());
			}
		}
	}

	/**
	 * Always case-insensitive; binds to proj and loads all of its tags.
	 */
	public TagNameDictionary(AdcProject proj) {
		super(true);
		load(proj);
	}
	
	@Override
	public AdcProject getProject() {
		return project;
	}
	
	/**
	 * Chooses the fill strategy from the runtime type of source; any other type leaves the
	 * contents unchanged. Passing the project that is already bound does nothing, so an unchanged
	 * project is not reloaded.
	 */
	public void load (Object source) {
		updatingFromProject = true;
		
		if (source instanceof AdcProject) {
			if (project != source) {
				clear();

				project = (AdcProject) source;
				addTags(project.getTags());
				structuresEnabled = project.isStructuresEnabled();
			}
		} else
		
		if (source instanceof AdcTagList) {
			clear();
			for (AdcAbstractTag t : ((AdcTagList)source).getTags()) {
				addTag(t);
			}			
		} else
		
		if (source instanceof Collection<?>) {
			clear();
			for (Object t : (Collection<?>) source) {
				if (t instanceof AdcAbstractTag) {
					addTag((AdcAbstractTag) t);
				}
			}
		} else 
			
		if (source instanceof TagNameDictionary) {
			TagNameDictionary src = (TagNameDictionary) source;
			
			project = src.project;
			putAll(src);
			structuresEnabled = src.structuresEnabled;
			initUDSDefinitions(src.getUDSDefinitions());
		}
		updatingFromProject = false;
	}
	
	public void setUDSDefinitions(UDSDefinitions uds) {
		if (uds != null) {
			initUDSDefinitions(uds);
		}
	}


	/**
	 * Returns only tags whose system id starts with the prefix type's enum name plus "-" and whose
	 * data type equals dataType.
	 */
	public Collection<AdcTag> getTagsByType(int dataType, int prefixType) {
		return retentiveIndex.filterByType(dataType, prefixType);
	}	
	
	public int getRetentiveCount() {
		return retentiveIndex.getRetentiveCount();
	}
	
	public int getSizeOfRetentiveTags() {
		return retentiveIndex.getSizeOfRetentiveTags();
	}
		
	/**
	 * Returns the index's own set, so a caller that changes it changes the index.
	 */
	public HashSet<AdcTag> getArrayTags() {
		return retentiveIndex.arrayTags;
	}
	
	/**
	 * Maps each tag's position in the project's tag list to the tag; the TreeMap keeps positions
	 * ascending. Two tags reported at the same position leave only the later one, and without a
	 * project the map is empty.
	 */
	public Map<Integer, AdcTag> getIndexMap(List<AdcTag> tagsToPlace) {
		TreeMap<Integer, AdcTag> indexMap = new TreeMap<Integer, AdcTag>();

		if (project != null) {
			for (AdcTag tag : tagsToPlace) {
				int index = project.findTagIndex(tag);
				indexMap.put(index, tag);
			}
		} 

		return indexMap;
	}
	
	/**
	 * Keeps going after a failed removal; the & accumulates a false from any tag.
	 */
	public boolean removeTags (Collection<? extends AdcAbstractTag> tags) {
		boolean success = true;
		for (AdcAbstractTag tag : tags) {
			success &= removeTag(tag);
		}
		return success;
	}

	@Override
	public synchronized boolean removeTag(AdcAbstractTag tag) {
		String key = tag.getDisplayTagName();
		if (containsKey(key)) {		
			super.remove(key);
			
			if (tag instanceof AdcTag) {
				AdcTag t = (AdcTag) tag;
				retentiveIndex.removeFromIndex(t);		
				if (!updatingFromProject && project != null) {
					boolean caseCheckRequired = project.hasDuplicate(t);
					project.removeTag(t);
					if (caseCheckRequired) {
						AdcProject bound = project;
						project = null;
						load(bound);
					}
				}
			} else {
				ErrorLogger.log(ErrorLogger.WARNING, "AdcTagnameDictionary.AddTag(): Entry not removed " + key);
			}
			return true;
		}

		return false;
	}
	
	@Override
	public AdcAbstractTag getTag(String name) {
		return get(name);
	}
	
	public AdcTag getTagBySysId (String sysId) {
		return retentiveIndex.getBySysId(sysId);
	}

	public AdcTag getTagByIoAddress (String ioAddress) {
		return retentiveIndex.getByIoAddress(ioAddress);
	}

	/**
	 * Returns false if any tag's name was already taken, but still tries every tag.
	 */
	public boolean addTags(Collection<? extends AdcAbstractTag> tags) {
		boolean success = true;
		for (AdcAbstractTag t : tags) {
			success &= addTag(t);
		}
		return success;
	}
	
	@Override
	public synchronized boolean addTag(AdcAbstractTag tag) {
		return addTagAt(tag, null);
	}
	
	/**
	 * index is handed to the project to choose the insertion position. A non-null result from
	 * super.put means the name was already in use: the method then returns false without indexing
	 * the tag or telling the project.
	 */
	public synchronized boolean addTagAt(AdcAbstractTag tag, Integer index) {
		String newName = tag.getDisplayTagName();
		AdcAbstractTag result = super.put(newName, tag);

		if (result != null) {
			return false;
		} else if (tag instanceof AdcTag) {
			AdcTag t = (AdcTag) tag;			
			retentiveIndex.addToIndex(t);
			if (!updatingFromProject && project != null) {
				project.addTag(t, index);
			}
		}

		return true;
	}
	
	/**
	 * Tags are re-added in ascending index order, so each one is inserted at its former position
	 * after the lower positions are back in place; the module's location is set only after all
	 * tags are placed.
	 */
	public void placeTagsOnModule(AdcModule module, Map<Integer, AdcTag> indexMap, ModuleLocation newLocation) {
		Map<String, AdcIoComponent> moduleComponents = new HashMap<>();
		for (AdcIoComponent comp : module.getIoComponents()) {
			moduleComponents.put(comp.getRefName(), comp);
		}

		List<Integer> indices = new ArrayList<>(indexMap.keySet());
		Collections.sort(indices);
		
		for (Integer i : indices) {
			AdcTag tag = indexMap.get(i);
			placeTag(tag, i.intValue(), newLocation);
		}
		
		module.setLocation(newLocation);
	}
	
	/**
	 * Derives the new I/O address from the new location. Tag name and system id follow the address
	 * only when they were equal to the old address text: a tag whose name equals its old address
	 * gets the new address as its name, while a tag with any other name keeps it.
	 */
	public void placeTag(AdcTag tag, int index, ModuleLocation newLoc) {
		IOAddress originalIO = tag.getIOAddressObj();
		String originalAddress = originalIO.getIOAddressString();
		String newIO = originalIO.derive(newLoc).getIOAddressString();
		
		tag.basicSetIOAddress(newIO);
		
		if (tag.getTagName().equals(originalAddress)) {
			tag.basicSetTagName(newIO);
		}
		if (tag.getSystemId().equals(originalAddress)) {
			tag.getTagSystemId().setSysId(newIO);
		}
		
		addTagAt(tag, index);
		withTagWindow(hub -> hub.fireTagInserted(new TagChangeEvent(this, tag, index)));
	}
	
	public void placeTagListOnModule(AdcModule module, List<AdcTag> tagList, ModuleLocation newLocation) {
		// Positions must be read before removeTags, because once the tags leave the project
		// findTagIndex can no longer locate them.
		Map<Integer, AdcTag> indexMap = getIndexMap(tagList);
		
		removeTags(tagList);
		placeTagsOnModule(module, indexMap, newLocation);
	}
	
	@Override
	public void deleteTags(List<AdcAbstractTag> deletedTags) {
		// Only fires delete events for AdcTag entries; the map and indexes are not changed here.
		deletedTags.stream().filter(AdcTag.class::isInstance).forEach(tag -> withTagWindow(hub -> hub.fireTagDeleted((AdcTag) tag)));

	}

	@Override
	public void updateTags(List<AdcAbstractTag> updatedTags, Function<AdcAbstractTag, Object> oldValuer,
			BiConsumer<AdcAbstractTag, Object> newValuer, List<? extends Object> fieldsChanged) {
		withTagWindow(hub -> hub.fireTagsUpdated(updatedTags.stream().filter(AdcTag.class::isInstance).map(AdcTag.class::cast).toList(),
					newValuer, fieldsChanged));
	}

	@Override
	public void setTagName(Structure source, AdcAbstractTag tag, String newName) {
		 tag.setTagName(newName);
	}
	
	@Override
	public void setTagDataType(Structure source, AdcAbstractTag tag, AdcTagDefine.TagDataType dataTypeEnum) {
		tag.setDataType(dataTypeEnum.getTypeNumber());
	}
	
	@Override
	public List<String> getNameList(String prefix) {
		if (prefix.length() > 0) {
			if (ignoresCase())
				prefix = prefix.toLowerCase();

			TreeMap map = new TreeMap(comparator);
			TreeMap baseMap = (lastPrefix.length() > 0 && prefix.startsWith(lastPrefix)) ? cachedMap : this;

			if (baseMap != null) {
				// The range from prefix up to prefix plus character 127 covers the keys that start
				// with prefix followed by characters below 127.
				for (Object o : baseMap.subMap(prefix, prefix + (char) 127).values()) { // TreeMap.subMap
					AdcAbstractTag tag = (AdcAbstractTag) o;
					String tagname = tag.getName();
					// Array tags are listed with "()" for one dimension and "(),()" for two.
					if (tag instanceof AdcTag && tag.is1DArrayTag()) {
						tagname += "()";
					} else if (tag instanceof AdcTag && tag.is2DArrayTag()) {
						tagname += "(),()";
					}
					map.put(tagname, tag);
				}
			}

			lastPrefix = prefix;
			cachedMap = map;

			return map.keySet().stream().toList();
		}
		return Collections.emptyList();
	}
	
	@Override
	public void rehashTag(AdcAbstractTag tag, Runnable tagChanger) {
		updatingFromProject = true;
		super.rehashTag(tag, tagChanger);
		updatingFromProject = false;		
	}
	
	/**
	 * Adjusts the retentive totals by the change in data size. For a dimension change the size is
	 * rebuilt from the unchanged dimensions: numcols 4 to 6 with 2 rows and element size 4 gives 8
	 * per column, so 32 becomes 48. Properties on non-retentive tags and other property names are
	 * ignored.
	 */
	public void applyTagProperty(AdcTag t, String propName, Object oldValue, Object newValue) {
		if (propName.equals("retentivemode")) {
			boolean isRetentive = (boolean) newValue;
			int oldSize = isRetentive ? 0 : t.getDataSize();
			int newSize = isRetentive ? t.getDataSize() : 0;
			retentiveIndex.adjustRetentiveSize(t, oldSize, newSize);
			
		} else if (t.isRetentiveMode()) {
			if (propName.equals("numcols")) {
				int oldNumCols = (int) oldValue;
				int newNumCols = (int) newValue;
				int elementSize = t.getNumRows() * t.getElementSize();
				retentiveIndex.adjustRetentiveSize(t, elementSize * oldNumCols, elementSize * newNumCols);

			} else if (propName.equals("numrows")) {
				int oldNumRows = (int) oldValue;
				int newNumRows = (int) newValue;
				int elementSize = t.getNumCols() * t.getElementSize();
				retentiveIndex.adjustRetentiveSize(t, elementSize * oldNumRows, elementSize * newNumRows);

			} else if (propName.equals("strlength")) {
				int oldSize = (int) oldValue;
				int newSize = (int) newValue;
				int dims = t.getNumRows() * t.getNumCols();
				retentiveIndex.adjustRetentiveSize(t, oldSize * dims, newSize * dims);
			}
		}
	}
	
	/**
	 * The name, system id and I/O address are the ones the tag is held under, from before its
	 * change; a null argument means the tag's current value. No indices are passed, so no insert
	 * events are fired.
	 */
	public void updateTagFields (AdcTag tag, String heldName, String heldSysId, String heldIoAddr) {		
		updateTagsBatch(
				Arrays.asList(tag),
				heldName == null ? null : Arrays.asList(heldName),
				heldSysId == null ? null : Arrays.asList(heldSysId),
				heldIoAddr == null ? null : Arrays.asList(heldIoAddr),
				null);
	}
	
	/**
	 * Works in two passes: first every tag whose name, system id or I/O address differs from the
	 * one it is held under is taken out of the map and indexes, then those tags are re-added in
	 * ascending list order. Null lists mean each tag's current value; a non-null indices list
	 * turns on events and gives each tag's position for its insert event.
	 */
	public void updateTagsBatch(List<AdcTag> tags, List<String> heldNames, List<String> heldSysIds, List<String> heldIoAddrs, List<Integer> indices) {
		// indexes of the tags taken out for re-adding, in ascending order
		TreeSet<Integer> rehashed = new TreeSet<>(); // for sorting
		
		int size = tags.size();
		for (int i=0; i<size; i++) {
			AdcTag tag = tags.get(i);
			String heldName = heldNames == null ? tag.getTagName() : heldNames.get(i);
			
			String heldSysId = heldSysIds == null ? tag.getSystemId() : heldSysIds.get(i);
			String heldIoAddr = heldIoAddrs == null ? tag.getIOAddress() : heldIoAddrs.get(i);
			boolean hasIoAddr = heldIoAddr != null && !heldIoAddr.isEmpty();

			boolean changeRetentive = tag.isRetentiveMode();
			
			if (tag == getTag(heldName) && (!tag.getTagName().equals(heldName) 
					|| !tag.getSystemId().equals(heldSysId)
					|| (heldIoAddr != null && !heldIoAddr.equals(tag.getIOAddress())))) {
				super.remove(heldName);

				AdcTagDefine.TagDataType dataType = AdcTagDefine.TagDataType.getEnum(heldSysId);
				retentiveIndex.removeFromIndexes(tag, heldSysId, dataType.getSysId(heldSysId), hasIoAddr ? heldIoAddr : null);
				rehashed.add(i);
				
			} else if (tag.isArrayTag() && (changeRetentive ^ retentiveIndex.arrayTags.contains(tag))) {
				int dataSize = tag.getDataSize();
				retentiveIndex.adjustRetentiveSize(tag, changeRetentive ? 0 : dataSize, changeRetentive ? dataSize : 0);
			}
		}
		
		boolean useWindows = indices != null;
		for (int i : rehashed) {
			AdcTag tag = tags.get(i);
			
			addTag(tag);
			String heldName = heldNames == null ? tag.getTagName() : heldNames.get(i);
			String tagName = tag.getTagName();

			// Fires a tagname change when the name held after re-adding differs from the one it was
			// held under.
			if (!heldName.equals(tagName) && useWindows) {
				PropertyChangeHub.firePropertyChange(tag, "tagname", heldName, tagName);
			}			
			if (useWindows) {
				withTagWindow(hub -> hub.fireTagInserted(new TagChangeEvent(this, tag, indices.get(i))));
			}
		}
	}
	
	/**
	 * Creates a tag object with the given name and data type. 
	 */
	@Override
	public AdcAbstractTag createTag(String displayName, DataTypeSpec dataTypeSpec, int dim1, int ... dims) {
		// With no spec the default data type is used and there is no structure type name; a dotted
		// display name marks the tag as a structure element.
		AdcTag tag = new AdcTag(displayName);
		tag.basicSetDataType(dataTypeSpec == null ? 43 : dataTypeSpec.getDefaultType());
		tag.basicSetStructureTypeName(dataTypeSpec == null ? "" : dataTypeSpec.getStructureTypeName());
		tag.basicSetStructureElement(displayName.contains("."));
		// dims[0] and dims[1] each default to 1 when not supplied.
		tag.basicSetInitValue(TagTypes.createInitValue(tag.getDataType(), dims.length > 1 ? dims[1] : 1, dims.length > 0 ? dims[0] : 1, null, dim1));
		return tag;
	}
	
	@Override
	public AdcAbstractTag createTag(String displayName, int dataType, String initialValue, int dim1, List<Object> options, int... dims) {
		// Retentive only when options holds a non-null Boolean true at position 0; null or empty
		// options mean false, and any other first element fails the cast.
		Boolean retentive = options == null ? false : (options.size() > 0 && options.get(0) != null && ((Boolean) options.get(0)).booleanValue());
		
		AdcTag tag = new AdcTag(displayName, dataType, null, dim1, retentive, 0, dims);
		if (initialValue != null) tag.getInitValue().setValue(initialValue);
		return tag;
	}
	
	@Override
	public AdcAbstractTag createStructureTag(String displayName, int dataType, String initialValue,
			List<Object> options, int... dims) {
		// Options are not used, so structure tags are created non-retentive.
		return new AdcTag(displayName, dataType, initialValue, false, dims);
	}
	
	@Override
	public KeyTag convertTag(KeyTag original) {
		// Only AdcTag instances pass through unchanged; any other kind yields null.
		if (original instanceof AdcTag) return original;

		return null;
	}
	
	@Override
	public void addNewTags(List<AdcAbstractTag> newTags, List<AdcAbstractTag> hardwareTags) {
		// Only announces the new tags through the hub; nothing is added to the map here.
		if (newTags != null)
			newTags.stream().filter(AdcTag.class::isInstance).forEach(tag -> withTagWindow(hub -> hub.fireTagAdded((AdcTag) tag)));
	}
	
	@Override
	public boolean verifyDatabaseSize(int type, int data, int optional, Integer excludeId, Integer excludeIdUdt) {
		// A one-element array lets the lambda hand its result back; if the hub consumer never
		// runs, as in bareClone, the result stays false.
		boolean[] result = new boolean[1];
		withTagWindow(hub -> result[0] = hub.verifyDatabaseSize(type, data, optional, null, excludeId, excludeIdUdt));
		return result[0];
	}
	
	/**
	 * Reads and clears the flag in one step, so each growth is reported once.
	 */
	public boolean resetRetentiveStatus() {
		boolean changed = retentiveChanged;
		retentiveChanged = false;
		return changed;
	}
	
	@Override
	public int getMaxRank() {
		// Matches the one- and two-dimensional array suffixes used by getNameList.
		return 2; 
	}
	
	@Override
	public List<Object> getOptions(StructElementDef elemDef, String tagName) {
		// A negative element index means the name is not an element of elemDef, which counts as
		// non-retentive.
		int i = elemDef.getElementIndex(tagName);
		boolean retentive = i >= 0 && elemDef.getRetentiveMode(i);
		return List.of(retentive);
	}
	
	@Override
	public void setOptions(AdcAbstractTag tag, List<Object> options) {
		// The retentive flag is applied to the tag and recursively to all of its structure element
		// tags.
		if (tag instanceof AdcTag && options.size() > 0 && options.get(0) instanceof Boolean) {
			((AdcTag) tag).basicSetRetentiveMode((boolean) options.get(0));
			tag.getStructElementTags().forEach(elem -> setOptions(elem, options));
		}
	}
	
	@Override
	public void resetOptions() {
		AdcTag.resetRetentiveStatus();
	}
	
	@Override
	public boolean verifyOptions() {
		return AdcTag.verifyRetentiveSize();
	}
	
	@Override
	public AdcAbstractTag put(String newName, AdcAbstractTag tag) {			
		String tagName = tag.getTagName();
		if (newName == null || !newName.equals(tag.getTagName()))
			throw new IllegalArgumentException("inconsistent names: " + newName + " and " + tagName);

		addTag(tag);
		
		return tag;
	}
	
	@Override
	public AdcAbstractTag remove (Object oldKey) {
		AdcAbstractTag removedTag = getTag(oldKey.toString());
		if (removedTag != null) {
			removeTag(removedTag);
		}
		return removedTag;
	}
	
	@Override
	public void clear() {
		// Both the map and the indexes are cleared together so they stay consistent.
		super.clear();
		retentiveIndex.clear();
	}
	
	@Override
	public TagDictionary bareClone() {
		// Case-insensitive, with no UDS definitions, and with withTagWindow overridden to do
		// nothing so the clone fires no events.
		return new TagNameDictionary(true, false) {
			@Override
			void withTagWindow(Consumer<EventHub> hubConsumer) {}
		};
	}
	
	/**
	 * Every event the dictionary fires goes through here, so a subclass can redirect or suppress
	 * them all by overriding this one method.
	 */
	void withTagWindow(Consumer<EventHub> hubConsumer) {
		hubConsumer.accept(EventHub.getInstance());
	}

	@Override
	public void addTagChangeListener(EventListener newListener) {
		if (newListener instanceof TagChangeListener) {
			EventHub.getInstance().addListener((TagChangeListener) newListener);
		}		
	}

	@Override
	public void removeTagChangeListener(EventListener oldListener) {
		if (oldListener instanceof TagChangeListener) {
			EventHub.getInstance().removeListener((TagChangeListener) oldListener);
		}
	}
	
	@Override
	public void fireTagChangeEvent() {
		EventHub.getInstance().fireTagChangeEvent();
	}

	/*
	 * Indexes tags by system id and I/O address and keeps track of retentive sizes.
	 */
	private class TagIndex implements Serializable {

		/**
		 * Sorted so filterByType can take every sys id with a given prefix as one range.
		 */
		private SortedMap<String, AdcTag> tagsBySysId = new TreeMap<>();
		private int retentiveCount = 0;
		/**
		 * Total retentive bytes per system-id type key; sorted so the size sum walks types in
		 * ascending order.
		 */
		private SortedMap<Integer, Integer> retentiveSizes = new TreeMap<>();
		/**
		 * Array tags currently counted as retentive.
		 */
		private HashSet<AdcTag> arrayTags = new HashSet<>();
		private SortedMap<String, AdcTag> tagsByIoAddress = new TreeMap<>();

		private AdcTag getBySysId(String sysId) {
			return tagsBySysId.get(sysId);
		}

		private AdcTag getByIoAddress(String ioAddress) {
			return tagsByIoAddress.get(ioAddress);
		}
		
		private Collection<AdcTag> filterByType(int dataType, int prefixType) {
			String prefix = AdcTagDefine.TagDataType.getEnum(prefixType).name() + "-";
			// Character 255 as the upper bound takes in every key that starts with the prefix
			// followed by characters below 255.
			SortedMap<String, AdcTag> subMap = tagsBySysId.subMap(prefix, prefix + (char) 255);

			return Collection.class.cast(subMap.values().stream()
					.filter(tag -> tag.getDataType() == dataType)
					.collect(ArrayList::new, List::add, List::addAll));
		}
		
		private int getRetentiveCount() {
			return retentiveCount;
		}

		/**
		 * Lays the type groups out one after another in type order, starting each group that is
		 * neither bit nor byte on a 4-byte boundary. Example: a byte group of 5 gives 5; a
		 * following word group of 6 starts at (5+3)/4*4 = 8, giving 14.
		 */
		private int getSizeOfRetentiveTags() {
			int sum = 0;

			for (Integer sysId : retentiveSizes.keySet()) {
				Integer size = retentiveSizes.get(sysId);
				if (size != null && size > 0) {
					int tagType = AdcTagDefine.TagDataType.getEnumBySysIdType(sysId).getTypeNumber();
					if (!TagTypes.isBitType(tagType) && !TagTypes.isByteType(tagType)) {
						sum = (sum + 3) / 4 * 4; // round up to next 4 byte boundary
					}
					sum += size;
				}
			}

			return sum;
		}

		/**
		 * Tags whose system-id type is 0 or less are not counted. The count changes only when a
		 * size crosses zero: 0 to 8 adds one retentive tag, 8 to 12 only adds 4 bytes to that
		 * type's total.
		 */
		private void adjustRetentiveSize(AdcTag tag, int oldSize, int newSize) {
			int sysId = IdCodec.getSysIdType(tag.getTagSystemId().getLongValue());
			if (sysId > 0) {
				if (oldSize == 0 && newSize > 0) {
					retentiveCount++;
				} else if (oldSize > 0 && newSize == 0) {
					retentiveCount--;
				}

				Integer size = retentiveSizes.get(sysId);
				if (size == null) {
					size = Integer.valueOf(oldSize);
				}
				size += (newSize - oldSize);
				retentiveSizes.put(sysId, size);
				
				retentiveChanged |= newSize > oldSize;
				
				// Array tags join the set when their size rises from zero and leave it when it
				// drops to zero.
				boolean add = oldSize == 0;
				if (tag.isArrayTag() && (add || newSize == 0)) {
					(add ? (BiConsumer<HashSet, AdcTag>) HashSet::add : (BiConsumer<HashSet, AdcTag>) HashSet::remove).accept(arrayTags, tag);
				}
			}
		}
		
		/**
		 * Empty or null system ids and addresses are not indexed; a later tag with the same key
		 * replaces the earlier one in that index.
		 */
		private void addToIndex(AdcTag tag) {
			AdcTagSystemId tagSystemId = tag.getTagSystemId();
			String sysId = tagSystemId == null ? null : tagSystemId.getSysId();
			if (sysId != null && !sysId.isEmpty())
				tagsBySysId.put(sysId, tag);
			
			if (tag.isRetentiveMode()) {
				adjustRetentiveSize(tag, 0, tag.getDataSize());
			}
			
			String ioAddr = tag.getIOAddress();
			if (ioAddr != null && !ioAddr.isEmpty())
				tagsByIoAddress.put(ioAddr, tag);
		}
		
		private void removeFromIndex(AdcTag tag) {
			AdcTagSystemId tagSystemId = tag.getTagSystemId();
			String sysId = tagSystemId == null ? null : tagSystemId.getSysId();
			
			// With no system id object the long id is passed as 0.
			removeFromIndexes(tag, sysId, tagSystemId == null ? 0 : tagSystemId.getLongValue(), tag.getIOAddress());
		}
		
		/**
		 * Removes by the keys the caller passes, which are not always the tag's current ones; a
		 * retentive tag's full data size is taken off its type total.
		 */
		private void removeFromIndexes (AdcTag tag, String sysId, Long id, String ioAddress) {
			if (sysId != null && !sysId.isEmpty())
				tagsBySysId.remove(sysId);
			
			if (tag.isRetentiveMode()) {
				adjustRetentiveSize(tag, tag.getDataSize(), 0);
			}
			
			if (ioAddress != null && !ioAddress.isEmpty()) {
				tagsByIoAddress.remove(ioAddress);
			}
		}

		/**
		 * Resets every index and total so the index matches an empty map.
		 */
		private void clear(){
			tagsBySysId.clear();
			retentiveCount = 0;
			retentiveSizes.clear();
			arrayTags.clear();
			tagsByIoAddress.clear();
		}
	}
}
