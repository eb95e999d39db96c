/*
 * The predefined (system) structures that the standard function blocks work on: counters, timers
 * and set/reset latches. Each one lists its members in a fixed order, inputs first and outputs
 * after, so that a member is found by its position.
 */
package com.renlalio.common.model.structures;

import java.util.List;
import java.util.stream.Stream;

public class PDSDefinitions
{
   public static enum PDS
   {
      CTU( "CU", "R", "PV", "Q", "CV" ),
      CTD( "CD", "LD", "PV", "Q", "CV" ),
      CTUD( "CU", "CD", "R", "LD", "PV", "QU", "QD", "CV" ),
      TON( "IN", "PT", "Q", "ET" ),
      TOF( "IN", "PT", "Q", "ET" ),
      TP( "IN", "PT", "Q", "ET" ),
      SR( "S1", "R", "Q1" ),
      RS( "S", "R1", "Q1" );

      private final List<String> memberNames;

      private PDS( String... memberNames )
      {
         this.memberNames = List.of( memberNames );
      }

      /**
       * The name of the member at the given position.
       */
      public String getMemberName( int index )
      {
         return memberNames.get( index );
      }

      /**
       * The structure that tags of this block are declared with: the preset, count and time
       * members (PV, CV, PT, ET) are S32 values, every other member a bit.
       */
      public UDS getStructure()
      {
         UDS uds = new UDS();
         uds.setName( name() );
         for ( int i = 0; i < memberNames.size(); i++ )
         {
            UDS.Member member = new UDS.Member();
            member.setName( memberNames.get( i ) );
            member.setDataType( List.of( "PV", "CV", "PT", "ET" ).contains( memberNames.get( i ) ) ? 43 : 14 );
            uds.addChildAt( member, i );
         }
         return uds;
      }
   }

   /**
    * The predefined structure of that name in any case, or null.
    */
   public static Structure findStructure( String name )
   {
      return Stream.of( PDS.values() ).filter( p -> p.name().equalsIgnoreCase( name ) )
            .map( PDS::getStructure ).findFirst().orElse( null );
   }
}
