/*
 * One user of a project's security: a user name, a role stored as the ordinal of a Role constant,
 * and whether the account can be recovered with a recovery code.
 */
package com.renlalio.data;

import java.io.Serializable;

public class UserAccount implements Serializable {

    /**
     * Access roles; an account stores its role as the constant's ordinal.
     */
    public enum Role {
        FULL
    }

    // written to the project file with the account
    @jakarta.xml.bind.annotation.XmlElement
    private String userName;
    @jakarta.xml.bind.annotation.XmlElement
    private int role;
    @jakarta.xml.bind.annotation.XmlElement
    private boolean recoverable;

    public UserAccount(String userName, int role, boolean recoverable) {
        this.userName = userName;
        this.role = role;
        this.recoverable = recoverable;
    }

    public String getUserName() {
        return userName;
    }

    public int getRole() {
        return role;
    }

    public boolean isRecoverable() {
        return recoverable;
    }
}
