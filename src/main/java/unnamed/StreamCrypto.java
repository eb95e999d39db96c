/*
 * Encrypts and decrypts a stream with AES under a key given as text (the key is the SHA-256 of
 * the text, cut to 128 bits), the random IV written before the data.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StreamCrypto {

   public static void encrypt(InputStream in, OutputStream out, String key) throws IOException, GeneralSecurityException {
      byte[] iv = new byte[16];
      new SecureRandom().nextBytes(iv);
      out.write(iv);
      out.write(cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(in.readAllBytes()));
   }

   public static void decrypt(InputStream in, OutputStream out, String key) throws IOException, GeneralSecurityException {
      byte[] iv = in.readNBytes(16);
      out.write(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(in.readAllBytes()));
   }

   private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
      byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(iv));
      return c;
   }
}
