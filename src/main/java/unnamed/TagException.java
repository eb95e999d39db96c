/*
 * Thrown when a tag cannot be created or changed in a tag dictionary; the message tells the user
 * why.
 */
package unnamed;

public class TagException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public TagException( String message )
   {
      super( message );
   }
}
