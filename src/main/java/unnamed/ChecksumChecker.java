/*
 * A chunk of data that ends in the CRC-32 of what comes before it, as the account chunk of an
 * encrypted project does.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

public class ChecksumChecker {

   /**
    * The data followed by its checksum.
    */
   public static byte[] append(byte[] data) {
      return ByteBuffer.allocate(data.length + 4).put(data).putInt(crc(data, data.length)).array();
   }

   /**
    * Fails when the last four bytes are not the checksum of the bytes before them.
    */
   public static void verify(byte[] chunk) throws IOException {
      int n = chunk.length - 4;
      if (n < 0 || ByteBuffer.wrap(chunk, n, 4).getInt() != crc(chunk, n)) {
         throw new IOException("Account data checksum mismatch");
      }
   }

   private static int crc(byte[] data, int length) {
      CRC32 crc = new CRC32();
      crc.update(Arrays.copyOf(data, length));
      return (int) crc.getValue();
   }
}
