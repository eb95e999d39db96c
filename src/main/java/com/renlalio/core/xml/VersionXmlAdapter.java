/*
 * Lets JAXB write a version, which it cannot create again itself, in its text form
 * "major.minor.build.revision".
 */
package com.renlalio.core.xml;

import com.renlalio.common.model.ftp.AdcVersionId;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public class VersionXmlAdapter extends XmlAdapter<String, AdcVersionId>
{
   @Override
   public AdcVersionId unmarshal( String text )
   {
      return text == null ? null : new AdcVersionId( text );
   }

   @Override
   public String marshal( AdcVersionId version )
   {
      return version == null ? null : version.toString();
   }
}
