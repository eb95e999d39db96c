/*
 * A structure type that tags can be declared with: a user-defined structure (UDS) or a UDI
 * definition, whose members are its assignable parameters. It has a name, a comment, a tag data
 * type and ordered members, and gives the element definition that structure tags are built from.
 */
package com.renlalio.common.model.structures;

import com.renlalio.common.model.tag.AdcTagDefine;
import com.renlalio.common.model.udi.StructureMember;

import java.util.List;

public interface Structure
{
   // the longest comment a structure or its member may have, as for tags
   int MAX_COMMENT_LENGTH = com.renlalio.common.model.tag.AdcTag.MAX_COMMENT_LENGTH;

   public String getName();

   public void setName( String name );

   public String getComment();

   public void setComment( String comment );

   public default String getDisplayString()
   {
      return getName();
   }

   public AdcTagDefine.TagDataType getTagDataType();

   public List<StructureMember> getChildren();

   public int indexOfChild( StructureMember member );

   public void addChildAt( StructureMember member, int index );

   public void removeChild( StructureMember member );

   /**
    * True for a structure that tags cannot be declared with directly.
    */
   public boolean isAbstract();

   /**
    * Changes whenever the members change, so users of the structure can tell they are out of date.
    */
   public int getRevision();

   /**
    * The element definition built from the members in order, with the structure's comment. No
    * element is retentive.
    */
   public default StructElementDef getDefinition()
   {
      StructElementDef def = new StructElementDef( getComment() );
      getChildren().stream()
            .filter( f -> f != null )
            .forEach( f -> def.add( f.getName(), f.getDataType(), false, f.getStrLength(), f.getComment(),
                  f.getStructName(), f.getDimensions() ) );
      return def;
   }
}
