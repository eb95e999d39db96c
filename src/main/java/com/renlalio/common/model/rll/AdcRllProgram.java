/*
 * A ladder program: its rungs in order. A rung's index is its row in editors and the debugger;
 * breakpoints are set per rung.
 */
package com.renlalio.common.model.rll;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.ProgramException;

public class AdcRllProgram implements Cloneable, Serializable
{
   private static final long serialVersionUID = 1L;

   private List<AdcRllRung> rungs;

   /**
    * An empty program.
    */
   public AdcRllProgram()
   {
      this( new ArrayList<>() );
   }

   public AdcRllProgram( List<AdcRllRung> rungs )
   {
      this.rungs = new ArrayList<>( rungs );
      renumberRungs();
   }

   public List<AdcRllRung> getRungs()
   {
      return rungs;
   }

   /**
    * The rung at index, or null when the index is outside the program.
    */
   public AdcRllRung getRung( int index )
   {
      return (index >= 0 && index < rungs.size()) ? rungs.get( index ) : null;
   }

   public int sizeOfRungs()
   {
      return rungs.size();
   }

   /**
    * The index of the given rung object, or -1 when it is not in this program.
    */
   public int indexOfRung( EditableRung rung )
   {
      for( int i = 0; i < rungs.size(); ++i )
         if( rungs.get( i ) == rung )
            return i;
      return -1;
   }

   /**
    * Inserts a rung at index, from 0 to the number of rungs.
    */
   public void insertRung( int index, AdcRllRung rung ) throws ProgramException
   {
      if( index < 0 || index > rungs.size() )
         throw new ProgramException( "Rung " + index + " is outside the program of " + rungs.size() + " rungs" );
      rungs.add( index, rung );
      renumberRungs();
   }

   /**
    * Appends a rung at the end of the program, keeping the numbering the rung has.
    */
   public void addRung( AdcRllRung rung )
   {
      rungs.add( rung );
   }

   /**
    * The greatest column holding an element in any rung, or -1 when every rung is empty.
    */
   public int getMaxRungEndPosition()
   {
      return rungs.stream().mapToInt( AdcRllRung::getLastProgrammedElementPosition ).max().orElse( -1 );
   }

   /**
    * Numbers the rows into rungs: a row that goes on the row above (see AdcRllRung.isContinuation)
    * is the next sub-rung of that row's rung, any other row starts the next rung. A last row that
    * holds no element is the end rung.
    */
   public void renumberRungs()
   {
      int rung = -1, sub = 0;
      for( int i = 0; i < rungs.size(); ++i )
      {
         AdcRllRung r = rungs.get( i );
         if( rung >= 0 && r.isContinuation() )
            ++sub;
         else
         {
            ++rung;
            sub = 0;
         }
         boolean end = (i == rungs.size() - 1) && r.getLastProgrammedElementPosition() < 0;
         r.setNumbering( rung, sub, end );
      }
   }

   /**
    * Removes the rung at index and returns it, or null when the index is outside the program.
    */
   public AdcRllRung removeRung( int index )
   {
      if( index < 0 || index >= rungs.size() )
         return null;
      AdcRllRung removed = rungs.remove( index );
      renumberRungs();
      return removed;
   }

   /**
    * The element at a rung's column, or null when the cell is empty or outside the program.
    */
   public AdcRllElement getElement( int rung, int col )
   {
      AdcRllRung r = getRung( rung );
      return (r == null) ? null : r.getElement( col );
   }

   /**
    * The instruction at a rung's column, or null when the cell holds none.
    */
   public com.renlalio.common.model.instruction.AdcInstruction getInstruction( int rung, int col )
   {
      AdcRllRung r = getRung( rung );
      return (r == null) ? null : r.getInstruction( col );
   }

   /**
    * Puts an element in a rung's cell (null empties it) and numbers the rungs again, since the
    * cell's wires may join or part rows. A rung outside the program is ignored.
    */
   public void setElement( int rung, int col, AdcRllElement element )
   {
      AdcRllRung r = getRung( rung );
      if( r != null )
      {
         r.setElement( col, element );
         renumberRungs();
      }
   }

   /**
    * The number of rows that a monitor looks at: those before the end rung.
    */
   public int getNumMonitoredRungs()
   {
      int n = rungs.size();
      return (n > 0 && rungs.get( n - 1 ).isEndRung()) ? n - 1 : n;
   }

   public int getBreakpointCount()
   {
      return (int)rungs.stream().filter( r -> r.isBreakpoint() ).count();
   }

   /**
    * Sets or clears the breakpoint of the rung at index; an index outside the program is ignored.
    */
   public void setDebugged( int index, boolean debugged )
   {
      AdcRllRung rung = getRung( index );
      if( rung != null )
         rung.setDebugged( debugged );
   }

   /**
    * The rungs' numbering is not serialized, so a program read back numbers its rungs again.
    */
   private void readObject( java.io.ObjectInputStream in ) throws java.io.IOException, ClassNotFoundException
   {
      in.defaultReadObject();
      renumberRungs();
   }

   /**
    * A copy of the same class holding copies of the rungs.
    */
   @Override
   public AdcRllProgram clone()
   {
      try
      {
         AdcRllProgram copy = (AdcRllProgram)super.clone();
         copy.rungs = new ArrayList<>();
         rungs.forEach( r -> copy.rungs.add( r.clone() ) );
         copy.renumberRungs();
         return copy;
      }
      catch( CloneNotSupportedException e )
      {
         throw new InternalError( e );
      }
   }
}
