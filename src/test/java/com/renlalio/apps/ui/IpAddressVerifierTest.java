package com.renlalio.apps.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

class IpAddressVerifierTest {

    /** Verifies the text while closing every message dialog that verify opens. */
    private boolean verify(String text) {
        Timer closer = new Timer(50, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    w.dispose();
                }
            }
        });
        closer.start();
        try {
            return new IpAddressVerifier().verify(new JTextField(text));
        } finally {
            closer.stop();
        }
    }

    @Test
    void acceptsAddressesAndRejectsMalformedOrReservedOnes() {
        assertTrue(verify("192.168.1.10"));
        assertTrue(verify("2600:1f18::5"));
        assertFalse(verify("192.168.1"));
        assertFalse(verify("300.1.1.1"));
        assertFalse(verify("not an address"));
        // warned prefixes are accepted, prohibited ones are not
        assertTrue(verify("2001:db8::1"));
        assertTrue(verify("fd00::1"));
        assertFalse(verify("fe80::1"));
        assertFalse(verify("::1"));
        assertFalse(verify("ff02::1"));
    }
}
