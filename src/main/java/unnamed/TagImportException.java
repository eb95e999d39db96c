/*
 * Thrown when a row of a tag CSV file cannot be imported; the message tells the user what is wrong
 * with the row.
 */
package unnamed;

public class TagImportException extends Exception
{
   private static final long serialVersionUID = 1L;

   public TagImportException( String message )
   {
      super( message );
   }
}
