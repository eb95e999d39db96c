/*
 * Binds the operands of instructions that address hardware ports, IPv4 addresses, string buffers
 * and boolean outputs into the value and operand slots that BaseInstruction provides. Port names
 * are looked up in one of two per-project registries. bindFwPortAndNumber uses PortRegistry and
 * binds without further checks, while bindPortChecked and bindPortWithValidation use
 * CmPortRegistry and also test the name against PortManager's port lists. Misses and failed checks
 * are reported through the compile context's logError rather than thrown, so compilation goes on
 * and the affected slots are left unset. Reflection helpers call named no-arg getters on the bound
 * AdcInstruction to collect operands for binding.
 */
package unnamed;

import com.renlalio.apps.pac.util.PortManager;
import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.instruction.InstructionCatalog;
import com.renlalio.common.model.plc.AdcCpuModule;
import com.renlalio.common.model.plc.AdcPortKey;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcArrayTag;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import unnamed.Diagnostics.ErrorCode;

/**
 * Extension of {@link BaseInstruction} providing PLC-port-specific
 * operand binding and diagnostics.
 *
 * <p>This class adds:
 * <ul>
 *   <li>Diagnostic error reporting via the compile context with named
 *       {@link Diagnostics.ErrorCode} constants</li>
 *   <li>{@link PortKeyLookup}-based port resolution</li>
 *   <li>Dynamic method invocation for instruction introspection</li>
 *   <li>PLC port hardware mapping — resolving logical port names to firmware
 *       port locations and port numbers</li>
 * </ul>
 */
public abstract class AbstractPortInstruction extends BaseInstruction {

    /**
     * Construct a top-level port-bound instruction with no default operand.
     *
     * @param context     the compile context
     * @param displayName the instruction display name
     * @param instruction the bound instruction
     */
    public AbstractPortInstruction(CompileContext context, String displayName, AdcInstruction instruction) {
        // Passes a null default operand, so the four-argument constructor keeps whatever default
        // the superclass construction assigned.
        this(context, displayName, instruction, null);
    }

    /**
     * Construct a top-level port-bound instruction with an explicit default operand.
     *
     * @param context        the compile context
     * @param displayName    the instruction display name
     * @param instruction    the bound instruction metadata
     * @param defaultOperand default operand holder, or {@code null} to use the context default
     */
    public AbstractPortInstruction(CompileContext context, String displayName, AdcInstruction instruction,
            OperandHolder defaultOperand) {
        super(context, displayName, instruction);
        // A non-null holder replaces the inherited default; a null one leaves it untouched.
        if (defaultOperand != null) {
            setDefaultOperand(defaultOperand);
        }
        setTopLevel(true);
    }

    /**
     * Construct a top-level port-bound instruction associated with a task.
     *
     * @param context     the compile context
     * @param displayName the instruction display name
     * @param taskType    task type constant
     * @param taskName    task name
     */
    public AbstractPortInstruction(CompileContext context, String displayName, int taskType, String taskName) {
        super(context, displayName, taskType, taskName);
        setTopLevel(true);
    }

    /**
     * Look up a port key by port name in the {@link PortRegistry}.
     */
    private AdcPortKey findBsPortKey(String portName) {
        // Used only by bindFwPortAndNumber, which binds without the protocol-type check.
        return lookupPortKey(portName, PortRegistry.forProject(getContext().getProject()));
    }

    /**
     * Look up a port key by port name in the {@link CmPortRegistry}.
     */
    private AdcPortKey findCmPortKey(String portName) {
        // Used only by bindPortWithValidation, whose results are also checked against
        // PortManager's name lists.
        return lookupPortKey(portName, CmPortRegistry.of(getContext().getProject()));
    }

    /**
     * Do the actual port-name-to-key lookup against {@code portTab}; returns
     * {@code null} after raising {@code PORT_NOT_FOUND} on miss.
     */
    private AdcPortKey lookupPortKey(String portName, PortKeyLookup portTab) {
        // The registry value is cast to AdcPortKey. A miss logs PORT_NOT_FOUND with the name and
        // returns null, and every caller tests for null before binding anything.
        AdcPortKey key = (AdcPortKey) portTab.get(portName);

        if (key != null) {
            return key;
        }

        getContext().logError(ErrorCode.PORT_NOT_FOUND, portName);
        return null;
    }

    /**
     * Resolve a port name and bind the firmware port location to the instruction.
     */
    protected void bindFwPort(int fwPortIdx, String portName) {
        // Passing -1 as the number index means only the firmware port location is written.
        bindFwPortAndNumber(fwPortIdx, -1, portName);
    }

    /**
     * Bind a port that must be a MODBUS or ASCII port.
     */
    protected void bindPortAnyType(int fwPortIdx, String portName) {
        // Type 0 makes the validation check the name against the serial port list.
        bindPortOfType(fwPortIdx, portName, 0);
    }

    /**
     * Bind a port with type check.
     *
     * @param portType 0 = MODBUS or ASCII, 1 = ASCII, 2 = MODBUS
     */
    protected void bindPortOfType(int fwPortIdx, String portName, int portType) {
        bindPortChecked(fwPortIdx, -1, portName, portType);
    }

    /**
     * Resolve a port name and bind both the firmware port location and port number.
     */
    protected void bindFwPortAndNumber(int fwPortIdx, int fwPortNumIdx, String portName) {
        AdcPortKey key = findBsPortKey(portName);

        if (key != null) {
            setValue(fwPortIdx, key.getFwPortLocation());

            // A negative index skips the port-number slot.
            if (fwPortNumIdx >= 0) {
                setValue(fwPortNumIdx, key.getPortNumber());
            }
        }
    }

    /**
     * Resolve a port name and bind the firmware port location and port number with type check.
     *
     * @param portType 0 = MODBUS or ASCII, 1 = ASCII, 2 = MODBUS
     */
    protected void bindPortChecked(int fwPortIdx, int fwPortNumIdx, String portName, int portType) {
        // Passing false makes any type error name an "instruction" rather than a "device".
        bindPortWithValidation(fwPortIdx, fwPortNumIdx, portName, portType, false);
    }

    /**
     * Bind port operands with type validation.
     *
     * <p>Resolves the port key from the name, binds the firmware port location
     * and optionally the port number, and verifies that the port belongs to
     * the requested protocol type group.
     *
     * @param fwPortIdx    the operand index to receive the port location
     * @param fwPortNumIdx the operand index to receive the port number, or negative to skip
     * @param portName     the port name to resolve
     * @param portType     0 = MODBUS or ASCII, 1 = ASCII, 2 = MODBUS
     * @param devicePort   {@code true} to report errors for a device rather than an instruction
     */
    protected void bindPortWithValidation(int fwPortIdx, int fwPortNumIdx, String portName, int portType,
            boolean devicePort) {

        // If the name is not found, PORT_NOT_FOUND has already been logged and no slot is written.
        AdcPortKey key = findCmPortKey(portName);

        if (key != null) {
            // Type 1 checks the ASCII list and type 2 the MODBUS list. Any other non-zero value
            // leaves portNames null, so the check is skipped and the port is bound without an
            // error.
            if (portType != 0) {
                List<String> portNames = null;
                String typeName = "<unknown>";

                switch (portType) {
                    case 1:
                        typeName = "ASCII";
                        portNames = PortManager.getInstance().getAsciiPortNames();
                        break;

                    case 2:
                        typeName = "MODBUS";
                        portNames = PortManager.getInstance().getModbusPortNames();
                        break;
                }

                // A null list from PortManager skips the check. An empty list leaves foundType
                // false, so INVAL_PORT_TYPE is logged.
                if (portNames != null) {
                    boolean foundType = false;
                    // foundType is overwritten on every pass, but the break on the first match
                    // means it ends true only if some entry equals the name exactly, with case
                    // significant.
                    for (String name : portNames) {
                        foundType = name.equals(portName);

                        if (foundType) {
                            break;
                        }
                    }

                    if (!foundType) {
                        // The arguments are the port name, "device" or "instruction" depending on
                        // devicePort, and the type name chosen in the switch.
                        getContext().logError(ErrorCode.INVAL_PORT_TYPE,
                                        portName, devicePort ? "device" : "instruction", typeName);
                    }
                }
            } else {
                // Type 0 accepts any name present in the serial port list.
                List<String> portNames = PortManager.getInstance().getSerialPortNames();

                if (portNames != null) {
                    boolean foundType = false;
                    for (String name : portNames) {
                        foundType = name.equals(portName);

                        if (foundType) {
                            break;
                        }
                    }

                    if (!foundType) {
                        // The two protocol names go in as a single argument in the position where
                        // the other branch passes one type name.
                        getContext().logError(ErrorCode.INVAL_PORT_TYPE,
                                        portName,
                                        devicePort ? "device" : "instruction",
                                        "MODBUS' or 'ASCII");
                    }
                }
            }

            // The port is bound even after a type error has been logged, so the instruction's
            // slots are always filled once the name resolves.
            setValue(fwPortIdx, key.getFwPortLocation());

            if (fwPortNumIdx >= 0) {
                setValue(fwPortNumIdx, key.getPortNumber());
            }
        }
    }

    /**
     * Invoke a no-arg method by name on this instruction and return the result.
     */
    protected Object evaluateInstructionMethod(String methodName, Object defaultValue) {
        // Every exception is swallowed, including the Diagnostics that invokeMethodByName throws
        // when no public no-arg method has that name. A null result also yields defaultValue.
        try {
            AdcInstruction instruction = getInstruction();
            Object result = invokeMethodByName(getContext(), methodName, instruction, null);

            return (result == null ? defaultValue : result);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * If the given operand's tag is an array reference, return the unwrapped
     * inner array-tag reference operand. Otherwise return {@code operand}.
     */
    protected AdcDataOperand unwrapArrayOperand(AdcDataOperand operand) {
        // A null operand is returned as null. The array test uses getData rather than getTag, and
        // any non-array operand passes through unchanged.
        if (operand != null) {
            Object tag = operand.getData();
            if (tag instanceof AdcArrayTag) {
                return ((AdcArrayTag)tag).getArrayTagRef();
            }
        }

        return operand;
    }

    /**
     * Verify the current CPU module against the given predicate, raising an
     * error if the test fails.
     */
    protected boolean checkCpuModule(Predicate<AdcCpuModule> test) {
        // The predicate receives the CPU module of the context's PLC. On failure, the error text
        // is built from the catalog shortcut registered for the instruction's runtime class.
        if (test.test(getContext().getPlc().getCpuModule())) {
            return true;
        }

        getContext().logError(ErrorCode.ITEM_NOT_SUPPORTED,
                    "The '" + InstructionCatalog.Instruction.getInstruction(getInstruction().getClass()).getShortCut() + "' instruction");

        return false;
    }

    /**
     * Validate and bind an array of boolean operands; reports errors when
     * derived tags are used.
     */
    protected void bindBooleanOperands(AdcDataOperand[] operands, int[] target) {
        // target must hold at least operands.length indices, since operands[i] is bound to slot
        // target[i].
        for (int i = 0; i < operands.length; i++) {
            AdcDataOperand operand = operands[i];

            // Null entries skip the derived-tag check but are still passed to bindOperandAt. A
            // derived tag is reported, yet it is still bound.
            if (operand != null) {
                AdcAbstractTag tag = operand.getTag();

                if (tag.isDerivedTag()) {
                    getContext().logError(ErrorCode.DERIVED_TAG, tag.getTagName());
                }
            }

            bindOperandAt(target[i], operand, OperandCategory.CAT_BOOLEAN_OUT);
        }
    }

    /**
     * Invoke each named no-arg method on the instruction, collect the resulting
     * operands, and bind them via {@link #bindBooleanOperands(AdcDataOperand[], int[])}.
     */
    protected void bindNamedOperands(String[] methodNames, int[] target) {
        AdcDataOperand[] operands = new AdcDataOperand[methodNames.length];

        for (int i = 0; i < methodNames.length; i++) {
            // With a null default, a failed or missing getter leaves a null entry, which
            // bindBooleanOperands then binds as null.
            operands[i] = (AdcDataOperand)evaluateInstructionMethod(methodNames[i], null);
        }

        bindBooleanOperands(operands, target);
    }

    /**
     * Resolve the given hostname to an IPv4 address packed into a 32-bit int and bind.
     */
    protected void bindIpAddress(String hostname, int offset, boolean strict) {
        // 0 is what gets bound for a null, empty or unresolvable host.
        int addr = 0;

        // A null or empty host logs NULL_STR only in strict mode, and is otherwise bound as 0
        // silently. A host that cannot be resolved logs INVAL_IP_ADDR in either mode.
        if (hostname != null && !hostname.isEmpty()) {
            try {
                byte[] b = InetAddress.getByName(hostname).getAddress();
                addr = ((b[0] & 0xFF) << 24) |
                       ((b[1] & 0xFF) << 16) |
                       ((b[2] &0xFF) << 8) |
                       (b[3] & 0xFF);
            } catch (Exception e) {
                getContext().logError(ErrorCode.INVAL_IP_ADDR, hostname);
            }
        } else if (strict) {
            getContext().logError(ErrorCode.NULL_STR);
        }

        setValue(offset, addr);
    }

    /**
     * Bind a string-typed source or destination operand together with its buffer size.
     */
    protected int bindStringOperand(AdcDataOperand op, int index, int action,
            boolean strict, Object... checkArgs) {
        // The constant 1 is appended to the caller's error arguments on a copy, the same way
        // reportIf does. The operand and size are still bound afterwards.
        if (strict && (op == null)) {
            checkArgs = Arrays.copyOf(checkArgs, checkArgs.length + 1);
            checkArgs[checkArgs.length - 1] = 1;
            getContext().logError(ErrorCode.NULL_TAG, checkArgs);
        }

        // Uses two consecutive slots: the operand at index and the buffer size at index+1.
        // Starting at 4, for example, writes slots 4 and 5 and returns 6, so calls can be chained.
        // Action 0 selects the string-input category, and any other action selects string-output.
        setOperand(index++, ((op != null) ? bindOperandChecked(op, action) : null),
                (action == 0) ? OperandCategory.CAT_STRING_IN : OperandCategory.CAT_STRING_OUT);

        // The size is 0 when there is no operand or the operand carries no tag.
        int size = ((op != null && op.containsTag()) ? op.getTag().getDataSize() : 0);
        setValue(index++, size);

        return index;
    }

}
