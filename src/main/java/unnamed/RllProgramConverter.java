/*
 * Converts ladder programs to their XML form (AdcXmlRllProgram) and back. The converter is made
 * for one format type, which toXml writes into the XML; fromXml rebuilds a program from the rungs
 * and cells, leaving the columns without a cell empty. Control cells keep their subtype; the
 * placeholders of multi-row instructions get their positions again from the rows above them.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcInst_NULL;
import com.renlalio.common.model.instruction.AdcInstruction;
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
            AdcInstruction inst = cell.getInstruction();
            // A placeholder lies one row further below its instruction than the one above it.
            if( inst instanceof AdcInst_NULL )
            {
               AdcRllRung above = rungs.isEmpty() ? null : rungs.get( rungs.size() - 1 );
               AdcInstruction up = (above == null) ? null : above.getInstruction( cell.getColumn() );
               inst = new AdcInst_NULL( (up instanceof AdcInst_NULL) ? ((AdcInst_NULL)up).getPosition() + 1 : 1 );
            }
            elements.set( cell.getColumn(), (cell.getControl() != 0)
                  ? new AdcRllElement( AdcRllElement.CONTROL, cell.getControl(), null )
                  : new AdcRllElement( inst ) );
         }
         rungs.add( new AdcRllRung( elements, xmlRung.getDisabled() ) );
      }
      return new DefaultProgramFactory( rungs );
   }

   /**
    * Writes the rungs from firstRung to lastRung, both included; a null bound means the first or
    * the last rung of the program. No program, as a structured-text UDI has, writes nothing.
    */
   public AdcXmlRllProgram toXml( DefaultProgramFactory program, String pgmName, Integer firstRung, Integer lastRung )
   {
      if( program == null )
         return null;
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
               if( elements.get( col ).isControlElement() )
                  cell.setControl( elements.get( col ).getSubType() );
               cell.setInstruction( elements.get( col ).getInstruction() );
               xmlRung.getCells().add( cell );
            }
         }
         xml.getRungs().add( xmlRung );
      }
      return xml;
   }
}
