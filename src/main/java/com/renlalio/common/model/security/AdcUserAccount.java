/*
 * A user account of a project; the project's account list stores it as a UserAccount and hands
 * it back cast to this type.
 */
package com.renlalio.common.model.security;

import com.renlalio.data.UserAccount;

public class AdcUserAccount extends UserAccount {

    // for reading from XML
    private AdcUserAccount() {
        this("", 0, false);
    }

    public AdcUserAccount(String userName, int role, boolean recoverable) {
        super(userName, role, recoverable);
    }

    // the salt of the password and the list's session key wrapped with the key of the password
    @jakarta.xml.bind.annotation.XmlElement
    private byte[] salt;
    @jakarta.xml.bind.annotation.XmlElement
    private byte[] wrappedKey;

    public byte[] getSalt() {
        return salt;
    }

    public byte[] getWrappedKey() {
        return wrappedKey;
    }

    public void setKeyWrap(byte[] salt, byte[] wrappedKey) {
        this.salt = salt;
        this.wrappedKey = wrappedKey;
    }
}
