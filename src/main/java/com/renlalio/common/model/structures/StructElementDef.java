/*
 * The element definition of a structure type: for each element, in order, its name, data type,
 * retentive mode, string length, comment, structure type name (for a nested structure) and array
 * dimensions. adjustElementTags makes a structure tag's element tags follow the definition.
 */
package com.renlalio.common.model.structures;

import com.renlalio.common.model.tag.AdcTag;

import java.util.ArrayList;
import java.util.List;

public class StructElementDef
{
   private record Element( String name, int dataType, boolean retentive, int strLength, String comment,
         String structName, int[] dims )
   {
   }

   private final String comment;
   private final List<Element> elements = new ArrayList<>();

   public StructElementDef( String comment )
   {
      this.comment = comment;
   }

   public String getComment()
   {
      return comment;
   }

   public void add( String name, int dataType, boolean retentive, int strLength, String comment,
         String structName, int[] dims )
   {
      elements.add( new Element( name, dataType, retentive, strLength, comment, structName,
            (dims == null) ? new int[0] : dims.clone() ) );
   }

   public boolean containsElementName( String name )
   {
      return getElementIndex( name ) >= 0;
   }

   /**
    * The position of the element with the given name, or -1 when there is none.
    */
   public int getElementIndex( String name )
   {
      for( int i = 0; i < elements.size(); ++i )
         if( elements.get( i ).name().equals( name ) )
            return i;
      return -1;
   }

   public int getElementCount()
   {
      return elements.size();
   }

   public String getElementName( int index )
   {
      return elements.get( index ).name();
   }

   /**
    * The string length of the element with the given name; 0 when there is no such element.
    */
   public int getElementStrLength( String name )
   {
      int index = getElementIndex( name );
      return index < 0 ? 0 : elements.get( index ).strLength();
   }

   public List<String> getElementNames()
   {
      List<String> names = new ArrayList<>();
      for( Element e : elements )
         names.add( e.name() );
      return names;
   }

   public int getElementDataType( int index )
   {
      return elements.get( index ).dataType();
   }

   /**
    * The element's type as shown to the user, without its array part: a nested structure's type
    * name, else the name of the element type (an array of INT gives INT).
    */
   public String getBasicElementType( int index )
   {
      Element e = elements.get( index );
      return e.structName() != null ? e.structName()
            : com.renlalio.common.model.tag.AdcAbstractTag.getDisplayDataType( e.dataType() % 1000 );
   }

   public int[] getDimensions( int index )
   {
      return elements.get( index ).dims().clone();
   }

   public String getElementComment( int index )
   {
      return elements.get( index ).comment();
   }

   public String getStructureTypeName( int index )
   {
      return elements.get( index ).structName();
   }

   public boolean getRetentiveMode( int index )
   {
      return elements.get( index ).retentive();
   }

   /**
    * Makes the element tags of the structure tag follow this definition, in its order: an existing
    * element tag of the same name and data type is kept, any other element gets a new tag named
    * "tag.element"; element tags the definition no longer has are dropped. A definition without
    * elements leaves the tag as it is.
    */
   public void adjustElementTags( AdcTag tag )
   {
      if( elements.isEmpty() )
         return;
      List<AdcTag> adjusted = new ArrayList<>();
      for( Element e : elements )
      {
         AdcTag elem = tag.getElementByName( e.name() );
         if( elem == null || elem.getDataType() != e.dataType() )
            elem = new AdcTag( tag.getTagName() + "." + e.name(), e.dataType(), e.structName(), e.retentive(), e.dims() );
         elem.basicSetStructureElement( true );
         adjusted.add( elem );
      }
      List<AdcTag> current = tag.getStructureElements();
      current.clear();
      current.addAll( adjusted );
   }
}
