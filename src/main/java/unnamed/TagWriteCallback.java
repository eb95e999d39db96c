/*
 * Told when a tag write handed to the project service has been sent: status 0, or a non-zero
 * status when the tags could not be sent.
 */
package unnamed;

public interface TagWriteCallback {

   void onWriteComplete(int status);
}
