/*
 * Swing input verifier that accepts a text field only when its text is an IP address, showing
 * dialogs as it checks. IPv6 addresses are then matched against a fixed list of prefixes. The
 * first match shows a dialog and ends the check through PrefixException, accepting warning
 * prefixes and rejecting error prefixes. shouldYieldFocus also tints the field red while its
 * content is rejected.
 */
package com.renlalio.apps.ui;

import java.awt.Color;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import com.renlalio.data.IpAddress;
import com.renlalio.data.IpAddressParser;

public class IpAddressVerifier extends InputVerifier
{
  /**
   * Returns true (skip validation) when this is true.
   */
  private boolean skipValidation;

  /**
   * Validation is enabled here, as skipValidation keeps its default false.
   */
  public IpAddressVerifier()
  {
  }

  /**
   * Create this validator for enable/disable skip validation.
   *
   * @param skipValidation true to skip validation or false to enable validation.
   */
  public IpAddressVerifier(boolean skipValidation)
  {
    this.skipValidation = skipValidation;
  }

  @Override
  public boolean shouldYieldFocus(final JComponent component)
  {
    // if skipValidation is true, skip validation.
    if (skipValidation)
    {
      return true;
    }

    boolean valid = verify(component);
    // A null foreground lets the field return to its default color once the text is valid again.
    component.setForeground(valid ? null : Color.red);

    return valid;
  }

  @Override
  public boolean verify(final JComponent comp)
  {
    // Any component other than a JTextField is rejected; for text fields verify shows its own
    // dialogs, so each call can pop up a message.
    if (comp instanceof JTextField)
    {
      final JTextField tf = (JTextField) comp;
      Window frame = SwingUtilities.getWindowAncestor(comp);
      String addr = tf.getText();
      IpAddress ipAddr = new IpAddress(addr);
      // A null InetAddress means the text could not be read as an address at all.
      if (ipAddr.getInetAddress() == null)
      {
        JOptionPane.showMessageDialog(frame, "Invalid IP address: " + addr, "Error", JOptionPane.ERROR_MESSAGE);
        return false;
      }
      else if (ipAddr.isIPv6())
      {
        try
        { // warn about, but allow, these prefixes
          // Order matters: only the first matching prefix reports, so 2001:2::/48 must come before
          // 2001::/32, which contains it.
          checkPrefix(ipAddr, new IpAddress("2001:2::"), 48, true, "reserved for benchmarking and not routable", frame);
          checkPrefix(ipAddr, new IpAddress("2001::"), 32, true, "reserved for tunneling and not routable", frame);
          checkPrefix(ipAddr, new IpAddress("2001:db8::"), 32, true, "reserved for documentation and not routable", frame);
          checkPrefix(ipAddr, new IpAddress("2002::"), 16, true, "deprecated IPv6 over IPv4 mechanism", frame);
          checkPrefix(ipAddr, new IpAddress("3ffe::"), 16, true, "deprecated testing prefix", frame);
          checkPrefix(ipAddr, new IpAddress("fec0::"), 10, true, "replaced by Unique Local Addresses(ULA)", frame);
          checkPrefix(ipAddr, new IpAddress("fc00::"), 7, true, "valid for private addressing and not globally routable", frame);

          // prohibit reserved prefixes
          checkPrefix(ipAddr, new IpAddress("::1"), 128, false, "used internally by the host", frame);
          checkPrefix(ipAddr, new IpAddress("::"), 128, false, "used during initial configuration only", frame);
          // ::/96 also covers ::1 and ::, which are checked first so each keeps its own message.
          checkPrefix(ipAddr, new IpAddress("::"), 96, false, "obsolete addressing format", frame);
          checkPrefix(ipAddr, new IpAddress("::ffff:0:0"), 96, false, "used internally for dual-stack interop", frame);
          checkPrefix(ipAddr, new IpAddress("fe80::"), 10, false, "automatically assigned by stack and not to be set manually", frame);
          checkPrefix(ipAddr, new IpAddress("ff00::"), 8, false, "for multicast addresses and not to be assigned statically", frame);
          return true;
        }
        catch (PrefixException e)
        {
          return e.isValid();
        }
      }
      // Addresses that are not IPv6 are accepted only if IpAddressParser also parses the text.
      return IpAddressParser.parse(addr) != null;
    }
    return false;
  }

  private void checkPrefix(IpAddress address, IpAddress prefix, int length, boolean warning, String text, Window frame)
      throws PrefixException
  {
    // Compares both addresses' prefix bytes for the given length; a match shows a warning or error
    // dialog and throws to stop the remaining checks.
    if (Arrays.equals(address.getPrefixBytes(length), prefix.getPrefixBytes(length)))
    {
      JOptionPane.showMessageDialog(frame, "IPv6 prefix " + prefix + "/" + length + " is " + text + ".", warning ? "Warning" : "Error", warning ? JOptionPane.WARNING_MESSAGE : JOptionPane.ERROR_MESSAGE);
      throw new PrefixException(warning);
    }
  }

  /**
   * Carries back to verify whether the matched prefix was a warning (accepted) or an error
   * (rejected).
   */
  private class PrefixException extends Exception
  {
    private boolean valid;

    private PrefixException(boolean valid)
    {

      this.valid = valid;
    }

    private boolean isValid()
    {
      return valid;
    }

  }
}
