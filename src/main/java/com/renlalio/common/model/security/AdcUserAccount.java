/*
 * A user account of a project; the project's account list stores it as a UserAccount and hands
 * it back cast to this type.
 */
package com.renlalio.common.model.security;

import com.renlalio.data.UserAccount;

public class AdcUserAccount extends UserAccount {

    public AdcUserAccount(String userName, int role, boolean recoverable) {
        super(userName, role, recoverable);
    }
}
