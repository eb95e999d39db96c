/*
 * A symbol name the compiler keeps for a project across compiles. Symbols are ordered and told
 * apart by name; the used flag is cleared before a compile and set for every symbol the compile
 * still needs, and the removed flag marks a symbol taken out of the project.
 */
package unnamed;

public class Symbol implements Comparable<Symbol>
{
   private final String name;
   private boolean used;
   private boolean removed;

   public Symbol( String name )
   {
      this.name = name;
   }

   public String getName()
   {
      return name;
   }

   public boolean isUsed()
   {
      return used;
   }

   public void setUsed( boolean used )
   {
      this.used = used;
   }

   public void setRemoved( boolean removed )
   {
      this.removed = removed;
   }

   @Override
   public int compareTo( Symbol other )
   {
      return name.compareTo( other.name );
   }

   @Override
   public boolean equals( Object obj )
   {
      return obj instanceof Symbol s && name.equals( s.name );
   }

   @Override
   public int hashCode()
   {
      return name.hashCode();
   }
}
