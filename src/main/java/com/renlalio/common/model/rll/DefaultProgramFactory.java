/*
 * The ladder program of tasks and UDI definitions, and the factory of the program a new one starts
 * with: DefaultProgram gives a program of one empty rung. It lists the program's instructions in
 * rung order, left to right.
 */
package com.renlalio.common.model.rll;

import com.renlalio.common.model.instruction.AdcInst_PID;
import com.renlalio.common.model.instruction.AdcInstruction;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import unnamed.DataModel;
import unnamed.ProgramException;

public class DefaultProgramFactory extends AdcRllProgram
{
   private static final long serialVersionUID = 1L;

   /**
    * The most rungs (rows) a ladder program may hold.
    */
   public static final int MAX_RUNGS = 9999;

   /**
    * The compiler's rung models of the last compile of this program.
    */
   private transient List<DataModel> dataModel;

   public DefaultProgramFactory()
   {
      super();
   }

   public DefaultProgramFactory( List<AdcRllRung> rungs )
   {
      super( rungs );
   }

   /**
    * The program a new task or UDI definition starts with: one empty rung.
    */
   public static DefaultProgramFactory DefaultProgram() throws ProgramException
   {
      DefaultProgramFactory program = new DefaultProgramFactory();
      program.insertRung( 0, new AdcRllRung() );
      return program;
   }

   /**
    * Every instruction of the program, rung by rung and left to right.
    */
   public List<AdcInstruction> getInstructions()
   {
      return getRungs().stream()
            .flatMap( r -> r.getElements().stream() )
            .filter( Objects::nonNull )
            .map( e -> e.getInstruction() )
            .filter( Objects::nonNull )
            .collect( Collectors.toList() );
   }

   /**
    * The instructions that are instances of the given class, in program order.
    */
   public <T> List<T> getInstructions( Class<T> type )
   {
      return getInstructions().stream()
            .filter( type::isInstance )
            .map( type::cast )
            .collect( Collectors.toList() );
   }

   /**
    * The number of rungs that hold at least one instruction.
    */
   public int getProgrammedRungs()
   {
      return (int)getRungs().stream()
            .filter( r -> r.getElements().stream().anyMatch( e -> e != null && e.getInstruction() != null ) )
            .count();
   }

   public void setDataModel( List<DataModel> dataModel )
   {
      this.dataModel = dataModel;
   }

   public List<DataModel> getDataModel()
   {
      return dataModel;
   }

   public List<AdcInst_PID> getPidInstructions()
   {
      return getInstructions( AdcInst_PID.class );
   }

   @Override
   public DefaultProgramFactory clone()
   {
      return (DefaultProgramFactory)super.clone();
   }
}
