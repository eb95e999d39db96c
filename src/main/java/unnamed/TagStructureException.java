/*
 * Thrown when a structure's definition cannot be read while a structure element is looked up; the
 * message tells what is wrong.
 */
package unnamed;

public class TagStructureException extends RuntimeException
{
   private static final long serialVersionUID = 1L;

   public TagStructureException( String message )
   {
      super( message );
   }
}
