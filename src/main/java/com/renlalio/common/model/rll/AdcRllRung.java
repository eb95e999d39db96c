/*
 * One rung of a ladder program: its cells from left to right (an empty cell is null), whether the
 * rung is disabled and whether a breakpoint is set on it.
 */
package com.renlalio.common.model.rll;

import com.renlalio.common.model.instruction.AdcInst_NULL;
import com.renlalio.common.model.instruction.AdcInstruction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AdcRllRung implements ProgramRow, EditableRung, Cloneable, Serializable
{
   private static final long serialVersionUID = 1L;

   private List<AdcRllElement> elements;
   private boolean disabled;
   private boolean debugged;
   private String comment = "";
   /** Where the program's numbering put this row: its rung, its row within that rung, and whether it is the end rung. */
   private transient int rungNumber;
   private transient int subRungNumber;
   private transient boolean endRung;
   /** Set by an edit; cleared when the project is saved (save) or sent to the PLC (transfer, monitor). */
   private transient boolean saveDirty;
   private transient boolean transferDirty;
   private transient boolean monitorDirty;

   /**
    * An empty, enabled rung.
    */
   public AdcRllRung()
   {
      this( new ArrayList<>(), false );
   }

   public AdcRllRung( List<AdcRllElement> elements, boolean disabled )
   {
      this.elements = new ArrayList<>( elements );
      this.disabled = disabled;
   }

   /**
    * A rung with the other rung's comment, disabled flag and numbering, and with its cells only
    * when copyElements is set (the same element objects).
    */
   public AdcRllRung( AdcRllRung rung, boolean copyElements )
   {
      this( copyElements ? rung.elements : new ArrayList<>(), rung.disabled );
      this.comment = rung.comment;
      setNumbering( rung.rungNumber, rung.subRungNumber, rung.endRung );
   }

   /**
    * The rung's comment, empty when it has none.
    */
   public String getComment()
   {
      return comment;
   }

   /**
    * The number of cells, empty ones included.
    */
   public int sizeOfRung()
   {
      return elements.size();
   }

   /**
    * Appends a cell at the right end of the rung.
    */
   public void addElement( AdcRllElement element )
   {
      elements.add( element );
   }

   /**
    * The live list of cells; empty cells are null.
    */
   public List<AdcRllElement> getElements()
   {
      return elements;
   }

   /**
    * The cell at index, or null when the cell is empty or outside the rung.
    */
   public AdcRllElement getElement( int index )
   {
      return (index >= 0 && index < elements.size()) ? elements.get( index ) : null;
   }

   /**
    * The instruction of the cell at index, or null when it holds none.
    */
   public AdcInstruction getInstruction( int index )
   {
      AdcRllElement e = getElement( index );
      return (e == null) ? null : e.getInstruction();
   }

   /**
    * Whether this row goes on the rung above it: a multi-row instruction above covers one of its
    * cells, or a wire comes up into it.
    */
   public boolean isContinuation()
   {
      return elements.stream().anyMatch( e -> e != null
            && ((e.getInstruction() instanceof AdcInst_NULL) || (e.isControlElement() && (e.getLinks() & AdcRllElement.LINK_UP) != 0)) );
   }

   /**
    * The number of the rung this row belongs to, counted from 0 in program order.
    */
   public int getRungNumber()
   {
      return rungNumber;
   }

   /**
    * The row's place within its rung: 0 for the rung's first row, 1 for the next, and so on.
    */
   public int getSubRungNumber()
   {
      return subRungNumber;
   }

   /**
    * The label of the row as shown to the user, counted from 1: "5" for rung 4, "5.2" for its third row.
    */
   public String getRungId()
   {
      return (rungNumber + 1) + ((subRungNumber > 0) ? ("." + subRungNumber) : "");
   }

   public boolean isEndRung()
   {
      return endRung;
   }

   void setNumbering( int rungNumber, int subRungNumber, boolean endRung )
   {
      this.rungNumber = rungNumber;
      this.subRungNumber = subRungNumber;
      this.endRung = endRung;
   }

   /**
    * Puts an element in the cell at index, growing the rung with empty cells as needed (empty
    * cells at its end are dropped), and marks the rung dirty.
    */
   public void setElement( int index, AdcRllElement element )
   {
      while( elements.size() <= index )
         elements.add( null );
      elements.set( index, element );
      while( !elements.isEmpty() && elements.get( elements.size() - 1 ) == null )
         elements.remove( elements.size() - 1 );
      setSaveDirty( true );
      setTransferDirty( true );
      setMonitorDirty( true );
   }

   /**
    * The instructions of the row, left to right.
    */
   @Override
   public List<AdcInstruction> getInstructions()
   {
      List<AdcInstruction> found = new ArrayList<>();
      elements.forEach( e -> {
         if( e != null && e.getInstruction() != null )
            found.add( e.getInstruction() );
      } );
      return found;
   }

   /**
    * The column of the rightmost non-empty cell, or -1 when the row is empty.
    */
   public int getLastProgrammedElementPosition()
   {
      for( int col = elements.size() - 1; col >= 0; --col )
         if( elements.get( col ) != null && !elements.get( col ).isEmpty() )
            return col;
      return -1;
   }

   @Override
   public boolean isSaveDirty()
   {
      return saveDirty;
   }

   @Override
   public void setSaveDirty( boolean dirty )
   {
      saveDirty = dirty;
   }

   @Override
   public boolean isTransferDirty()
   {
      return transferDirty;
   }

   @Override
   public void setTransferDirty( boolean dirty )
   {
      transferDirty = dirty;
   }

   @Override
   public boolean isMonitorDirty()
   {
      return monitorDirty;
   }

   @Override
   public void setMonitorDirty( boolean dirty )
   {
      monitorDirty = dirty;
   }

   public boolean getDisabled()
   {
      return disabled;
   }

   public boolean isDebugged()
   {
      return debugged;
   }

   public void setDebugged( boolean debugged )
   {
      this.debugged = debugged;
   }

   @Override
   public boolean isBreakpoint()
   {
      return debugged;
   }

   /**
    * A rung runs when it is enabled and holds at least one instruction.
    */
   public boolean isExecutable()
   {
      return !disabled && elements.stream().anyMatch( e -> e != null && e.getInstruction() != null );
   }

   @Override
   public Map<Integer, List<?>> getInstructions( List<Class<?>> instructionClasses )
   {
      Map<Integer, List<?>> found = new TreeMap<>();
      for( int col = 0; col < elements.size(); ++col )
      {
         AdcRllElement e = elements.get( col );
         if( e != null && e.getInstruction() != null
               && instructionClasses.stream().anyMatch( c -> c.isInstance( e.getInstruction() ) ) )
            found.put( col, List.of( e.getInstruction() ) );
      }
      return found;
   }

   /**
    * A copy of the same class with copies of the cells; the breakpoint and the dirty flags are not
    * carried over.
    */
   @Override
   public AdcRllRung clone()
   {
      try
      {
         AdcRllRung copy = (AdcRllRung)super.clone();
         copy.elements = new ArrayList<>();
         elements.forEach( e -> copy.elements.add( (e == null) ? null : e.clone() ) );
         copy.debugged = copy.saveDirty = copy.transferDirty = copy.monitorDirty = false;
         return copy;
      }
      catch( CloneNotSupportedException e )
      {
         throw new InternalError( e );
      }
   }
}
