/*
 * Stand-in device, transfer part: the handlers that receive project and download files (web
 * packages are unpacked by their entry table), user accounts and firmware files, answer account
 * reads in blocks, queries over the tag memory, and the CPU reads behind the project service
 * (link status and data, package entries, module versions, CPU state, errors and events), all
 * from the device's own state.
 */
package device;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import unnamed.FirmwareTypes;
import unnamed.Reply;

public class TransferHandlers
{

    /** The largest block of account data one answer carries. */
    static final int CHUNK = 512;

    static final int RUN = 1;
    static final int STOP = 0;

    static void register(PlcDevice d)
    {
        d.register("WRITE_FILE", (state, args) -> writeFile(state, (List<?>) args));
        d.register("WRITE_USER_ACCOUNTS", (state, args) -> writeAccounts(state, (byte[]) args));
        d.register("DATA_REQUEST", (state, args) -> dataRequest(state, (List<?>) args));
        d.register("QUERY", (state, args) -> query(state, (List<?>) args));
        d.register("UPDATE_FIRMWARE", (state, args) -> updateFirmware(state, (List<?>) args));
        d.register("GET_MODULE_VERSION", (state, args) -> moduleVersion(state, (List<?>) args));
        d.register("GET_LINK_STATUS", (state, args) -> new Reply(0, cpuState(state)));
        d.register("GET_PACKAGE_ENTRIES", (state, args) -> packageEntries(state));
        d.register("GET_CPU_STATE", (state, args) -> new Reply(0, cpuState(state)));
        d.register("READ_LINK_DATA", (state, args) -> linkData(state));
        d.register("GET_CPU_ERRORS", (state, args) -> copy(state, "cpuErrors"));
        d.register("GET_CPU_EVENTS", (state, args) -> copy(state, "cpuEvents"));
        d.register("DISPOSE_SESSION", (state, args) -> disposeSession(state));
    }

    static int cpuState(DeviceState state)
    {
        synchronized (state)
        {
            return (Integer) state.extra.getOrDefault("cpuState", RUN);
        }
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(DeviceState state, String key)
    {
        synchronized (state)
        {
            return (List<Object>) state.extra.computeIfAbsent(key, k -> new ArrayList<>());
        }
    }

    static Reply copy(DeviceState state, String key)
    {
        synchronized (state)
        {
            return new Reply(0, new Vector<>(list(state, key)));
        }
    }

    static void logEvent(DeviceState state, int code, String text)
    {
        synchronized (state)
        {
            list(state, "cpuEvents").add(new Vector<Object>(List.of(System.currentTimeMillis(), code, text)));
        }
    }

    // args: name, data, image id, data offset, runtime
    private static Reply writeFile(DeviceState state, List<?> args)
    {
        String name = (String) args.get(0);
        byte[] data = (byte[]) args.get(1);
        int imageId = (Integer) args.get(2);
        int offset = (Integer) args.get(3);
        boolean runtime = (Boolean) args.get(4);
        synchronized (state)
        {
            if (imageId != 0)
            {
                // a web package: 128-byte entries (path, then offset and size at 120 and 124) from
                // byte 32 up to the data offset
                ByteBuffer in = ByteBuffer.wrap(data);
                for (int at = 32; at + 128 <= offset; at += 128)
                {
                    String path = new String(data, at, 120, StandardCharsets.ISO_8859_1).replaceAll("\0.*$", "");
                    int start = in.getInt(at + 120);
                    int size = in.getInt(at + 124);
                    if (start < offset || start + size > data.length)
                    {
                        return new Reply(1);
                    }
                    state.files.put("image" + imageId + "/" + path, Arrays.copyOfRange(data, start, start + size));
                }
            }
            else
            {
                state.files.put(name, data);
                // a plain transfer stops the CPU; a runtime transfer leaves it running
                if (!runtime)
                {
                    state.extra.put("cpuState", STOP);
                }
            }
            logEvent(state, 1, "Received " + name);
        }
        return new Reply(0);
    }

    private static Reply writeAccounts(DeviceState state, byte[] accounts)
    {
        synchronized (state)
        {
            state.accounts = accounts;
        }
        return new Reply(0);
    }

    // args: type, offset; answer: type, flag, size, payload, total length, chunk length, chunk
    private static Reply dataRequest(DeviceState state, List<?> args)
    {
        short type = (Short) args.get(0);
        int offset = (Integer) args.get(1);
        byte[] accounts;
        synchronized (state)
        {
            accounts = state.accounts;
        }
        byte[] none = new byte[0];
        int size = accounts == null ? 0 : accounts.length;
        if (type == 4)
        {
            // short data comes inline (flag 1); longer data is read in blocks (flag 0)
            boolean inline = size > 0 && size <= CHUNK;
            return new Reply(0, new Vector<Object>(List.of(type, inline ? 1 : 0, size, inline ? accounts : none, size, 0, none)));
        }
        if (type == 5 && offset >= 0 && offset < size)
        {
            int length = Math.min(CHUNK, size - offset);
            byte[] chunk = Arrays.copyOfRange(accounts, offset, offset + length);
            return new Reply(0, new Vector<Object>(List.of(type, 0, size, none, size, length, chunk)));
        }
        return new Reply(1);
    }

    // args: count, entries whose keys are tag system ids; answer: count, the ids' current values
    private static Reply query(DeviceState state, List<?> args)
    {
        int count = (Integer) args.get(0);
        List<?> entries = (List<?>) args.get(1);
        Vector<Object> values = new Vector<>();
        synchronized (state)
        {
            for (Object o : entries.subList(0, Math.min(count, entries.size())))
            {
                Object key = ((Map.Entry<?, ?>) o).getKey();
                if (!(key instanceof Number))
                {
                    return new Reply(1);
                }
                values.add(state.getTag(((Number) key).longValue()));
            }
        }
        return new Reply(0, new Vector<Object>(List.of(values.size(), values)));
    }

    // args: catalog type, new version, scan library, file name, data
    @SuppressWarnings("unchecked")
    private static Reply updateFirmware(DeviceState state, List<?> args)
    {
        int type = (Integer) args.get(0);
        int version = (Integer) args.get(1);
        String lib = (String) args.get(2);
        String name = (String) args.get(3);
        byte[] data = (byte[]) args.get(4);
        synchronized (state)
        {
            state.firmware.put(type, data);
            ((Map<Integer, Integer>) state.extra.computeIfAbsent("firmwareVersions", k -> new HashMap<>())).put(type, version);
            state.extra.put("scanLib", lib);
            // the file-system images are the CPU's firmware: the CPU reports their version from now on
            if (FirmwareTypes.isFileSystemType(type) && version != 0)
            {
                state.firmwareVersion = version;
            }
            logEvent(state, 2, "Firmware " + name + " installed");
        }
        return new Reply(0);
    }

    // args: group, base, slot; the CPU (0, 1, 0) answers the firmware version
    @SuppressWarnings("unchecked")
    private static Reply moduleVersion(DeviceState state, List<?> args)
    {
        String key = args.get(0) + "." + args.get(1) + "." + args.get(2);
        synchronized (state)
        {
            if (key.equals("0.1.0"))
            {
                return new Reply(0, state.firmwareVersion);
            }
            Map<String, Integer> versions = (Map<String, Integer>) state.extra.get("moduleVersions");
            Integer version = versions == null ? null : versions.get(key);
            return version == null ? new Reply(1) : new Reply(0, version);
        }
    }

    // one entry a component: name, version, whether it is enabled; the scan library (SCAN) runs
    // on the CPU's firmware and is enabled while it is the library installed last
    @SuppressWarnings("unchecked")
    private static Reply packageEntries(DeviceState state)
    {
        Vector<Object> entries = new Vector<>();
        synchronized (state)
        {
            String lib = (String) state.extra.getOrDefault("scanLib", "SCAN");
            entries.add(new Vector<Object>(List.of("SCAN", state.firmwareVersion, lib.equalsIgnoreCase("SCAN"))));
            Map<Integer, Integer> versions = (Map<Integer, Integer>) state.extra.getOrDefault("firmwareVersions", Map.of());
            versions.forEach((type, version) -> entries.add(new Vector<Object>(List.of(Integer.toHexString(type), version, true))));
        }
        return new Reply(0, entries);
    }

    // firmware version, PLC id and part number, big-endian
    private static Reply linkData(DeviceState state) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (state)
        {
            out.writeInt(state.firmwareVersion);
            out.writeInt(state.plcId);
            out.writeUTF(state.partNumber);
        }
        return new Reply(0, bytes.toByteArray());
    }

    private static Reply disposeSession(DeviceState state)
    {
        synchronized (state)
        {
            state.groups.clear();
        }
        return new Reply(0);
    }
}
