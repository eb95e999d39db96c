/*
 * One rung of a ladder program: its cells from left to right (an empty cell is null), whether the
 * rung is disabled and whether a breakpoint is set on it.
 */
package com.renlalio.common.model.rll;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AdcRllRung implements ProgramRow, Cloneable, Serializable
{
   private static final long serialVersionUID = 1L;

   private List<AdcRllElement> elements;
   private boolean disabled;
   private boolean debugged;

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
    * The live list of cells; empty cells are null.
    */
   public List<AdcRllElement> getElements()
   {
      return elements;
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
    * A copy with copies of the cells; the breakpoint is not carried over.
    */
   @Override
   public AdcRllRung clone()
   {
      List<AdcRllElement> copies = new ArrayList<>();
      elements.forEach( e -> copies.add( (e == null) ? null : e.clone() ) );
      return new AdcRllRung( copies, disabled );
   }
}
