/*
 * Converts ladder programs to their XML form (AdcXmlRllProgram) and back. The converter is made
 * for one format type, which toXml writes into the XML; fromXml rebuilds a program from the rungs
 * and cells, leaving the columns without a cell empty.
 */
package unnamed;

import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllRung;
import com.renlalio.common.model.rll.AdcXmlRllProgram;
import com.renlalio.common.model.rll.DefaultProgramFactory;

import java.util.ArrayList;
import java.util.List;

public class RllProgramConverter
{
   private final int pgmType;

   public RllProgramConverter( int pgmType )
   {
      this.pgmType = pgmType;
   }

   public DefaultProgramFactory fromXml( AdcXmlRllProgram xml )
   {
      List<AdcRllRung> rungs = new ArrayList<>();
      for( AdcXmlRllProgram.XmlRung xmlRung : xml.getRungs() )
      {
         List<AdcRllElement> elements = new ArrayList<>();
         for( AdcXmlRllProgram.XmlCell cell : xmlRung.getCells() )
         {
            while( elements.size() <= cell.getColumn() )
               elements.add( null );
            elements.set( cell.getColumn(), new AdcRllElement( cell.getInstruction() ) );
         }
         rungs.add( new AdcRllRung( elements, xmlRung.getDisabled() ) );
      }
      return new DefaultProgramFactory( rungs );
   }

   /**
    * Writes the rungs from firstRung to lastRung, both included; a null bound means the first or
    * the last rung of the program.
    */
   public AdcXmlRllProgram toXml( DefaultProgramFactory program, String pgmName, Integer firstRung, Integer lastRung )
   {
      AdcXmlRllProgram xml = new AdcXmlRllProgram();
      xml.setPgmType( pgmType );
      xml.setPgmName( pgmName );
      int first = (firstRung == null) ? 0 : firstRung;
      int last = (lastRung == null) ? program.sizeOfRungs() - 1 : lastRung;
      for( int i = first; i <= last; ++i )
      {
         AdcRllRung rung = program.getRung( i );
         AdcXmlRllProgram.XmlRung xmlRung = new AdcXmlRllProgram.XmlRung();
         xmlRung.setDisabled( rung.getDisabled() );
         List<AdcRllElement> elements = rung.getElements();
         for( int col = 0; col < elements.size(); ++col )
         {
            if( elements.get( col ) != null )
            {
               AdcXmlRllProgram.XmlCell cell = new AdcXmlRllProgram.XmlCell();
               cell.setColumn( col );
               cell.setInstruction( elements.get( col ).getInstruction() );
               xmlRung.getCells().add( cell );
            }
         }
         xml.getRungs().add( xmlRung );
      }
      return xml;
   }
}
