/*
 * The user-defined structures of a project, by name in the order they were added.
 */
package com.renlalio.common.model.structures;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UDSDefinitions
{
   private final Map<String, UDS> definitions = new LinkedHashMap<>();

   /**
    * The structures by name; the map is live.
    */
   public Map<String, UDS> getDefinitions()
   {
      return definitions;
   }

   /**
    * A list of the structures as they are now; later additions do not show in it.
    */
   public List<UDS> getDefinitionList()
   {
      return new ArrayList<>( definitions.values() );
   }

   /**
    * Adds the structure under its name, replacing one of the same name.
    */
   public void addDefinition( UDS uds )
   {
      definitions.put( uds.getName(), uds );
   }

   /**
    * The structure of the given name, or null.
    */
   public Structure getStructure( String name )
   {
      return definitions.get( name );
   }
}
