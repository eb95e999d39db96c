/*
 * Thrown when a ladder program cannot be built or changed as asked, for example a rung inserted
 * outside the program.
 */
package unnamed;

public class ProgramException extends Exception
{
   private static final long serialVersionUID = 1L;

   public ProgramException( String message )
   {
      super( message );
   }
}
