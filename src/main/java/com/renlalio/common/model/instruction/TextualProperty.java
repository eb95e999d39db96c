/*
 * One property of an instruction as text: a label, its text and the two flags the caller asked
 * the properties for, which travel with each property.
 */
package com.renlalio.common.model.instruction;

public class TextualProperty
{
   private final String label;
   private final String text;
   private final boolean flag1;
   private final boolean flag2;

   public TextualProperty( String label, String text, boolean flag1, boolean flag2 )
   {
      this.label = label;
      this.text = text;
      this.flag1 = flag1;
      this.flag2 = flag2;
   }

   public String getLabel()
   {
      return label;
   }

   public String getText()
   {
      return text;
   }
}
