/*
 * An operand of an instruction. As a KeyTag it holds the data the instruction works on: a tag, or
 * for the structure-name operand of a function block, the structure name itself. getMembers
 * collects, from an operand and the tag it holds, every operand of a given tag class, so that for
 * example the operands of a copied program can be relinked by name to a new dictionary.
 */
package com.renlalio.common.model.instruction;

import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.KeyTag;

import java.util.ArrayList;
import java.util.List;

public class AdcDataOperand extends KeyTag
{
   public AdcDataOperand()
   {
   }

   public AdcDataOperand( AdcAbstractTag tag )
   {
      setData( tag );
   }

   public AdcDataOperand( String name )
   {
      setData( name );
   }

   public boolean containsTag()
   {
      return super.getData() instanceof AdcAbstractTag;
   }

   /**
    * The data as a tag: the held tag, null when the operand holds a name or nothing.
    */
   @Override
   public AdcAbstractTag getData()
   {
      return getTag();
   }

   /**
    * The tag held by this operand, or null when it holds a name or nothing.
    */
   public AdcAbstractTag getTag()
   {
      return containsTag() ? (AdcAbstractTag)super.getData() : null;
   }

   /**
    * The operand as text: the held tag's name, or the held name itself.
    */
   public String getTagNameData()
   {
      return containsTag() ? getTag().getTagName() : (String)super.getData();
   }

   /**
    * An operand is deleted when the tag it holds is deleted.
    */
   @Override
   public boolean isDeleted()
   {
      AdcAbstractTag tag = getTag();
      return tag != null && tag.isDeleted();
   }

   /**
    * This operand when it is of the given class, followed by the members of the held tag.
    */
   @Override
   public List<AdcDataOperand> getMembers( Class<? extends AdcAbstractTag> type )
   {
      List<AdcDataOperand> members = new ArrayList<>();
      if( type.isInstance( this ) )
         members.add( this );
      AdcAbstractTag tag = getTag();
      if( tag != null && tag != this )
         members.addAll( tag.getMembers( type ) );
      return members;
   }
}
