/*
 * A user-defined structure: a named structure type with a comment and ordered members. A member
 * whose type is itself a structure names it; resolve binds those names to the structure objects,
 * after which the member reports the bound structure's current name. The revision counts changes
 * to the members.
 */
package com.renlalio.common.model.structures;

import com.renlalio.common.model.tag.AdcTagDefine;
import com.renlalio.common.model.udi.StructureMember;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class UDS implements Structure, Cloneable
{
   private String name;
   private String comment = "";
   private List<Member> members = new ArrayList<>();
   private int revision;
   private boolean abstractType;

   public UDS()
   {
   }

   public UDS( String name, String comment, List<Member> members, boolean abstractType )
   {
      this.name = name;
      this.comment = comment;
      this.members = members;
      this.abstractType = abstractType;
   }

   @Override
   @XmlElement
   public String getName()
   {
      return name;
   }

   @Override
   public void setName( String name )
   {
      this.name = name;
   }

   @Override
   @XmlElement
   public String getComment()
   {
      return comment;
   }

   @Override
   public void setComment( String comment )
   {
      this.comment = comment;
   }

   @Override
   public AdcTagDefine.TagDataType getTagDataType()
   {
      return AdcTagDefine.TagDataType.STRUCT;
   }

   /**
    * The members in order, as a list of their own.
    */
   @Override
   @XmlTransient
   public List<StructureMember> getChildren()
   {
      return new ArrayList<>( members );
   }

   /**
    * The live member list, through which the members are saved and read.
    */
   @XmlElement( name = "member" )
   public List<Member> getMembers()
   {
      return members;
   }

   public void setMembers( List<Member> members )
   {
      this.members = members;
      ++revision;
   }

   @Override
   public int indexOfChild( StructureMember member )
   {
      return members.indexOf( member );
   }

   /**
    * Adds the member at index; a member of another kind is added as a copy.
    */
   @Override
   public void addChildAt( StructureMember member, int index )
   {
      members.add( index, (member instanceof Member m) ? m : new Member( member ) );
      ++revision;
   }

   @Override
   public void removeChild( StructureMember member )
   {
      if( members.remove( member ) )
         ++revision;
   }

   @Override
   public boolean isAbstract()
   {
      return abstractType;
   }

   /**
    * The same name and the same members, by name, type, structure type, dimensions, string
    * length and retentive flag, in the same order; the comments may differ.
    */
   public boolean equalsIgnoreComments( Structure other )
   {
      if( !(other instanceof UDS o) || !java.util.Objects.equals( name, o.name ) || members.size() != o.members.size() )
         return false;
      for( int i = 0; i < members.size(); i++ )
      {
         Member a = members.get( i ), b = o.members.get( i );
         if( !java.util.Objects.equals( a.name, b.name ) || a.dataType != b.dataType || a.strLength != b.strLength
               || !java.util.Objects.equals( a.getStructName(), b.getStructName() ) || !java.util.Arrays.equals( a.dimensions, b.dimensions )
               || a.retentive != b.retentive )
            return false;
      }
      return true;
   }

   @Override
   @XmlTransient
   public int getRevision()
   {
      return revision;
   }

   /**
    * Binds each member that names a structure type to the structure the lookup gives for that
    * name; a name the lookup does not know stays unbound.
    */
   public void resolve( Function<String, Structure> lookup )
   {
      members.stream()
            .filter( m -> m.structName != null )
            .forEach( m -> m.structure = lookup.apply( m.structName ) );
   }

   /**
    * A copy with copies of the members.
    */
   @Override
   public UDS clone()
   {
      UDS copy = new UDS();
      copy.name = name;
      copy.comment = comment;
      members.forEach( m -> copy.members.add( new Member( m ) ) );
      copy.revision = revision;
      copy.abstractType = abstractType;
      return copy;
   }

   /**
    * One member of a user-defined structure.
    */
   public static class Member implements StructureMember
   {
      private String name;
      private int dataType;
      private int strLength;
      private String comment;
      private String structName;
      private int[] dimensions = new int[0];
      private boolean retentive;
      private transient Structure structure;

      public Member()
      {
      }

      /**
       * A copy of any member, keeping the structure a UDS member is bound to.
       */
      public Member( StructureMember m )
      {
         name = m.getName();
         dataType = m.getDataType();
         strLength = m.getStrLength();
         comment = m.getComment();
         structName = m.getStructName();
         dimensions = (m.getDimensions() == null) ? new int[0] : m.getDimensions().clone();
         if( m instanceof Member um )
         {
            structure = um.structure;
            retentive = um.retentive;
         }
      }

      @Override
      @XmlElement
      public String getName()
      {
         return name;
      }

      public void setName( String name )
      {
         this.name = name;
      }

      @Override
      @XmlElement
      public int getDataType()
      {
         return dataType;
      }

      public void setDataType( int dataType )
      {
         this.dataType = dataType;
      }

      @Override
      @XmlElement
      public int getStrLength()
      {
         return strLength;
      }

      public void setStrLength( int strLength )
      {
         this.strLength = strLength;
      }

      @Override
      @XmlElement
      public String getComment()
      {
         return comment;
      }

      public void setComment( String comment )
      {
         this.comment = comment;
      }

      /**
       * The name of the bound structure when the member is bound, otherwise the stored name.
       */
      @Override
      @XmlElement
      public String getStructName()
      {
         return (structure != null) ? structure.getName() : structName;
      }

      public void setStructName( String structName )
      {
         this.structName = structName;
         this.structure = null;
      }

      @Override
      @XmlElement
      public int[] getDimensions()
      {
         return dimensions;
      }

      public void setDimensions( int[] dimensions )
      {
         this.dimensions = dimensions;
      }

      @XmlElement
      public boolean isRetentive()
      {
         return retentive;
      }

      public void setRetentive( boolean retentive )
      {
         this.retentive = retentive;
      }
   }
}
