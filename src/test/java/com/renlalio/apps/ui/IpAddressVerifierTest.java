/*
 * Runs IpAddressVerifier on text fields holding IPv4 and IPv6 addresses and checks which ones it
 * accepts. Any message dialog the verifier opens is closed, so no test waits on one.
 */
package com.renlalio.apps.ui;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import unnamed.DialogAnswers;

class IpAddressVerifierTest {

    /** Verifies the text while closing every message dialog that verify opens. */
    private boolean verify(String text) {
        // The handler disposes each dialog and returns true. Try-with-resources closes the
        // DialogAnswers once verify returns.
        try (DialogAnswers closer = new DialogAnswers(d -> {
            d.dispose();
            return true;
        })) {
            return new IpAddressVerifier().verify(new JTextField(text));
        }
    }

    @Test
    void acceptsAddressesAndRejectsMalformedOrReservedOnes() {
        assertTrue(verify("192.168.1.10"));
        assertTrue(verify("2600:1f18::5"));
        // Three octets, an octet above 255, and plain words are all malformed.
        assertFalse(verify("192.168.1"));
        assertFalse(verify("300.1.1.1"));
        assertFalse(verify("not an address"));
        // warned prefixes are accepted, prohibited ones are not
        assertTrue(verify("2001:db8::1"));
        assertTrue(verify("fd00::1"));
        // Link-local, loopback and multicast IPv6 addresses are rejected, while the documentation
        // and unique-local ones above pass.
        assertFalse(verify("fe80::1"));
        assertFalse(verify("::1"));
        assertFalse(verify("ff02::1"));
    }
}
