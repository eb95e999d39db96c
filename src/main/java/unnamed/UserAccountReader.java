/*
 * Reads and writes the account chunk of an encrypted project: the project name, then each account
 * with its name, role, recovery flag, password salt and wrapped session key.
 */
package unnamed;

import com.renlalio.common.model.security.AdcUserAccount;
import com.renlalio.common.model.security.AdcUserAccountList;
import com.renlalio.data.UserAccount;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Encodes an account list as a sequence of DataOutputStream values and decodes it with the
 * matching DataInputStream calls. The sequence is a presence flag and the project name, then an
 * account count. Each account follows with its name, role and recovery flag, then two
 * length-prefixed byte arrays. read and write must keep the same field order, since nothing in the
 * bytes names a field.
 */
public class UserAccountReader {

   public AdcUserAccountList read(byte[] data) throws IOException {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      AdcUserAccountList list = AdcUserAccountList.newInstance();
      list.setProjectName(in.readBoolean() ? in.readUTF() : null);
      // The written count drives the loop, so a count of zero or below yields an empty list.
      for (int n = in.readInt(); n > 0; n--) {
         AdcUserAccount account = new AdcUserAccount(in.readUTF(), in.readInt(), in.readBoolean());
         // The salt is read before the wrapped key, matching write, because Java evaluates
         // arguments left to right.
         account.setKeyWrap(readBytes(in), readBytes(in));
         list.addUserAccount(account);
      }
      return list;
   }

   public byte[] write(AdcUserAccountList list) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeBoolean(list.getProjectName() != null);
      if (list.getProjectName() != null) {
         out.writeUTF(list.getProjectName());
      }
      out.writeInt(list.getUserAccounts().size());
      for (UserAccount a : list.getUserAccounts()) {
         out.writeUTF(a.getUserName());
         out.writeInt(a.getRole());
         out.writeBoolean(a.isRecoverable());
         // Every account in the list must be an AdcUserAccount, or this cast throws
         // ClassCastException.
         AdcUserAccount account = (AdcUserAccount) a;
         writeBytes(out, account.getSalt());
         writeBytes(out, account.getWrappedKey());
      }
      out.flush();
      return bytes.toByteArray();
   }

   private static byte[] readBytes(DataInputStream in) throws IOException {
      // A length of -1 stands for a null array, so null and empty arrays stay distinct. At the end
      // of the data, readNBytes returns fewer bytes rather than throwing.
      int n = in.readInt();
      return n < 0 ? null : in.readNBytes(n);
   }

   private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
      out.writeInt(b == null ? -1 : b.length);
      if (b != null) {
         out.write(b);
      }
   }
}
