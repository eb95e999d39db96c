/*
 * Base of the function block instructions. A block has a name and works on a structure; its data
 * operands end with the structure-name operand, an operand holding the name of that structure.
 * Subclasses give the structure and refresh their references in update.
 */
package com.renlalio.common.model.instruction;

import com.renlalio.common.model.structures.Structure;

import java.util.ArrayList;
import java.util.List;

public abstract class AdcFunctionBlock extends AdcInstruction
{
   private static final long serialVersionUID = 1L;

   private String name;

   public AdcFunctionBlock()
   {
      this( "" );
   }

   public AdcFunctionBlock( String name )
   {
      super();
      this.name = name;
   }

   public String getName()
   {
      return name;
   }

   /**
    * The structure this block works on, or null when it has none.
    */
   public abstract Structure getStructure();

   /**
    * Rebinds the block's references after the definitions it depends on have changed.
    */
   public abstract void update();

   /**
    * An operand holding the name of the block's structure, or null when there is no structure.
    */
   public AdcDataOperand getStructureName()
   {
      Structure structure = getStructure();
      return (structure == null) ? null : new AdcDataOperand( structure.getName() );
   }

   @Override
   public List<AdcDataOperand> getDataOperands()
   {
      List<AdcDataOperand> operands = new ArrayList<>();
      AdcDataOperand structName = getStructureName();
      if( structName != null )
         operands.add( structName );
      return operands;
   }

   /**
    * A one-line description of the block; by default its display name.
    */
   public String getSummary()
   {
      return getDisplayName();
   }

   @Override
   public Object copy( Object obj )
   {
      ((AdcFunctionBlock)obj).name = name;
      return super.copy( obj );
   }

   @Override
   public String toString()
   {
      return "name=" + getName() + ", " + super.toString();
   }
}
