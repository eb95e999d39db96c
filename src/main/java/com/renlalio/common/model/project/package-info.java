/*
 * The project model: in XML its colours are written as their RGB value, versions in their text
 * form, and its tags as the plain records of TagXmlAdapter.
 */
@XmlJavaTypeAdapters({
	@XmlJavaTypeAdapter(value = ColorXmlAdapter.class, type = Color.class),
	@XmlJavaTypeAdapter(value = VersionXmlAdapter.class, type = AdcVersionId.class),
	@XmlJavaTypeAdapter(value = TagXmlAdapter.ForList.class, type = AdcTagList.class),
	@XmlJavaTypeAdapter(value = TagXmlAdapter.ForDictionary.class, type = TagNameDictionary.class)
})
package com.renlalio.common.model.project;

import com.renlalio.common.model.ftp.AdcVersionId;
import com.renlalio.common.model.tag.AdcTagList;
import com.renlalio.core.xml.ColorXmlAdapter;
import com.renlalio.core.xml.VersionXmlAdapter;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapters;

import java.awt.Color;

import unnamed.TagNameDictionary;
