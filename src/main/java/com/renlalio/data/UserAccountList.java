/*
 * The user accounts of a project together with the project's identity values: name, version,
 * magic number, checksum, sync id and load block. It also carries the security context (null when
 * security is off) and the security format version the list was last updated to.
 */
package com.renlalio.data;

import java.io.Serializable;
import java.util.Vector;

public class UserAccountList implements Serializable {

    /**
     * The security format that update() brings a list to.
     */
    private static final int SECURITY_VERSION = 1;

    private String projectName;
    private VersionId versionId = new VersionId(0);
    private long projectMagicNum;
    private int projectChecksum;
    private int projectSyncId;
    private int projectLoadBlock;
    private Object securityContext;
    private int securityVersion;
    private Vector<UserAccount> userAccounts = new Vector<>();
    private transient UserAccount currentUser;

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public VersionId getVersionId() {
        return versionId;
    }

    public void setVersionId(VersionId versionId) {
        this.versionId = versionId;
    }

    /**
     * The version id as its packed int; 0 when no version is set.
     */
    public int getProjectVersion() {
        return versionId == null ? 0 : versionId.getIntValue();
    }

    public long getProjectMagicNum() {
        return projectMagicNum;
    }

    public void setProjectMagicNum(long projectMagicNum) {
        this.projectMagicNum = projectMagicNum;
    }

    public int getProjectChecksum() {
        return projectChecksum;
    }

    public void setProjectChecksum(int projectChecksum) {
        this.projectChecksum = projectChecksum;
    }

    public int getProjectSyncId() {
        return projectSyncId;
    }

    public void setProjectSyncId(int projectSyncId) {
        this.projectSyncId = projectSyncId;
    }

    public int getProjectLoadBlock() {
        return projectLoadBlock;
    }

    public void setProjectLoadBlock(int projectLoadBlock) {
        this.projectLoadBlock = projectLoadBlock;
    }

    public Object getSecurityContext() {
        return securityContext;
    }

    public void setSecurityContext(Object securityContext) {
        this.securityContext = securityContext;
    }

    /**
     * True for the list of a project: one with a name, or with the magic number that every
     * project's list is given, as a CPU that holds a project answers.
     */
    public boolean isValid() {
        return (projectName != null && !projectName.isEmpty()) || projectMagicNum != 0;
    }

    /**
     * Security is on while a security context is set.
     */
    public boolean isSecurityEnabled() {
        return securityContext != null;
    }

    /**
     * Brings the list to the current security format after its values were changed or read.
     */
    public void update() {
        securityVersion = SECURITY_VERSION;
    }

    public boolean isSecurityVersionCurrent() {
        return securityVersion == SECURITY_VERSION;
    }

    /**
     * The live list, in the order the accounts were added.
     */
    public Vector<UserAccount> getUserAccounts() {
        return userAccounts;
    }

    public void setUserAccounts(Vector<UserAccount> userAccounts) {
        this.userAccounts = userAccounts;
    }

    public void addUserAccount(UserAccount account) {
        userAccounts.add(account);
    }

    public boolean removeUserAccount(UserAccount account) {
        return userAccounts.remove(account);
    }

    /**
     * The account logged in on this list; null when none is.
     */
    public UserAccount getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(UserAccount currentUser) {
        this.currentUser = currentUser;
    }

    public boolean isAnyAccountRecoverable() {
        return userAccounts.stream().anyMatch(UserAccount::isRecoverable);
    }

    /**
     * The account of the list with the same user name, or null.
     */
    public UserAccount getUserAccount(UserAccount account) {
        for (UserAccount a : userAccounts) {
            if (a.getUserName().equals(account.getUserName())) {
                return a;
            }
        }
        return null;
    }

    /**
     * Makes the account the current user, as logged in through the other list.
     */
    public void setCurrentStates(UserAccount account, UserAccountList loggedIn) {
        setCurrentUser(account);
    }
}
