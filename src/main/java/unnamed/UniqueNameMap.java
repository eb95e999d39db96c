/*
 * A map from names to objects that hands out names not yet taken. With ignoreCase set, names that
 * differ only in case are the same key. getUniqueName keeps a free name (or one already mapped to
 * the same object) and otherwise appends "_1", "_2"... until the name is free.
 */
package unnamed;

import java.util.TreeMap;

public class UniqueNameMap<T> extends TreeMap<String, T>
{
   private static final long serialVersionUID = 1L;

   public UniqueNameMap( boolean ignoreCase )
   {
      super( ignoreCase ? String.CASE_INSENSITIVE_ORDER : null );
   }

   public String getUniqueName( T obj, String name )
   {
      String candidate = name;
      for( int n = 1; containsKey( candidate ) && get( candidate ) != obj; ++n )
         candidate = name + "_" + n;
      return candidate;
   }
}
