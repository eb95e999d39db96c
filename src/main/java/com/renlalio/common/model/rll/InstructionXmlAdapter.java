/*
 * Writes an instruction of a ladder cell to XML as its class and the names its operands hold, and
 * builds it again through the class's constructor that takes that many operands (the one without
 * arguments when there is none). An instruction that keeps more than its operands (a copy table,
 * options) has its own properties written too: each value its class gets and sets (a number, a
 * flag, a text, an operand or a table of operand columns) is set again after it is built. A name
 * is bound to the tag of that name in the dictionary in use, which the reader installs before the
 * program is read; a name with no tag stays a name. A UDI call keeps its name, the name of its
 * definition and, as one column each, its parameters' names with the tags assigned to them; once
 * read it is bound again, by those names, to the definitions loaded.
 */
package com.renlalio.common.model.rll;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.instruction.AdcInst_UDI;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.ParamAssignment;
import com.renlalio.common.model.tag.ParamTag;
import com.renlalio.common.model.tag.UDITagAssignment;
import com.renlalio.common.model.udi.UDIDataManager;
import com.renlalio.common.model.udi.UDIDefinition;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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
      @XmlElement( name = "property" )
      public List<XmlProperty> properties = new ArrayList<>();
   }

   /** One property of the instruction's class: a value, or the columns of a table. */
   public static class XmlProperty
   {
      @XmlAttribute
      public String name;
      @XmlAttribute
      public String value;
      @XmlElement( name = "column" )
      public List<XmlColumn> columns = new ArrayList<>();
   }

   public static class XmlColumn
   {
      @XmlElement( name = "operand" )
      public List<XmlOperand> cells = new ArrayList<>();
   }

   /** One operand: the name it holds; without a name the operand was empty. */
   public static class XmlOperand
   {
      @XmlAttribute
      public String name;
   }

   @Override
   public XmlInstruction marshal( AdcInstruction instruction ) throws Exception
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
      for( Method getter : properties( instruction.getClass() ) )
      {
         Object value = getter.invoke( instruction );
         if( value == null )
            continue;
         XmlProperty property = new XmlProperty();
         property.name = getter.getName().substring( getter.getName().startsWith( "is" ) ? 2 : 3 );
         if( isAssignments( getter.getGenericReturnType() ) )
         {
            for( Object a : (List<?>)value )
            {
               XmlColumn xmlColumn = new XmlColumn();
               xmlColumn.cells.add( operand( ((ParamAssignment)a).getParamTag().getTagName() ) );
               AdcDataOperand tag = ((ParamAssignment)a).getAssignedTag();
               xmlColumn.cells.add( operand( tag == null ? null : tag.getTagNameData() ) );
               property.columns.add( xmlColumn );
            }
         }
         else if( value instanceof List )
         {
            for( Object column : (List<?>)value )
            {
               XmlColumn xmlColumn = new XmlColumn();
               for( Object cell : (List<?>)column )
               {
                  XmlOperand x = new XmlOperand();
                  x.name = cell == null ? null : ((AdcDataOperand)cell).getTagNameData();
                  xmlColumn.cells.add( x );
               }
               property.columns.add( xmlColumn );
            }
         }
         else
            property.value = value instanceof AdcDataOperand ? ((AdcDataOperand)value).getTagNameData()
                  : value instanceof UDIDefinition ? ((UDIDefinition)value).getName() : value.toString();
         xml.properties.add( property );
      }
      return xml;
   }

   /**
    * The getters of the class's own properties that a setter of the same name takes back, by name.
    */
   private static List<Method> properties( Class<?> type )
   {
      List<Method> getters = new ArrayList<>();
      List<Method> declared = new ArrayList<>();
      for( Class<?> c = type; c != AdcInstruction.class; c = c.getSuperclass() )
         declared.addAll( Arrays.asList( c.getDeclaredMethods() ) );
      for( Method m : declared )
      {
         String name = m.getName();
         int prefix = name.startsWith( "get" ) ? 3 : name.startsWith( "is" ) ? 2 : 0;
         if( prefix == 0 || m.getParameterCount() != 0 || !Modifier.isPublic( m.getModifiers() ) )
            continue;
         Class<?> t = m.getReturnType();
         if( !( t == int.class || t == boolean.class || t == String.class || t == AdcDataOperand.class || t == UDIDefinition.class
               || isTable( m.getGenericReturnType() ) || isAssignments( m.getGenericReturnType() ) ) )
            continue;
         if( setter( type, name.substring( prefix ) ) != null && getters.stream().noneMatch( g -> g.getName().equals( name ) ) )
            getters.add( m );
      }
      getters.sort( Comparator.comparing( Method::getName ) );
      return getters;
   }

   /** A list of columns, each a list of operands. */
   private static boolean isTable( Type type )
   {
      if( !( type instanceof ParameterizedType ) || !List.class.isAssignableFrom( (Class<?>)((ParameterizedType)type).getRawType() ) )
         return false;
      Type column = ((ParameterizedType)type).getActualTypeArguments()[0];
      return column instanceof ParameterizedType
            && List.class.isAssignableFrom( (Class<?>)((ParameterizedType)column).getRawType() )
            && ((ParameterizedType)column).getActualTypeArguments()[0] == AdcDataOperand.class;
   }

   /** A list of a UDI call's parameter assignments. */
   private static boolean isAssignments( Type type )
   {
      return type instanceof ParameterizedType p && p.getActualTypeArguments()[0] instanceof Class<?> c
            && ParamAssignment.class.isAssignableFrom( c );
   }

   private static XmlOperand operand( String name )
   {
      XmlOperand x = new XmlOperand();
      x.name = name;
      return x;
   }

   private static Method setter( Class<?> type, String property )
   {
      for( Method m : type.getMethods() )
         if( m.getName().equals( "set" + property ) && m.getParameterCount() == 1 )
            return m;
      return null;
   }

   private static AdcDataOperand operand( String name, TagDictionary dictionary )
   {
      AdcAbstractTag tag = name == null || dictionary == null ? null : dictionary.get( name );
      return name == null ? null : tag != null ? new AdcDataOperand( tag ) : new AdcDataOperand( name );
   }

   @Override
   public AdcInstruction unmarshal( XmlInstruction xml ) throws Exception
   {
      if( xml == null || xml.type == null )
         return null;
      TagDictionary dictionary = AdcSystem.getTagDictionary();
      Object[] operands = new Object[xml.operands.size()];
      for( int i = 0; i < operands.length; ++i )
         operands[i] = operand( xml.operands.get( i ).name, dictionary );
      Class<?> type = Class.forName( xml.type, false, InstructionXmlAdapter.class.getClassLoader() ).asSubclass( AdcInstruction.class );
      AdcInstruction instruction = null;
      for( Constructor<?> c : type.getConstructors() )
      {
         Class<?>[] params = c.getParameterTypes();
         if( instruction == null && params.length == operands.length && Arrays.stream( params ).allMatch( p -> p == AdcDataOperand.class ) )
            instruction = (AdcInstruction)c.newInstance( operands );
      }
      if( instruction == null )
         instruction = (AdcInstruction)type.getConstructor().newInstance();
      for( XmlProperty property : xml.properties )
      {
         Method set = setter( type, property.name );
         if( set == null )
            continue;
         Class<?> t = set.getParameterTypes()[0];
         Object value;
         if( isAssignments( set.getGenericParameterTypes()[0] ) )
         {
            List<UDITagAssignment> assignments = new ArrayList<>();
            for( XmlColumn column : property.columns )
            {
               UDITagAssignment a = new UDITagAssignment();
               a.setParamTag( new ParamTag() );
               a.getParamTag().setTagName( column.cells.get( 0 ).name );
               a.setAssignedTag( operand( column.cells.get( 1 ).name, dictionary ) );
               assignments.add( a );
            }
            value = assignments;
         }
         else if( List.class.isAssignableFrom( t ) )
         {
            List<List<AdcDataOperand>> columns = new ArrayList<>();
            for( XmlColumn column : property.columns )
            {
               List<AdcDataOperand> cells = new ArrayList<>();
               column.cells.forEach( c -> cells.add( operand( c.name, dictionary ) ) );
               columns.add( cells );
            }
            value = columns;
         }
         else if( t == int.class )
            value = Integer.parseInt( property.value );
         else if( t == boolean.class )
            value = Boolean.parseBoolean( property.value );
         else if( t == AdcDataOperand.class )
            value = operand( property.value, dictionary );
         else if( t == UDIDefinition.class )
            value = new UDIDefinition( property.value );
         else
            value = property.value;
         set.invoke( instruction, value );
      }
      // a call just read is in no definition's program yet, so none frames it
      if( instruction instanceof AdcInst_UDI && UDIDataManager.getInstance().getUDIDefinition( ((AdcInst_UDI)instruction).getUDIName() ) != null )
         ((AdcInst_UDI)instruction).update( UDIDataManager.getInstance(), null );
      return instruction;
   }
}
