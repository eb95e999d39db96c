/*
 * The command line the start reads: options spelled "-name" (the option's name in lower case with
 * dashes, e.g. -pac-ip-addr 10.0.0.5), each taking the next argument as its value when it takes
 * one, and a file name as the first argument that is no option. The start-up keys of AppOptions
 * are read the same way (-language, -country, -debug, -logfile, -laf).
 */
package unnamed;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

public class CommandLine implements AppOptions {

    /**
     * How many values an option takes: none, one that may be left out, or one.
     */
    private enum Arity { NONE, OPTIONAL, ONE }

    public enum Option {
        APP_VERSION(Arity.NONE),
        CONFIG_VERSIONS(Arity.OPTIONAL),
        SCAN_VERSION(Arity.ONE),
        PROJ_VERSION(Arity.ONE),
        HEADLESS(Arity.NONE),
        PAC_IP_ADDR(Arity.ONE),
        PAC_USB_IP(Arity.ONE),
        PAC_PROJ_DEST(Arity.ONE),
        CONVERT_PROJECT(Arity.ONE),
        RUNTIME_XFER(Arity.NONE),
        FIRMWARE_UPDATE(Arity.ONE);

        private final Arity arity;

        Option(Arity arity) {
            this.arity = arity;
        }
    }

    private final Map<Option, String> options = new EnumMap<>(Option.class);
    private final Map<Key, String> keys = new EnumMap<>(Key.class);
    private String fileName;

    /**
     * Throws IllegalArgumentException for an unknown option or one whose value is missing.
     */
    public CommandLine(String[] args) {
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (!arg.startsWith("-") || arg.length() < 2) {
                if (fileName == null) {
                    fileName = arg;
                }
                continue;
            }
            String name = arg.substring(1).replace('-', '_').toUpperCase();
            boolean hasNext = i + 1 < args.length && !args[i + 1].startsWith("-");
            Option option = find(Option.class, name);
            if (option != null) {
                if (option.arity == Arity.NONE) {
                    options.put(option, "");
                } else if (hasNext) {
                    options.put(option, args[++i]);
                } else if (option.arity == Arity.OPTIONAL) {
                    options.put(option, "");
                } else {
                    throw new IllegalArgumentException("Missing value for " + arg);
                }
                continue;
            }
            Key key = find(Key.class, name);
            if (key == null) {
                throw new IllegalArgumentException("Unknown option " + arg);
            }
            if (!hasNext) {
                throw new IllegalArgumentException("Missing value for " + arg);
            }
            keys.put(key, args[++i]);
        }
    }

    private static <E extends Enum<E>> E find(Class<E> type, String name) {
        for (E e : type.getEnumConstants()) {
            if (e.name().equals(name)) {
                return e;
            }
        }
        return null;
    }

    /**
     * The option's value: "" for an option given without one, null when it was not given.
     */
    public String getValue(Option option) {
        return options.get(option);
    }

    public boolean hasOption(Option option) {
        return options.containsKey(option);
    }

    @Override
    public String getValue(Key key) {
        return keys.get(key);
    }

    public boolean isHeadless() {
        return hasOption(Option.HEADLESS);
    }

    /**
     * The file named on the command line, null when none is.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * The path made absolute and normal; null for null.
     */
    public static String normalizePath(String path) {
        return path == null ? null : Path.of(path).toAbsolutePath().normalize().toString();
    }
}
