/*
 * A compile message: an error code with its arguments, a level, and the source position that the
 * compile context held when it was made. It is thrown where compiling cannot go on (a recursive or
 * too deep call, a failed reflective call) and otherwise collected by the context's report.
 */
package unnamed;

import java.text.MessageFormat;

public class Diagnostics extends RuntimeException {

	/** How bad a message is; a fault is a failure of the compiler itself */
	public enum ErrorLevel {
		error,
		fault
	}

	/** The message kinds, each with its text; {n} stands for the n-th argument */
	public enum ErrorCode {
		NULL_TAG("A required tag is missing"),
		UNDEFINED_TAG("Tag ''{0}'' is not defined"),
		WRONG_NUM_IO_TAGS("The I/O tags of the module at group {0}, base {1}, slot {2} do not match its points"),
		NULL_STR("A required text is empty"),
		INVAL_IP_ADDR("Host ''{0}'' cannot be resolved to an IP address"),
		INTERNAL_ERROR("Internal error: {0}"),
		PROGRAM_PARSE_ERROR("{0}"),
		PORT_NOT_FOUND("Port ''{0}'' does not exist"),
		INVAL_PORT_TYPE("Port ''{0}'' of this {1} is not a ''{2}'' port"),
		INVAL_TAG_TYPE("Invalid data type {0} of tag ''{1}''"),
		DERIVED_TAG("Tag ''{0}'' is derived from another tag and cannot be written"),
		ITEM_NOT_SUPPORTED("{0} is not supported by this CPU"),
		HSO_NOT_ALLOWED("High-speed instructions are not allowed here"),
		HS_INSTRUCTION_NOT_SUPPORTED("The ''{0}'' instruction is not supported by module ''{1}''"),
		MOTION_MODULE_NOT_FOUND("Motion module ''{0}'' does not exist"),
		AMC_AXIS_NOT_CONFIG_ENC_FB("Axis ''{0}'' is not configured for encoder feedback"),
		SUBTASK_NOT_FOUND("Program ''{0}'' does not exist"),
		RECURSIVE_CALL("''{0}'' calls ''{1}'' recursively"),
		MAX_CALL_DEPTH_EXCEEDED("Calls are nested deeper than {0} levels"),
		TASK_MISSING_PROGRAM("Tasks without a program: {0}"),
		TAG_MEM_OVERFLOW("Tag memory overflow: {0} {1} {2}"),
		SIZE_ERR_DATA("Data size {0} exceeds the maximum of {1}"),
		SIZE_ERR_INST_BUFFERS("{0} uses more than the {1} buffers available"),
		INVAL_CONFIG_VERSION("{0} needs a newer firmware version"),
		AIN_BUFFER_OPTION_NOT_ALLOWED("{0} does not support the input buffer option"),
		DOWNLOAD_FAILED("Download to {0} failed: {1}");

		private final String text;

		ErrorCode(String text) {
			this.text = text;
		}

		String format(Object... args) {
			return MessageFormat.format(text, args);
		}
	}

	private final ErrorCode code;
	private final ErrorLevel level;
	private final int[] position;

	public Diagnostics(CompileContext context, ErrorCode code, ErrorLevel level, Object... args) {
		super(code.format(args));
		this.code = code;
		this.level = level;
		this.position = context == null ? null : context.getPositions().getPosition();
	}

	public ErrorCode getErrorCode() {
		return code;
	}

	/**
	 * The row and column the message points at, or null when the context had no position.
	 */
	public int[] getPosition() {
		return position;
	}
}
