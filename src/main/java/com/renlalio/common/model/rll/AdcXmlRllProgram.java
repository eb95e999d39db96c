/*
 * The XML form of a ladder program: the format type it was written in, the program name, and its
 * rungs, each with its disabled flag and its cells by column (an instruction, or the wiring of a
 * control cell). RllProgramConverter turns programs
 * into this form and back.
 */
package com.renlalio.common.model.rll;

import com.renlalio.common.model.instruction.AdcInstruction;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

public class AdcXmlRllProgram
{
   private int pgmType;
   private String pgmName;
   private List<XmlRung> rungs = new ArrayList<>();

   @XmlElement
   public int getPgmType()
   {
      return pgmType;
   }

   public void setPgmType( int pgmType )
   {
      this.pgmType = pgmType;
   }

   @XmlElement
   public String getPgmName()
   {
      return pgmName;
   }

   public void setPgmName( String pgmName )
   {
      this.pgmName = pgmName;
   }

   @XmlElement( name = "rung" )
   public List<XmlRung> getRungs()
   {
      return rungs;
   }

   public void setRungs( List<XmlRung> rungs )
   {
      this.rungs = rungs;
   }

   /**
    * One rung; only cells that hold an element are listed, each with its column.
    */
   public static class XmlRung
   {
      private boolean disabled;
      private List<XmlCell> cells = new ArrayList<>();

      @XmlElement
      public boolean getDisabled()
      {
         return disabled;
      }

      public void setDisabled( boolean disabled )
      {
         this.disabled = disabled;
      }

      @XmlElement( name = "cell" )
      public List<XmlCell> getCells()
      {
         return cells;
      }

      public void setCells( List<XmlCell> cells )
      {
         this.cells = cells;
      }
   }

   public static class XmlCell
   {
      private int column;
      private int control;
      private AdcInstruction instruction;

      @XmlElement
      public int getColumn()
      {
         return column;
      }

      public void setColumn( int column )
      {
         this.column = column;
      }

      /**
       * The subtype of a control cell, the wiring between instructions; 0 for an instruction cell.
       */
      @XmlElement
      public int getControl()
      {
         return control;
      }

      public void setControl( int control )
      {
         this.control = control;
      }

      @XmlElement
      public AdcInstruction getInstruction()
      {
         return instruction;
      }

      public void setInstruction( AdcInstruction instruction )
      {
         this.instruction = instruction;
      }
   }
}
