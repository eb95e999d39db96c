/*
 * The user-defined structures of a project, by name in the order they were added.
 */
package com.renlalio.common.model.structures;

import com.renlalio.common.model.system.AdcSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.TagDictionary;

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
    * The structure definitions of the dictionary in use: the installed one, else the current
    * project's; a new empty set when there is neither.
    */
   public static UDSDefinitions getInstance()
   {
      TagDictionary dictionary = AdcSystem.getTagDictionary();
      return dictionary == null ? new UDSDefinitions() : dictionary.getUDSDefinitions();
   }

   /**
    * Replaces every structure by the given ones, in the map's order; the given map may be this
    * set's own, as when XML is read into it.
    */
   public void setDefinitions( Map<String, UDS> newDefinitions )
   {
      Map<String, UDS> copy = new LinkedHashMap<>( newDefinitions );
      definitions.clear();
      definitions.putAll( copy );
   }

   /**
    * The structure of the given name, or null.
    */
   public UDS getDefinitionByName( String name )
   {
      return definitions.get( name );
   }

   /**
    * Binds the members of every structure that name a structure type to the definition of that
    * name held here.
    */
   public void resolveStructReferences()
   {
      definitions.values().forEach( uds -> uds.resolve( definitions::get ) );
   }

   /**
    * Throws IllegalArgumentException for a structure or member name that is not a valid name, or a
    * member name used twice in a structure.
    */
   public void checkNames()
   {
      for( UDS uds : definitions.values() )
      {
         if( !unnamed.DataTypeCheck.isValidTagName( uds.getName(), false, false ) )
            throw new IllegalArgumentException( "User structure name '" + uds.getName() + "' is not valid." );
         java.util.Set<String> names = new java.util.HashSet<>();
         for( UDS.Member m : uds.getMembers() )
         {
            if( !unnamed.DataTypeCheck.isValidTagName( m.getName(), false, false ) || !names.add( m.getName() ) )
               throw new IllegalArgumentException( "Member name '" + m.getName() + "' of user structure '" + uds.getName()
                     + "' is not valid or is used twice." );
         }
      }
   }

   /**
    * The structure of the given name, or null.
    */
   public Structure getStructure( String name )
   {
      return definitions.get( name );
   }
}
