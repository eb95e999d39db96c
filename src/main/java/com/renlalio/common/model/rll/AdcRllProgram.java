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
   public int indexOfRung( AdcRllRung rung )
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
         return copy;
      }
      catch( CloneNotSupportedException e )
      {
         throw new InternalError( e );
      }
   }
}
