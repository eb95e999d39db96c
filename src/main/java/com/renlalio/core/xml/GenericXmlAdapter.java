/*
 * Lets JAXB write values it cannot bind directly. marshal turns a map into a MapWrapper (its class
 * name and key/value entries), a collection into a CollectionWrapper (its class name and items,
 * where each run of null items becomes one NullWrapper with the run's length) and null into a
 * NullWrapper; keys, values and items are converted the same way, and any other value is written
 * as it is. unmarshal turns the wrappers back into a map or collection of the recorded class. A map
 * or collection whose class cannot be created again is recorded as a LinkedHashMap, an ArrayList
 * or, for a set, a LinkedHashSet.
 */
package com.renlalio.core.xml;

import com.renlalio.common.model.XmlDataModel;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GenericXmlAdapter extends XmlAdapter<Object, Object>
{
   @Override
   public Object unmarshal( Object obj )
   {
      return fromXml( obj );
   }

   @Override
   public Object marshal( Object obj )
   {
      return toXml( obj );
   }

   // the nested values go through these, not through a subclass's override of the public methods
   private static Object fromXml( Object obj )
   {
      if( obj instanceof XmlDataModel.NullWrapper )
         return null;
      if( obj instanceof XmlDataModel.MapWrapper wrapper )
      {
         Map<Object, Object> map = wrapper.getNewMap();
         wrapper.getEntries().forEach( e -> map.put( fromXml( e.getKey() ), fromXml( e.getValue() ) ) );
         return map;
      }
      if( obj instanceof XmlDataModel.CollectionWrapper wrapper )
      {
         Collection<Object> collection = wrapper.getNewCollection();
         if( wrapper.getItem() != null )
         {
            for( Object item : wrapper.getItem() )
            {
               if( item instanceof XmlDataModel.NullWrapper nulls )
               {
                  for( int i = 0; i < nulls.getCount(); ++i )
                     collection.add( null );
               }
               else
                  collection.add( fromXml( item ) );
            }
         }
         return collection;
      }
      return obj;
   }

   private static Object toXml( Object obj )
   {
      if( obj == null )
         return new XmlDataModel.NullWrapper();
      if( obj instanceof Map<?, ?> map )
      {
         XmlDataModel.MapWrapper wrapper = new XmlDataModel.MapWrapper();
         wrapper.setType( creatable( map.getClass() ) ? map.getClass().getName() : LinkedHashMap.class.getName() );
         map.forEach( ( k, v ) -> wrapper.addEntry( toXml( k ), toXml( v ) ) );
         return wrapper;
      }
      if( obj instanceof Collection<?> collection )
      {
         XmlDataModel.CollectionWrapper wrapper = new XmlDataModel.CollectionWrapper();
         wrapper.setType( creatable( collection.getClass() ) ? collection.getClass().getName()
               : (collection instanceof Set ? LinkedHashSet.class : ArrayList.class).getName() );
         int nulls = 0;
         for( Object item : collection )
         {
            if( item == null )
            {
               ++nulls;
               continue;
            }
            if( nulls > 0 )
               wrapper.add( new XmlDataModel.NullWrapper( nulls ) );
            nulls = 0;
            wrapper.add( toXml( item ) );
         }
         if( nulls > 0 )
            wrapper.add( new XmlDataModel.NullWrapper( nulls ) );
         return wrapper;
      }
      return obj;
   }

   /**
    * True when the class is public and has a public constructor without arguments.
    */
   private static boolean creatable( Class<?> type )
   {
      try
      {
         return Modifier.isPublic( type.getModifiers() ) && Modifier.isPublic( type.getConstructor().getModifiers() );
      }
      catch( NoSuchMethodException e )
      {
         return false;
      }
   }

   /**
    * Writes a number with its class, such as "Integer:5" or "Float:1.5", so it comes back as the
    * same class; a value that is no number is written as "String:" and its text.
    */
   public static class NumberAdapter extends XmlAdapter<String, Object>
   {
      @Override
      public String marshal( Object obj )
      {
         if( obj == null )
            return null;
         return ( obj instanceof Number ? obj.getClass().getSimpleName() : "String" ) + ":" + obj;
      }

      @Override
      public Object unmarshal( String text )
      {
         if( text == null )
            return null;
         int colon = text.indexOf( ':' );
         String value = text.substring( colon + 1 );
         switch( text.substring( 0, Math.max( colon, 0 ) ) )
         {
            case "Integer": return Integer.valueOf( value );
            case "Long": return Long.valueOf( value );
            case "Short": return Short.valueOf( value );
            case "Byte": return Byte.valueOf( value );
            case "Float": return Float.valueOf( value );
            case "Double": return Double.valueOf( value );
            case "BigDecimal": return new BigDecimal( value );
            case "BigInteger": return new BigInteger( value );
            default: return value;
         }
      }
   }
}
