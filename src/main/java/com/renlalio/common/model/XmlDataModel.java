/*
 * Holds JAXB-bindable helper types that stand in for values that cannot be bound directly: a tag
 * stub carrying the name, id, data type and preserving flag copied from a KeyTag, a map flattened
 * into its class name plus key/value entries, a collection flattened into its class name plus
 * items, and a null count. On the way back, the stored class name is loaded by reflection to build
 * an empty map or collection of the same concrete type, to be filled from the stored entries or
 * items.
 */
package com.renlalio.common.model;

import com.renlalio.common.model.tag.KeyTag;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class XmlDataModel
{
   /**
    * Used to store tag name/id, datatype, and preserving status
    */
   public static class TagStub extends KeyTag
   {
      private String name;
      private String id;
      private boolean preserving;

      public TagStub()
      {
      }

      /**
       * Copies the four bound values out of any KeyTag, so the stub can be written in place of a
       * full tag.
       */
      public TagStub(KeyTag tag)
      {
         setName(tag.getTagName());
         setType(tag.getDataType());
         setID(tag.getSystemId());
         setPreserving(tag.isPreserving());
      }

      @Override
      @XmlElement
      public String getName()
      {
         return name;
      }

      @XmlElement
      public int getType()
      {
         // The type is kept in KeyTag's data type rather than in a field of this class, so setType
         // and getType both go through it.
         return getDataType();
      }

      @XmlElement
      public String getID()
      {
         return id;
      }

      @Override
      @XmlElement
      public boolean isPreserving()
      {
         return preserving;
      }

      public void setName(String name)
      {
         this.name = name;
      }

      public void setType(int type)
      {
         setDataType(type);
      }

      public void setID(String id)
      {
         this.id = id;
      }

      public void setPreserving(boolean preserving)
      {
         this.preserving = preserving;
      }

      @Override
      public String getTagName()
      {
         return name;
      }

      @Override
      public boolean isValid()
      {
         // A stub always reports itself invalid.
         return false;
      }

      @SuppressWarnings("boxing")
      @Override
      public int compareTo(Object obj)
      {
         // Stubs are ordered by name, and id breaks ties, so two stubs equal in both compare as 0.
         if (obj instanceof TagStub)
         {
            int value;
            TagStub other = (TagStub) obj;
            if ((value = name.compareTo(other.name)) == 0)
            {
               value = id.compareTo(other.id);
            }
            return value;
         }
         else
         {
            // Any other object is ordered by comparing class names, and a null argument is
            // compared as an empty name.
            return this.getClass().getName().compareTo(obj == null ? "" : obj.getClass().getName());
         }
      }
   }

   @XmlType(name = "map")
   public static class MapWrapper
   {
      private String                   type;
      private Collection< MapEntry >   entries = new ArrayList<MapEntry>();

      @XmlElement
      public String getType()
      {
         return type;
      }

      @XmlElement
      public Collection< MapEntry > getEntries()
      {
         return entries;
      }

      public void setType(String type)
      {
         this.type = type;
      }

      public void setEntries(Collection<MapEntry> entries)
      {
         this.entries = entries;
      }

      @SuppressWarnings("javadoc")
      public void setType(Map<?, ?> map)
      {
         // Records the map's concrete class, for example java.util.HashMap, so that getNewMap can
         // later create the same kind of map.
         this.type = map.getClass().getName();
      }

      public void addEntry(Object key, Object val)
      {
         entries.add(new MapEntry(key, val));
      }

      @SuppressWarnings("unchecked")
      public Map<Object, Object> getNewMap()
      {
         try
         {
            // Loads the class without initializing it and needs a public no-argument constructor;
            // a name that is not a Map makes asSubclass throw a ClassCastException.
            return (Map<Object, Object>) Class.forName(type, false, MapWrapper.class.getClassLoader())
                  .asSubclass(Map.class).getConstructor().newInstance();
         }
         catch (Throwable e)
         {
            // Every failure, checked ones included, is rethrown unchanged rather than wrapped.
            throw sneakyThrow(e);
         }
      }

      /**
       * Rethrows the given throwable without declaring it
       */
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
      {
         // T is inferred as an unchecked type at the call site, so checked throwables pass without
         // a throws clause; the return type only lets callers write throw.
         throw (T) thrown;
      }
   }

   public static class MapEntry
   {
      private Object key;
      private Object value;

      @SuppressWarnings("javadoc")
      public MapEntry()
      {
      }

      @SuppressWarnings("javadoc")
      public MapEntry(Object key, Object val)
      {
         this.key = key;
         this.value = val;
      }

      @XmlElement
      public Object getKey()
      {
         return key;
      }

      public void setKey(Object key)
      {
         this.key = key;
      }

      @XmlElement
      public Object getValue()
      {
         return value;
      }

      public void setValue(Object val)
      {
         this.value = val;
      }
   }

   /**
    * propOrder writes type before item, so a document read back in that order sets the type, and
    * with it the collection, before any items arrive.
    */
   @XmlType(name = "group", propOrder =
   {
         "type", "item"
   })
   public static class CollectionWrapper
   {
      private String                type;
      // Stays null until a setType call creates it, so add and setItem need setType to be called
      // first.
      private Collection< Object >  item;

      @SuppressWarnings("javadoc")
      public void add(Object el)
      {
         item.add(el);
      }

      @SuppressWarnings("unchecked")
      public Collection<Object> getNewCollection()
      {
         try
         {
            return (Collection<Object>) Class.forName(type, false, CollectionWrapper.class.getClassLoader())
                  .asSubclass(Collection.class).getConstructor().newInstance();
         }
         catch (Throwable e)
         {
            throw sneakyThrow(e);
         }
      }

      @XmlElement
      public String getType()
      {
         return type;
      }

      @XmlElement
      public Collection< Object > getItem()
      {
         return item;
      }

      public void setType(String type)
      {
         this.type = type;
         // Every setType call replaces the item collection with a new empty one, dropping anything
         // already added.
         this.item = getNewCollection();
      }

      public void setType(Collection<?> collection)
      {
         this.type = collection.getClass().getName();
         this.item = getNewCollection();
      }

      public void setItem(Collection<Object> value)
      {
         // Appends to the existing collection instead of replacing it, so the concrete type chosen
         // by setType is kept; the same collection passed back in is already filled.
         if (value != this.item)
         {
            this.item.addAll(value);
         }
      }

      /**
       * Rethrows the given throwable without declaring it
       */
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
      {
         throw (T) thrown;
      }
   }

   @XmlType(name = "null")
   public static class NullWrapper
   {
      private int count;

      public NullWrapper()
      {
         // The no-argument constructor, which JAXB requires, starts at 1, so an element read
         // without a count keeps 1.
         count = 1;
      }

      @SuppressWarnings("javadoc")
      public NullWrapper(int count)
      {
         this.count = count;
      }

      @XmlElement
      public int getCount()
      {
         return count;
      }

      public void setCount(int count)
      {
         this.count = count;
      }
   }
}
