/*
 * Writes an instruction of a ladder cell to XML as its class and the names its operands hold, and
 * builds it again through the class's constructor that takes that many operands (the one without
 * arguments when there is none). A name is bound to the tag of that name in the dictionary in use,
 * which the reader installs before the program is read; a name with no tag stays a name.
 */
package com.renlalio.common.model.rll;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcAbstractTag;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.TagDictionary;

public class InstructionXmlAdapter extends XmlAdapter<InstructionXmlAdapter.XmlInstruction, AdcInstruction>
{
   public static class XmlInstruction
   {
      @XmlAttribute
      public String type;
      @XmlElement( name = "operand" )
      public List<XmlOperand> operands = new ArrayList<>();
   }

   /** One operand: the name it holds; without a name the operand was empty. */
   public static class XmlOperand
   {
      @XmlAttribute
      public String name;
   }

   @Override
   public XmlInstruction marshal( AdcInstruction instruction )
   {
      if( instruction == null )
         return null;
      XmlInstruction xml = new XmlInstruction();
      xml.type = instruction.getClass().getName();
      for( AdcDataOperand operand : instruction.getDataOperands() )
      {
         XmlOperand x = new XmlOperand();
         x.name = operand == null ? null : operand.getTagNameData();
         xml.operands.add( x );
      }
      return xml;
   }

   @Override
   public AdcInstruction unmarshal( XmlInstruction xml ) throws Exception
   {
      if( xml == null || xml.type == null )
         return null;
      TagDictionary dictionary = AdcSystem.getTagDictionary();
      Object[] operands = new Object[xml.operands.size()];
      for( int i = 0; i < operands.length; ++i )
      {
         String name = xml.operands.get( i ).name;
         AdcAbstractTag tag = name == null || dictionary == null ? null : dictionary.get( name );
         operands[i] = name == null ? null : tag != null ? new AdcDataOperand( tag ) : new AdcDataOperand( name );
      }
      Class<?> type = Class.forName( xml.type );
      for( Constructor<?> c : type.getConstructors() )
      {
         Class<?>[] params = c.getParameterTypes();
         if( params.length == operands.length && Arrays.stream( params ).allMatch( p -> p == AdcDataOperand.class ) )
            return (AdcInstruction)c.newInstance( operands );
      }
      return (AdcInstruction)type.getConstructor().newInstance();
   }
}
