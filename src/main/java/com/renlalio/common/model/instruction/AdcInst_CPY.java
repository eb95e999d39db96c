/*
 * The CPY instruction, which copies the values of a table of source operands into the matching
 * destination operands. Its copy type selects how the values are copied (0 or 1). A table cell is
 * empty when it holds no tag. While a copy is expanded, the cells that address array elements
 * through index tags are noted, and cleanIndexTags forgets them once the expansion is done.
 */
package com.renlalio.common.model.instruction;

import com.renlalio.common.model.tag.AdcIndexedTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AdcInst_CPY extends AdcInstruction
{
   private static final long serialVersionUID = 1L;

   private Vector<AdcDataOperand> sourceItems = new Vector<>();
   private Vector<AdcDataOperand> destItems = new Vector<>();
   private int copyType;
   private String comment;
   private transient List<AdcDataOperand> indexedCells = new ArrayList<>();

   @Override
   public String getInstructionName()
   {
      return "CPY";
   }

   /**
    * The source and destination cells that hold a tag, sources first.
    */
   @Override
   public List<AdcDataOperand> getDataOperands()
   {
      return Stream.concat( sourceItems.stream(), destItems.stream() )
            .filter( op -> op != null && op.containsTag() )
            .collect( Collectors.toList() );
   }

   /**
    * The live list of source cells, one per table row.
    */
   public Vector<AdcDataOperand> getSourceItems()
   {
      return sourceItems;
   }

   /**
    * The live list of destination cells, one per table row.
    */
   public Vector<AdcDataOperand> getDestItems()
   {
      return destItems;
   }

   public int getCopyType()
   {
      return copyType;
   }

   public void setCopyType( int copyType )
   {
      this.copyType = copyType;
   }

   public String getComment()
   {
      return comment;
   }

   public void setComment( String comment )
   {
      this.comment = comment;
   }

   /**
    * The table as its editor shows it: the source cells, then the destination cells.
    */
   public List<Vector<AdcDataOperand>> getCopyTable()
   {
      return List.of( sourceItems, destItems );
   }

   /**
    * Takes the source cells from the first column and the destination cells from the second, one
    * per row.
    */
   public void setCopyTable( List<? extends List<AdcDataOperand>> columns )
   {
      sourceItems = new Vector<>( columns.get( 0 ) );
      destItems = new Vector<>( columns.get( 1 ) );
   }

   /**
    * The operand of a table cell, or null for an empty cell. With noteIndexes true, a cell that
    * addresses an array element through index tags is noted until cleanIndexTags.
    */
   public AdcDataOperand resolveOperand( AdcDataOperand cell, boolean noteIndexes )
   {
      if( cell == null || !cell.containsTag() )
         return null;
      if( noteIndexes && cell.getTag() instanceof AdcIndexedTag indexed && !indexed.hasConstIndex() )
      {
         if( indexedCells == null )
            indexedCells = new ArrayList<>();
         indexedCells.add( cell );
      }
      return cell;
   }

   public void cleanIndexTags()
   {
      if( indexedCells != null )
         indexedCells.clear();
   }

   @Override
   public Object copy( Object obj )
   {
      AdcInst_CPY target = (AdcInst_CPY)obj;
      target.sourceItems = sourceItems.stream().map( op -> (op == null) ? null : (AdcDataOperand)op.clone() )
            .collect( Collectors.toCollection( Vector::new ) );
      target.destItems = destItems.stream().map( op -> (op == null) ? null : (AdcDataOperand)op.clone() )
            .collect( Collectors.toCollection( Vector::new ) );
      target.copyType = copyType;
      target.comment = comment;
      target.indexedCells = new ArrayList<>();
      return super.copy( obj );
   }
}
