/*
 * The attributes of an instruction as label and value pairs, kept in the order they were added,
 * used to compare instructions of two versions of a task.
 */
package com.renlalio.common.model.instruction;

import java.util.LinkedHashMap;

public class LabeledAttributes extends LinkedHashMap<String, String>
{
   private static final long serialVersionUID = 1L;

   /**
    * Adds an attribute; a label added again keeps its position and takes the new value.
    */
   public void add( String label, String value )
   {
      put( label, value );
   }
}
