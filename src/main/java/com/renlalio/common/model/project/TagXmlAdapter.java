/*
 * Writes the tags of a task to XML as plain records, and builds tags again from them: name, system
 * id, data type, dimensions, string length, structure type, structure element flag, retentive flag,
 * comment and initial value (one text per element; structures keep theirs in their element
 * tags). Tags cannot be bound by JAXB themselves, since their setters record undo edits and reach
 * into the project. ForList serves tag lists, ForDictionary a task's dictionary.
 */
package com.renlalio.common.model.project;

import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagList;
import com.renlalio.common.model.tag.AdcTagSystemId;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import unnamed.TagNameDictionary;

public class TagXmlAdapter {

	/** The XML form of a group of tags. */
	public static class XmlTags {
		private List<XmlTag> tags = new ArrayList<>();

		@XmlElement(name = "tag")
		public List<XmlTag> getTags() {
			return tags;
		}

		public void setTags(List<XmlTag> tags) {
			this.tags = tags;
		}
	}

	/** The XML form of one tag. */
	public static class XmlTag {
		public String name;
		// empty in files written before ids were kept: the tag then takes a new one
		public String sysId = "";
		public int dataType;
		public int rows = 1;
		public int cols = 1;
		public int strLength;
		public String structureType = "";
		public boolean structureElement;
		public boolean retentive;
		public String comment = "";
		public List<String> init = new ArrayList<>();
	}

	static XmlTags toXml(Collection<? extends AdcAbstractTag> tags) {
		XmlTags xml = new XmlTags();
		for (AdcAbstractTag t : tags) {
			if (!(t instanceof AdcTag tag))
				continue;
			XmlTag x = new XmlTag();
			x.name = tag.getTagName();
			x.sysId = tag.getSystemId();
			x.dataType = tag.getDataType();
			x.rows = tag.getNumRows();
			x.cols = tag.getNumCols();
			x.strLength = tag.getStrLength();
			x.structureType = tag.getStructureTypeName();
			x.structureElement = tag.isStructureElement();
			x.retentive = tag.isRetentiveMode();
			x.comment = tag.getComment();
			if (!tag.isStructure() && tag.getInitValue() != null)
				tag.getInitValue().apply((v, i) -> x.init.add(v.toString()));
			xml.tags.add(x);
		}
		return xml;
	}

	// Structure tags get back their elements, which are the tags named "<structure>.<element>".
	static List<AdcAbstractTag> fromXml(XmlTags xml) {
		List<AdcAbstractTag> tags = new ArrayList<>();
		for (XmlTag x : xml.tags) {
			AdcTagSystemId id = x.sysId.isEmpty() ? new AdcTagSystemId(x.dataType) : new AdcTagSystemId(x.sysId);
			AdcTag tag = new AdcTag(x.name, x.dataType, null, id, x.retentive, x.cols, x.rows);
			tag.basicSetStrLength(x.strLength);
			tag.basicSetStructureTypeName(x.structureType);
			tag.basicSetStructureElement(x.structureElement);
			tag.basicSetComment(x.comment);
			Iterator<String> init = x.init.iterator();
			if (init.hasNext())
				tag.getInitValue().apply((v, i) -> {
					if (init.hasNext())
						v.setValue(init.next());
				});
			tags.add(tag);
		}
		for (AdcAbstractTag s : tags)
			if (s.isStructure())
				for (AdcAbstractTag e : tags)
					if (e.isStructureElement() && e.getStructureName().equals(s.getTagName()))
						((AdcTag) s).getStructureElements().add((AdcTag) e);
		return tags;
	}

	public static class ForList extends XmlAdapter<XmlTags, AdcTagList> {
		@Override
		public AdcTagList unmarshal(XmlTags xml) {
			return new AdcTagList(fromXml(xml));
		}

		@Override
		public XmlTags marshal(AdcTagList tags) {
			return toXml(tags);
		}
	}

	public static class ForDictionary extends XmlAdapter<XmlTags, TagNameDictionary> {
		@Override
		public TagNameDictionary unmarshal(XmlTags xml) {
			TagNameDictionary dictionary = new TagNameDictionary(true);
			dictionary.load(fromXml(xml));
			return dictionary;
		}

		@Override
		public XmlTags marshal(TagNameDictionary dictionary) {
			return toXml(dictionary.values());
		}
	}

	public static class ForVector extends XmlAdapter<XmlTags, Vector<AdcTag>> {
		@Override
		public Vector<AdcTag> unmarshal(XmlTags xml) {
			Vector<AdcTag> tags = new Vector<>();
			fromXml(xml).forEach(t -> tags.add((AdcTag) t));
			return tags;
		}

		@Override
		public XmlTags marshal(Vector<AdcTag> tags) {
			return toXml(tags);
		}
	}
}
