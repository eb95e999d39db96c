/*
 * Lets JAXB write a colour, which it cannot create again itself, as its RGB value.
 */
package com.renlalio.core.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.awt.Color;

public class ColorXmlAdapter extends XmlAdapter<Integer, Color>
{
   @Override
   public Color unmarshal( Integer rgb )
   {
      return rgb == null ? null : new Color( rgb, true );
   }

   @Override
   public Integer marshal( Color color )
   {
      return color == null ? null : color.getRGB();
   }
}
