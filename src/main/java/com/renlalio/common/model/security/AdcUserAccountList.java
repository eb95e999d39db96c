/*
 * The account list of a project: the identity values and accounts of UserAccountList plus the
 * runtime memory sizes, against which the project's tag memory is checked.
 */
package com.renlalio.common.model.security;

import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.project.AdcRuntimeEditMemMap;
import com.renlalio.data.UserAccount;
import com.renlalio.data.UserAccountList;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AdcUserAccountList extends UserAccountList {

    private AdcRuntimeEditMemMap rtMemSizes;

    /**
     * A list with no accounts, version 0 and an empty runtime memory map.
     */
    public static AdcUserAccountList newInstance() {
        AdcUserAccountList list = new AdcUserAccountList();
        list.setRtMemSizes(new AdcRuntimeEditMemMap());
        return list;
    }

    public AdcRuntimeEditMemMap getRtMemSizes() {
        return rtMemSizes;
    }

    public void setRtMemSizes(AdcRuntimeEditMemMap rtMemSizes) {
        this.rtMemSizes = rtMemSizes;
    }

    public AdcRuntimeEditMemMap getRuntimeEditMemMap() {
        return rtMemSizes;
    }

    /**
     * The tag memory left for the project's tags: the recorded tag memory size less deduction
     * and, unless retentiveIncluded is set, less the size of the project's retentive tags. Never
     * below 0.
     */
    public int computeMaxTagMemSize(int deduction, boolean retentiveIncluded, AdcProject project) {
        int size = (rtMemSizes == null ? 0 : rtMemSizes.getTagMemSize()) - deduction;
        if (!retentiveIncluded) {
            size -= project.getSizeOfRetentiveTags();
        }
        return Math.max(size, 0);
    }

    /**
     * True when a tag memory size is recorded and the project's retentive tags need more than
     * it; names then receives the area, the bytes needed and the bytes available, as far as it
     * has room.
     */
    public boolean tagMemOverflow(AdcProject project, String[] names) {
        if (rtMemSizes == null || rtMemSizes.getTagMemSize() == 0) {
            return false;
        }
        int needed = project.getSizeOfRetentiveTags();
        int available = computeMaxTagMemSize(0, true, project);
        if (needed <= available) {
            return false;
        }
        String[] values = {"Tag memory", String.valueOf(needed), String.valueOf(available)};
        System.arraycopy(values, 0, names, 0, Math.min(values.length, names.length));
        return true;
    }

    /*
     * Encryption of a project saved with user accounts: the project data is encrypted with a
     * session key (AES), kept in memory once known; each account holds that key
     * wrapped with a key derived from its password (PBKDF2), so any user's password unlocks it.
     */
    private static final int KEY_ITERATIONS = 65536;

    private transient SecretKey sessionKey;

    /**
     * Makes the account the current user, with the session key of the list it logged in to.
     */
    @Override
    public void setCurrentStates(UserAccount account, UserAccountList loggedIn) {
        super.setCurrentStates(account, loggedIn);
        if (loggedIn instanceof AdcUserAccountList && ((AdcUserAccountList) loggedIn).sessionKey != null) {
            sessionKey = ((AdcUserAccountList) loggedIn).sessionKey;
        }
    }

    /**
     * Sets the password of an account of this list, creating the session key when it has none.
     */
    public void setPassword(AdcUserAccount account, char[] password) throws GeneralSecurityException {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        Cipher wrap = Cipher.getInstance("AESWrap");
        wrap.init(Cipher.WRAP_MODE, passwordKey(password, salt));
        account.setKeyWrap(salt, wrap.wrap(sessionKey()));
    }

    /**
     * Logs the user in when the password unwraps the session key from the account; false for an
     * unknown user or a wrong password.
     */
    public boolean login(String userName, char[] password) {
        for (UserAccount a : getUserAccounts()) {
            if (a.getUserName().equals(userName) && a instanceof AdcUserAccount
                    && ((AdcUserAccount) a).getWrappedKey() != null) {
                AdcUserAccount account = (AdcUserAccount) a;
                try {
                    Cipher unwrap = Cipher.getInstance("AESWrap");
                    unwrap.init(Cipher.UNWRAP_MODE, passwordKey(password, account.getSalt()));
                    sessionKey = (SecretKey) unwrap.unwrap(account.getWrappedKey(), "AES", Cipher.SECRET_KEY);
                    setCurrentUser(account);
                    return true;
                } catch (GeneralSecurityException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * True when an account has a password, so the project is saved encrypted.
     */
    public boolean hasPasswords() {
        return getUserAccounts().stream().anyMatch(a -> a instanceof AdcUserAccount && ((AdcUserAccount) a).getWrappedKey() != null);
    }

    public void encryptWithSessionKey(InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, sessionKey(), new IvParameterSpec(iv));
        out.write(iv);
        try (CipherOutputStream cout = new CipherOutputStream(new FilterOutputStream(out) {
            @Override
            public void close() throws IOException {
                flush();
            }
        }, cipher)) {
            in.transferTo(cout);
        }
    }

    public void decryptWithSessionKey(InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
        if (sessionKey == null) {
            throw new GeneralSecurityException("No user logged in");
        }
        byte[] iv = in.readNBytes(16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, sessionKey, new IvParameterSpec(iv));
        out.write(cipher.doFinal(in.readAllBytes()));
    }

    private SecretKey sessionKey() throws GeneralSecurityException {
        if (sessionKey == null) {
            KeyGenerator gen = KeyGenerator.getInstance("AES");
            gen.init(128);
            sessionKey = gen.generateKey();
        }
        return sessionKey;
    }

    private static SecretKey passwordKey(char[] password, byte[] salt) throws GeneralSecurityException {
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password, salt, KEY_ITERATIONS, 128)).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
