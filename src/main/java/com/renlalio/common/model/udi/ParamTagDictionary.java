/*
 * The parameter tags of a UDI definition together with the system tags it shares with the
 * project. Beside the name order of the map, the parameters keep the order in which they were
 * added or inserted; the root parameters, those that are no member of a structure parameter, are
 * the definition's structure members in that order. Tag change listeners and events go through
 * the EventHub, as they do for the project's dictionary.
 */
package com.renlalio.common.model.udi;

import com.renlalio.common.model.structures.StructElementDef;
import com.renlalio.common.model.structures.Structure;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcTagDefine;
import com.renlalio.common.model.tag.KeyTag;
import com.renlalio.common.model.tag.ParamTag;
import com.renlalio.apps.pac.util.TagChangeListener;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import unnamed.DataTypeSpec;
import unnamed.EventHub;
import unnamed.TagDictionary;
import unnamed.TagTypes;

public class ParamTagDictionary extends TagDictionary
{

	private List<ParamTag> params = new ArrayList<>();

	@Override
	public boolean isGlobal()
	{
		return false;
	}
	/**
	 * False for a bare clone, whose changes are announced nowhere.
	 */
	private final boolean announcing;

	/**
	 * Ignores case in names, like the project's dictionary.
	 */
	public ParamTagDictionary()
	{
		this(true);
	}

	private ParamTagDictionary(boolean announcing)
	{
		super(true);
		this.announcing = announcing;
	}

	/**
	 * Every parameter tag, in parameter order.
	 */
	public List<ParamTag> getParamTags()
	{
		return new ArrayList<>(params);
	}

	/**
	 * The parameters that have no parent tag, in parameter order.
	 */
	public List<ParamTag> getRootParams()
	{
		return params.stream().filter(p -> p.getParentTag() == null).toList();
	}

	/**
	 * Adds the tag before the root parameter at index, or after every parameter when index is not
	 * below the number of root parameters; false when the name is taken.
	 */
	public boolean addTag(int index, ParamTag tag)
	{
		List<ParamTag> roots = getRootParams();
		if (!addTag(tag))
		{
			return false;
		}
		params.remove(tag);
		params.add(index >= 0 && index < roots.size() ? params.indexOf(roots.get(index)) : params.size(), tag);
		return true;
	}

	@Override
	public AdcAbstractTag put(String name, AdcAbstractTag tag)
	{
		AdcAbstractTag held = super.put(name, tag);
		if (held == null && tag instanceof ParamTag param && !params.contains(param))
		{
			params.add(param);
		}
		return held;
	}

	@Override
	public boolean removeTag(AdcAbstractTag tag)
	{
		boolean removed = super.removeTag(tag);
		if (removed)
		{
			params.remove(tag);
		}
		return removed;
	}

	@Override
	public AdcAbstractTag remove(Object name)
	{
		AdcAbstractTag removed = super.remove(name);
		if (removed != null)
		{
			params.remove(removed);
		}
		return removed;
	}

	@Override
	public void clear()
	{
		super.clear();
		params.clear();
	}

	/**
	 * A dictionary of copies of the parameters, in the same order and with each structure copy
	 * holding the copies of its members; the system tags are shared, not copied.
	 */
	@Override
	public ParamTagDictionary clone()
	{
		ParamTagDictionary copy = new ParamTagDictionary();
		copy.initUDSDefinitions(getUDSDefinitions());
		for (ParamTag param : params)
		{
			copy.addTag(new ParamTag(param));
		}
		for (ParamTag param : params)
		{
			if (param.isStructure())
			{
				ParamTag structCopy = (ParamTag) copy.getTag(param.getTagName());
				List<ParamTag> members = structCopy.getStructureMembers();
				members.clear();
				for (ParamTag member : param.getStructureMembers())
				{
					ParamTag memberCopy = (ParamTag) copy.getTag(member.getTagName());
					memberCopy.setParentTag(structCopy);
					members.add(memberCopy);
				}
			}
		}
		values().stream().filter(t -> !(t instanceof ParamTag)).forEach(copy::addTag);
		return copy;
	}

	/**
	 * Announces the change; the tags stay in the dictionary until removed.
	 */
	@Override
	public void deleteTags(List<AdcAbstractTag> deletedTags)
	{
		fireTagChangeEvent();
	}

	@Override
	public void updateTags(List<AdcAbstractTag> updatedTags, Function<AdcAbstractTag, Object> oldValuer,
			BiConsumer<AdcAbstractTag, Object> newValuer, List<? extends Object> fieldsChanged)
	{
		fireTagChangeEvent();
	}

	/**
	 * Renames the tag and files it under its new name, keeping its place among the parameters.
	 */
	@Override
	public void setTagName(Structure source, AdcAbstractTag tag, String newName)
	{
		int position = params.indexOf(tag);
		rehashTag(tag, () -> tag.setTagName(newName));
		if (position >= 0 && params.remove(tag))
		{
			params.add(position, (ParamTag) tag);
		}
	}

	@Override
	public void setTagDataType(Structure source, AdcAbstractTag tag, AdcTagDefine.TagDataType dataTypeEnum)
	{
		tag.setDataType(dataTypeEnum.getTypeNumber());
	}

	/**
	 * A parameter of the spec's type, or of type S32 without a spec; a dotted name makes it a
	 * structure element. dims[0] is the column count and dims[1] the row count, each 1 when
	 * missing, and dim1 the string length.
	 */
	@Override
	public AdcAbstractTag createTag(String displayName, DataTypeSpec dataTypeSpec, int dim1, int... dims)
	{
		int dataType = dataTypeSpec == null ? AdcTagDefine.TagDataType.S32.getTypeNumber() : dataTypeSpec.getDefaultType();
		ParamTag tag = newParam(displayName, dataType, dataTypeSpec == null ? "" : dataTypeSpec.getStructureTypeName(), null, dim1, dims);
		tag.basicSetStructureElement(displayName.contains("."));
		return tag;
	}

	/**
	 * As the project's dictionary does, initialValue becomes the value's wiring label and dim1 the
	 * string length; the options set the parameter's scope, required and visible values.
	 */
	@Override
	public AdcAbstractTag createTag(String displayName, int dataType, String initialValue, int dim1, List<Object> options, int... dims)
	{
		ParamTag tag = newParam(displayName, dataType, "", initialValue, dim1, dims);
		setOptions(tag, options);
		return tag;
	}

	/**
	 * As the project's dictionary does, initialValue names the structure type; the options are
	 * taken as for createTag.
	 */
	@Override
	public AdcAbstractTag createStructureTag(String displayName, int dataType, String initialValue, List<Object> options, int... dims)
	{
		ParamTag tag = newParam(displayName, dataType, initialValue, null, 0, dims);
		setOptions(tag, options);
		return tag;
	}

	private static ParamTag newParam(String displayName, int dataType, String structureTypeName, String wiringLabel, int strLength, int... dims)
	{
		ParamTag tag = new ParamTag();
		tag.basicSetTagName(displayName);
		tag.basicSetDataType(dataType);
		tag.basicSetStructureTypeName(structureTypeName);
		tag.basicSetInitValue(TagTypes.createValue(dataType, dims.length > 1 ? dims[1] : 1, dims.length > 0 ? dims[0] : 1, wiringLabel, strLength));
		return tag;
	}

	/**
	 * Parameter tags pass unchanged; a tag of any other kind has no parameter counterpart.
	 */
	@Override
	public KeyTag convertTag(KeyTag original)
	{
		return original instanceof ParamTag ? original : null;
	}

	/**
	 * Announces the new tags; they are added to the dictionary on their own.
	 */
	@Override
	public void addNewTags(List<AdcAbstractTag> newTags, List<AdcAbstractTag> hardwareTags)
	{
		if (newTags != null)
		{
			fireTagChangeEvent();
		}
	}

	/**
	 * Parameters take no room in the project's tag database, so they always fit.
	 */
	@Override
	public boolean verifyDatabaseSize(int type, int data, int optional, Integer excludeId, Integer excludeIdUdt)
	{
		return true;
	}

	/**
	 * One- and two-dimensional arrays, as in the project's dictionary.
	 */
	@Override
	public int getMaxRank()
	{
		return 2;
	}

	/**
	 * Parameters carry none of the project's tag options, such as retentive.
	 */
	@Override
	public List<Object> getOptions(StructElementDef elemDef, String tagName)
	{
		return List.of();
	}

	/**
	 * The options as the tag editor passes them: retentive (which parameters do not keep), scope,
	 * required and visible; missing ones leave the parameter as it is.
	 */
	@Override
	public void setOptions(AdcAbstractTag tag, List<Object> options)
	{
		if (!(tag instanceof ParamTag param) || options == null)
			return;
		if (options.size() > 1 && options.get(1) instanceof ParamTag.Scope scope)
			param.setScope(scope);
		if (options.size() > 2 && options.get(2) instanceof Boolean required)
			param.setRequired(required);
		if (options.size() > 3 && options.get(3) instanceof Boolean visible)
			param.setVisible(visible);
	}

	/**
	 * Parameters keep no option state, so there is nothing to reset.
	 */
	@Override
	public void resetOptions()
	{
	}

	/**
	 * Parameters' options always verify.
	 */
	@Override
	public boolean verifyOptions()
	{
		return true;
	}

	/**
	 * An empty parameter dictionary that announces nothing.
	 */
	@Override
	public TagDictionary bareClone()
	{
		return new ParamTagDictionary(false);
	}

	@Override
	public void addTagChangeListener(EventListener newListener)
	{
		if (newListener instanceof TagChangeListener)
		{
			EventHub.getInstance().addListener((TagChangeListener) newListener);
		}
	}

	@Override
	public void removeTagChangeListener(EventListener oldListener)
	{
		if (oldListener instanceof TagChangeListener)
		{
			EventHub.getInstance().removeListener((TagChangeListener) oldListener);
		}
	}

	@Override
	public void fireTagChangeEvent()
	{
		if (announcing)
		{
			EventHub.getInstance().fireTagChangeEvent();
		}
	}
}
