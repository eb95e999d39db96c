/*
 * One cell of a ladder rung: an instruction element holding the instruction placed there, or a
 * control element, the wiring between instructions, whose subtype tells which neighbours its wires
 * link to (see linkMask).
 */
package com.renlalio.common.model.rll;

import com.renlalio.common.model.instruction.AdcInstruction;

import java.io.Serializable;

public class AdcRllElement implements Cloneable, Serializable
{
   private static final long serialVersionUID = 1L;

   /** The element kinds. */
   public static final int INSTRUCTION = 0;
   public static final int CONTROL = 1;

   /**
    * Control subtypes with a shape of their own: a connector (a wire across, in place of an
    * instruction), a vertical run (a wire straight through, up and down), and the ends of a
    * vertical run, a wire that only goes up (BRANCH_UP) or only down (BRANCH_DOWN). Any other
    * subtype is the cell's link mask itself, or that mask plus MASKED where the mask would be
    * taken for one of these.
    */
   public static final int CONNECTOR = 7;
   public static final int VERTICAL = 8;
   public static final int BRANCH_UP = 17;
   public static final int BRANCH_DOWN = 18;
   public static final int MASKED = 32;

   /** The links of a cell to its neighbours, as bits of a link mask. */
   public static final int LINK_UP = 1;
   public static final int LINK_RIGHT = 2;
   public static final int LINK_DOWN = 4;
   public static final int LINK_LEFT = 8;

   private int type;
   private int subType;
   private AdcInstruction instruction;

   public AdcRllElement( AdcInstruction instruction )
   {
      this( INSTRUCTION, 0, instruction );
   }

   public AdcRllElement( int type, int subType, AdcInstruction instruction )
   {
      this.type = type;
      this.subType = subType;
      this.instruction = instruction;
   }

   /**
    * An element of the same kind and wires holding the same instruction.
    */
   public AdcRllElement( AdcRllElement e )
   {
      this( e.type, e.subType, e.instruction );
   }

   public boolean isInstructionElement()
   {
      return type == INSTRUCTION;
   }

   public boolean isControlElement()
   {
      return type == CONTROL;
   }

   public int getSubType()
   {
      return subType;
   }

   /**
    * An instruction element without an instruction, or a control element without wires.
    */
   public boolean isEmpty()
   {
      return isControlElement() ? subType == 0 : instruction == null;
   }

   /**
    * The link mask of a control subtype (see CONNECTOR).
    */
   public static int linkMask( int subType )
   {
      switch( subType )
      {
         case CONNECTOR:
            return LINK_LEFT | LINK_RIGHT;
         case VERTICAL:
            return LINK_UP | LINK_DOWN;
         case BRANCH_UP:
            return LINK_UP;
         case BRANCH_DOWN:
            return LINK_DOWN;
         default:
            return ((subType >= MASKED) ? subType - MASKED : subType) & 15;
      }
   }

   /**
    * The control subtype of a link mask, the inverse of linkMask.
    */
   public static int subTypeOf( int mask )
   {
      mask &= 15;
      for( int special : new int[] { CONNECTOR, VERTICAL, BRANCH_UP, BRANCH_DOWN } )
         if( linkMask( special ) == mask )
            return special;
      return (mask == CONNECTOR || mask == VERTICAL) ? MASKED + mask : mask;
   }

   /**
    * The cell's links: those of its subtype for a control element; an instruction links left and
    * right, and a terminal one only left.
    */
   public int getLinks()
   {
      if( isControlElement() )
         return linkMask( subType );
      if( instruction == null )
         return 0;
      return instruction.isTerminal() ? LINK_LEFT : (LINK_LEFT | LINK_RIGHT);
   }

   /**
    * Whether the cell holds an instruction that ends its rung.
    */
   public boolean isTerminalInstruction()
   {
      return isInstructionElement() && instruction != null && instruction.isTerminal();
   }

   public AdcInstruction getInstruction()
   {
      return instruction;
   }

   /**
    * A copy of the same class holding a clone of the instruction.
    */
   @Override
   public AdcRllElement clone()
   {
      try
      {
         AdcRllElement copy = (AdcRllElement)super.clone();
         copy.instruction = (instruction == null) ? null : (AdcInstruction)instruction.clone();
         return copy;
      }
      catch( CloneNotSupportedException e )
      {
         throw new InternalError( e );
      }
   }
}
