/*
 * Keeps the user account list read from the PLC for the whole application; the list carries the
 * version of the project on the PLC. It is null until a list has been read.
 */
package unnamed;

import com.renlalio.data.UserAccountList;

public class AccountManager
{
    private static final AccountManager instance = new AccountManager();

    private UserAccountList userAccountList = null;

    public static AccountManager getInstance()
    {
        return instance;
    }

    public UserAccountList getUserAccountList()
    {
        return userAccountList;
    }

    public void setUserAccountList(UserAccountList value)
    {
        userAccountList = value;
    }
}
