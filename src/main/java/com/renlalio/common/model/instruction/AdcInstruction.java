/*
 * Base of every ladder instruction. It keeps what all instructions share: whether the instruction
 * sits in a UDI definition, whether its task marks it in use, and the symbol names the compiler
 * records per parameter offset (offset -1 is the instruction itself). Subclasses give the name and
 * the data operands; the structures, labeled attributes and textual properties are derived from
 * those. clone copies through Object.clone and then copy, which subclasses extend to copy their
 * own state into a given target.
 */
package com.renlalio.common.model.instruction;

import com.renlalio.common.model.AnalogyOptions;
import com.renlalio.common.model.Routine;
import com.renlalio.common.model.SymbolNameContainer;
import com.renlalio.common.model.structures.Structure;
import com.renlalio.common.model.structures.UDSDefinitions;
import com.renlalio.common.model.tag.AdcTag;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import unnamed.TagNameDictionary;

public abstract class AdcInstruction implements SymbolNameContainer, Routine, Cloneable, Serializable
{
   private static final long serialVersionUID = 1L;

   /**
    * Marks an instruction that reacts to a change of its input rather than to its level.
    */
   public interface DeltaInput
   {
   }

   private boolean isInUdiDef;
   private boolean inUse;
   private TreeMap<Integer, TreeSet<String>> symbolNames;

   protected AdcInstruction()
   {
      init();
   }

   /**
    * Starts the per-instance state: no symbol names are recorded yet.
    */
   protected void init()
   {
      symbolNames = new TreeMap<>();
   }

   public abstract String getInstructionName();

   public abstract List<AdcDataOperand> getDataOperands();

   /**
    * None unless an instruction names its own help topic; the help then goes by its class name.
    */
   public String getCustomHelpTopic()
   {
      return null;
   }

   public String getDisplayName()
   {
      return getInstructionName();
   }

   /**
    * The operands whose values are shown while monitoring; by default the data operands.
    */
   public AdcDataOperand[] getStatusOperands()
   {
      return getDataOperands().toArray( AdcDataOperand[]::new );
   }

   /**
    * The number of ladder rows the instruction covers; the rows below its own hold AdcInst_NULL
    * placeholders.
    */
   public int getNumRungs()
   {
      return 1;
   }

   /**
    * The operand holding the name of the structure the instruction works on, or null when it has
    * none (see AdcFunctionBlock).
    */
   public AdcDataOperand getStructureName()
   {
      return null;
   }

   /**
    * Whether the instruction ends its rung, as an output does: nothing may follow it on the right.
    */
   public boolean isTerminal()
   {
      return false;
   }

   public boolean preProcessable()
   {
      return false;
   }

   public boolean isInUdiDef()
   {
      return isInUdiDef;
   }

   public void setIsInUdiDef( boolean isInUdiDef )
   {
      this.isInUdiDef = isInUdiDef;
   }

   public void inUse( boolean inUse )
   {
      this.inUse = inUse;
   }

   /**
    * Maps each structure used by a structure tag among the operands to those tags. The structure
    * is looked up by the tag's structure type name in the dictionary's UDS definitions; tags whose
    * structure is unknown, or all of them when the dictionary has no definitions, are left out.
    */
   public Map<Structure, Set<AdcTag>> getStructures( TagNameDictionary dict )
   {
      Map<Structure, Set<AdcTag>> structures = new HashMap<>();
      UDSDefinitions defs = dict.getUDSDefinitions();
      if( defs == null )
         return structures;
      getDataOperands().stream()
            .filter( op -> op != null && op.getTag() instanceof AdcTag )
            .map( op -> (AdcTag)op.getTag() )
            .filter( tag -> tag.isStructure() )
            .forEach( tag -> {
               Structure s = defs.getStructure( tag.getStructureTypeName() );
               if( s != null )
                  structures.computeIfAbsent( s, k -> new HashSet<>() ).add( tag );
            } );
      return structures;
   }

   /**
    * The instruction name followed by one attribute per data operand, labeled by position.
    */
   public LabeledAttributes getLabeledAttributes( AnalogyOptions options )
   {
      LabeledAttributes attr = new LabeledAttributes();
      attr.add( "Instruction", getInstructionName() );
      List<AdcDataOperand> operands = getDataOperands();
      for( int i = 0; i < operands.size(); ++i )
      {
         AdcDataOperand op = operands.get( i );
         attr.add( "Operand " + (i + 1), (op == null) ? "" : op.getTagNameData() );
      }
      return attr;
   }

   /**
    * Whether the other instruction is of the same kind, so their labeled attributes can be set
    * side by side in a comparison.
    */
   public boolean isComparable( AdcInstruction other )
   {
      return other != null && other.getClass() == getClass();
   }

   /**
    * The instruction name followed by the text of each data operand.
    */
   public List<TextualProperty> getTextualProperties( boolean f1, boolean f2 )
   {
      return Stream.concat(
            Stream.of( new TextualProperty( "Instruction", getInstructionName(), f1, f2 ) ),
            getDataOperands().stream()
                  .map( op -> new TextualProperty( "Operand", (op == null) ? "" : op.getTagNameData(), f1, f2 ) ) )
            .collect( Collectors.toList() );
   }

   /**
    * The names recorded at the offset, in name order, as a read-only set.
    */
   @Override
   public Set<String> getSymbolNames( int offset )
   {
      Set<String> names = symbolNames.get( offset );
      return (names == null) ? Set.of() : Collections.unmodifiableSet( names );
   }

   @Override
   public void addSymbolName( int offset, String symbolName )
   {
      symbolNames.computeIfAbsent( offset, k -> new TreeSet<>() ).add( symbolName );
   }

   @Override
   public List<Integer> getSymbolOffsets( String symbolName )
   {
      return symbolNames.entrySet().stream()
            .filter( e -> e.getValue().contains( symbolName ) )
            .map( Map.Entry::getKey )
            .collect( Collectors.toList() );
   }

   @Override
   public void removeSymbolNames( Collection<String> names )
   {
      symbolNames.values().forEach( s -> s.removeAll( names ) );
      symbolNames.values().removeIf( Set::isEmpty );
   }

   /**
    * Copies this instruction's state into obj, which must be an AdcInstruction, and returns it.
    */
   public Object copy( Object obj )
   {
      AdcInstruction target = (AdcInstruction)obj;
      target.isInUdiDef = isInUdiDef;
      target.inUse = inUse;
      target.symbolNames = new TreeMap<>();
      symbolNames.forEach( ( k, v ) -> target.symbolNames.put( k, new TreeSet<>( v ) ) );
      return target;
   }

   @Override
   public Object clone()
   {
      try
      {
         return copy( super.clone() );
      }
      catch( CloneNotSupportedException e )
      {
         throw new InternalError( e );
      }
   }

   @Override
   public String toString()
   {
      return getInstructionName() + " " + getDataOperands().stream()
            .map( op -> (op == null) ? "" : op.getTagNameData() )
            .collect( Collectors.joining( ", ", "[", "]" ) );
   }
}
