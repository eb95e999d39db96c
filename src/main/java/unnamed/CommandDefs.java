/*
 * The kinds of request that the application sends to a PLC. Command implements this interface,
 * so Command.CommandType and CommandDefs.CommandType name the same enum. Each constant's name is
 * the request's name in the message format (see WireCodec).
 */
package unnamed;

public interface CommandDefs
{
    enum CommandType
    {
        GET_SYSTEM_ID_DATA,
        UPDATE_DATA_INFO,
        UPDATE_IND_DATA_INFO,
        SET_DATA_GROUP_CONTENT,
        SET_IND_DATA_GROUP_CONTENT,
        GET_DATA_GROUP_INFO,
        GET_IND_DATA_GROUP_INFO,
        TRANSFER_MEMORY_BLOCKS,
        TRANSFER_MEMORY_DATA,
        // transfers, accounts, queries and CPU reads (ProjectService, the link tasks)
        WRITE_FILE,
        WRITE_USER_ACCOUNTS,
        UPDATE_FIRMWARE,
        GET_MODULE_VERSION,
        GET_LINK_STATUS,
        GET_PACKAGE_ENTRIES,
        GET_CPU_STATE,
        READ_LINK_DATA,
        GET_CPU_ERRORS,
        GET_CPU_EVENTS,
        DISPOSE_SESSION,
        QUERY_DATA,
        GET_USER_ACCOUNTS
    }
}
