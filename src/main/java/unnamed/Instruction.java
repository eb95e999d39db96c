/*
 * Defines the catalog of built-in functions and function blocks that an expression language
 * offers. Each entry has a numeric code, a name, a category, a result type and typed parameters,
 * and the catalog serves lookup, editor completion and argument checking. Building the static
 * definitions list runs every constructor, and the main constructor registers each entry by code
 * and by name, so both lookup maps are complete once class initialization finishes. Parsed calls
 * go through bindArguments, which turns named arguments into a positional list in parameter order,
 * and through validateArguments, which checks argument types against that same parameter order.
 * FunctionParameter objects are built from groups of four values and carry each parameter's type,
 * whether it is required, and whether it is read, written or both.
 */
package unnamed;

import static com.renlalio.common.model.structures.PDSDefinitions.PDS.CTD;
import static com.renlalio.common.model.structures.PDSDefinitions.PDS.CTU;
import static com.renlalio.common.model.structures.PDSDefinitions.PDS.CTUD;
import static com.renlalio.common.model.structures.PDSDefinitions.PDS.RS;
import static com.renlalio.common.model.structures.PDSDefinitions.PDS.SR;
import static com.renlalio.common.model.structures.PDSDefinitions.PDS.TOF;
import static com.renlalio.common.model.structures.PDSDefinitions.PDS.TON;
import static com.renlalio.common.model.structures.PDSDefinitions.PDS.TP;
import static unnamed.ExprType.PredefinedType.*;

import com.renlalio.common.model.structures.PDSDefinitions;
import com.renlalio.common.model.tag.AdcTagDefine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.fife.ui.autocomplete.ParameterizedCompletion;

/**
 * All constructors are private and are called only from the definitions list, so every instance is
 * one of those entries. Callers reach them through getByCode, getByName or getAssigned, and each
 * entry is shared by every caller.
 */
public class Instruction {
	
	/**
	 * Groups instructions for display. toString yields the human-readable label rather than the
	 * constant name, so printing DATA_HANDLING shows "Data Handling" and LOGIC shows "Logical".
	 */
	public static enum Category {
		LOGIC("Logical"),
		MATH("Math"),
		STRING("String"),
		APPLICATION("Application"),
		ARRAY("Array"),
		DATA_HANDLING("Data Handling"),
		/**
		 * STANDARD is the only category built with formal set to true. It holds the counter, timer
		 * and set/reset entries created from BlockType, whose names come from PDS constants
		 * instead of the literal table.
		 */
		STANDARD("Standard", true),
		ADVANCED("Advanced");
		
		private String label;
		/**
		 * Stays false for every constant built with the one-argument constructor, so isFormal
		 * returns true only for STANDARD.
		 */
		private boolean formal;

		private Category(String label) {
			this.label = label;
		}
		private Category(String label, boolean formal) {
			this.label = label;
			this.formal = formal;
		}
		public boolean isFormal() {
			return formal;
		}
		/**
		 * Returns the label, so any list or combo box that renders a Category by toString shows
		 * the display text.
		 */
		public String toString() {
			return label;
		}
	}
	
	/**
	 * Supplies codes for the function-block entries. These entries have no literal to look up, so
	 * their name comes from the matching PDS constant, and their code comes from here.
	 */
	private static enum BlockType {
		CTU, CTD, CTUD, TON, TOF, TP, SR, RS; 
		private int type;
		private BlockType() {
			// Codes run from 0x1000 for CTU to 0x1007 for RS. That range lies above every
			// hexadecimal code in the definitions list, whose highest is 0x00a3, so the two ranges
			// never collide in instancesByCode. Reordering these constants changes the codes they
			// produce, and with them what getByCode returns.
			type = ordinal() + 0x1000;
		}
	}
	
	/**
	 * Filled by the main constructor as each definition is built. This field must stay declared
	 * before definitions, because static fields initialize in textual order. If the map were still
	 * null when the first constructor ran, class initialization would fail.
	 */
	private static Map<Integer, Instruction> instancesByCode = new HashMap<>();
	/**
	 * Keyed by the resolved name and matched case-sensitively, unlike the argument names in
	 * bindArguments. A later entry with the same name replaces an earlier one. An entry whose
	 * literal lookup returned null is stored under the null key, which HashMap permits.
	 */
	private static Map<String, Instruction> instancesByName = new HashMap<>();
	
	/**
	 * Appends editor guidance to the descriptions of the two ADVANCED entries. Like the maps, it
	 * must be initialized before definitions, which calls it while the list is built.
	 */
	private static UnaryOperator<String> hintSuffixer = hint -> 
	hint + ", right click and choose 'Edit Instruction', "
	     + "or put the cursor inside the function name and press Shift + Space";
	
	/**
	 * An immutable list built once during class initialization, and its order is the order
	 * getAssigned returns. Each entry's argument shape chooses its constructor: a Stream adds
	 * defaults, a BlockType with a PDS constant makes a function block, and leaving out the
	 * parameter list marks the entry as taking no arguments. Entries with a null result type
	 * return nothing and describe their result as "None". Parameter names starting with '&' are
	 * written by the call rather than read.
	 */
	private static final List<Instruction> definitions = List.of(
		new Instruction(0x0039, Category.LOGIC, "Falling edge detection", BOOLEAN, 
			"True if falling edge is detected", Stream.of(0x0001),
			FunctionParameter.create("input", "Watched input", BOOLEAN, true)),
		new Instruction(0x003a, Category.LOGIC, "Rising edge detection", BOOLEAN, 
			"True if rising edge is detected", Stream.of(0x0000),
			FunctionParameter.create("input", "input", BOOLEAN, true)),
			
		new Instruction(0x003b, Category.MATH, "&#x1D70B; constant", NUMBER, 
			"A constant number", FunctionParameter.create()),
		new Instruction(0x003c, Category.MATH, "Euler's constant", NUMBER, 
			"A constant number", FunctionParameter.create()),
		new Instruction(0x003d, Category.MATH, "Converts radians to degrees", NUMBER, 
			"A number", FunctionParameter.create("radians", "Number", NUMBER, true)),
		new Instruction(0x003e, Category.MATH, "Converts degrees to radians", NUMBER, 
			"A number", FunctionParameter.create("degrees", "Number", NUMBER, true)),
		new Instruction(0x003f, Category.MATH, "Sine value of angle in degrees", NUMBER, 
			"A number between -1 and 1", FunctionParameter.create("degrees", "Number", NUMBER, true)),
		new Instruction(0x0040, Category.MATH, "Cosine value of an angle in degrees", NUMBER, 
			"A number between -1 and 1", FunctionParameter.create("degrees", "Number", NUMBER, true)),
		new Instruction(0x0041, Category.MATH, "Tangent value of angle in degrees", NUMBER, 
			"A number", FunctionParameter.create("degrees", "Number not n*180 + 90", NUMBER, true)),
		new Instruction(0x0045, Category.MATH, "Sine value of angle in radians", NUMBER, 
			"A number between -1 and 1", FunctionParameter.create("radians", "Number", NUMBER, true)),
		new Instruction(0x0046, Category.MATH, "Cosine value of angle in radians", NUMBER, 
			"A number between -1 and 1", FunctionParameter.create("radians", "Number", NUMBER, true)),
		new Instruction(0x0047, Category.MATH, "Tangent value of angle in radians", NUMBER, 
			"A float", FunctionParameter.create("radians", "Number not n*\ud835\udf0b + \ud835\udf0b/2", NUMBER, true)),
		new Instruction(0x0042, Category.MATH, "Arcsine value in degrees", NUMBER, 
			"A number between -90 and 90", FunctionParameter.create("value", "Number between -1 and 1", NUMBER, true)),
		new Instruction(0x0043, Category.MATH, "Arccosine value in degrees", NUMBER, 
			"A number between 0 and 180", FunctionParameter.create("value", "Number between -1 and 1", NUMBER, true)),
		new Instruction(0x0044, Category.MATH, "Arctangent value in degrees", NUMBER, 
			"A number between -90 and 90", FunctionParameter.create("value", "Number", NUMBER, true)),
		new Instruction(0x0048, Category.MATH, "Arcsine value in radians", NUMBER, 
			"A number between -\ud835\udf0b/2 and \ud835\udf0b/2", FunctionParameter.create("value", "Number between -1 and 1", NUMBER, true)),
		new Instruction(0x0049, Category.MATH, "Arccosine value in radians", NUMBER, 
			"A number between 0 and \ud835\udf0b", FunctionParameter.create("value", "Number between -1 and 1", NUMBER, true)),
		new Instruction(0x004a, Category.MATH, "Arctangent value in radians", NUMBER, 
			"A number between -\ud835\udf0b/2 and \ud835\udf0b/2", FunctionParameter.create("value", "Number", NUMBER, true)),
		new Instruction(0x004b, Category.MATH, "Rounds value down to nearest integer", INTEGER, 
			"An integer", FunctionParameter.create("value", "Number", NUMBER, true)),
		new Instruction(0x004c, Category.MATH, "Rounds value up to nearest integer", INTEGER, 
			"An integer", FunctionParameter.create("value", "Number", NUMBER, true)),
		new Instruction(0x004d, Category.MATH, "Rounds value to provided decimal points using standard conventions", NUMBER, 
			"A number", FunctionParameter.create(
					"value", "Number", NUMBER, true,
					"decimal_points", "Decimal points to round to", NUMBER, true)),
		new Instruction(0x004e, Category.MATH, "Rounds value up to provided decimal points", NUMBER, 
			"A number", FunctionParameter.create(
					"value", "Number", NUMBER, true,
					"decimal_points", "Decimal points to round to", NUMBER, true)),
		new Instruction(0x004f, Category.MATH, "Rounds value down to provided decimal points", NUMBER, 
			"A number", FunctionParameter.create(
					"value", "Number", NUMBER, true,
					"decimal_points", "Decimal points to round to", NUMBER, true)),
		new Instruction(0x0050, Category.MATH, "Truncates floating point number to an integer", INTEGER, 
			"An integer", FunctionParameter.create("value", "Number", NUMBER, true)),
		new Instruction(0x0051, Category.MATH, "logarithm to base 10", NUMBER, 
			"A number", FunctionParameter.create("value", "Number", NUMBER, true)),
		new Instruction(0x0052, Category.MATH, "Natural log", NUMBER, 
			"A number", FunctionParameter.create("value", "Number", NUMBER, true)),
		new Instruction(0x0053, Category.MATH, "Absolute value", NUMBER, 
			"A number", Stream.of(INTEGER), FunctionParameter.create("value", "Number", NUMBER, true)),
		new Instruction(0x0054, Category.MATH, "Inverse value that is equal to value * -1", NUMBER, 
			"A number", Stream.of(INTEGER), FunctionParameter.create("value", "Number", NUMBER, true)),
		new Instruction(0x0055, Category.MATH, "Square root", NUMBER, 
			"A number", FunctionParameter.create("value", "Number", NUMBER, true)),
		new Instruction(0x0056, Category.MATH, "Returns a randomized floating point value between 0 and 1", NUMBER, 
			"A number", FunctionParameter.create()),
		new Instruction(0x0057, Category.MATH, "Finds minimum value in a list", NUMBER, 
			"A number", Stream.of(INTEGER), FunctionParameter.create(
					"value1", "Value #1", NUMBER, true,
					"value2", "Value #2", NUMBER, true,
					"value3", "Value #3", NUMBER, false,
					"value4", "Value #4", NUMBER, false,
					"value5", "Value #5", NUMBER, false,
					"value6", "Value #6", NUMBER, false,
					"value7", "Value #7", NUMBER, false,
					"value8", "Value #8", NUMBER, false,
					"value9", "Value #9", NUMBER, false,
					"value10", "Value #10", NUMBER, false,
					"value11", "Value #11", NUMBER, false,
					"value12", "Value #12", NUMBER, false,
					"value13", "Value #13", NUMBER, false,
					"value14", "Value #14", NUMBER, false,
					"value15", "Value #15", NUMBER, false,
					"value16", "Value #16", NUMBER, false)),
		new Instruction(0x0058, Category.MATH, "Finds maximum value in a list", NUMBER, 
			"A number", Stream.of(INTEGER), FunctionParameter.create(
					"value1", "Value #1", NUMBER, true,
					"value2", "Value #2", NUMBER, true,
					"value3", "Value #3", NUMBER, false,
					"value4", "Value #4", NUMBER, false,
					"value5", "Value #5", NUMBER, false,
					"value6", "Value #6", NUMBER, false,
					"value7", "Value #7", NUMBER, false,
					"value8", "Value #8", NUMBER, false,
					"value9", "Value #9", NUMBER, false,
					"value10", "Value #10", NUMBER, false,
					"value11", "Value #11", NUMBER, false,
					"value12", "Value #12", NUMBER, false,
					"value13", "Value #13", NUMBER, false,
					"value14", "Value #14", NUMBER, false,
					"value15", "Value #15", NUMBER, false,
					"value16", "Value #16", NUMBER, false)),
		new Instruction(0x0059, Category.MATH, "Find average of a list of values", NUMBER, 
			"A number", FunctionParameter.create(
					"value1", "Value #1", NUMBER, true,
					"value2", "Value #2", NUMBER, true,
					"value3", "Value #3", NUMBER, false,
					"value4", "Value #4", NUMBER, false,
					"value5", "Value #5", NUMBER, false,
					"value6", "Value #6", NUMBER, false,
					"value7", "Value #7", NUMBER, false,
					"value8", "Value #8", NUMBER, false,
					"value9", "Value #9", NUMBER, false,
					"value10", "Value #10", NUMBER, false,
					"value11", "Value #11", NUMBER, false,
					"value12", "Value #12", NUMBER, false,
					"value13", "Value #13", NUMBER, false,
					"value14", "Value #14", NUMBER, false,
					"value15", "Value #15", NUMBER, false,
					"value16", "Value #16", NUMBER, false)),
		new Instruction(0x005a, Category.MATH, "Finds median of a list of values", NUMBER, 
			"A number", Stream.of(INTEGER), FunctionParameter.create(
					"value1", "Value #1", NUMBER, true,
					"value2", "Value #2", NUMBER, true,
					"value3", "Value #3", NUMBER, false,
					"value4", "Value #4", NUMBER, false,
					"value5", "Value #5", NUMBER, false,
					"value6", "Value #6", NUMBER, false,
					"value7", "Value #7", NUMBER, false,
					"value8", "Value #8", NUMBER, false,
					"value9", "Value #9", NUMBER, false,
					"value10", "Value #10", NUMBER, false,
					"value11", "Value #11", NUMBER, false,
					"value12", "Value #12", NUMBER, false,
					"value13", "Value #13", NUMBER, false,
					"value14", "Value #14", NUMBER, false,
					"value15", "Value #15", NUMBER, false,
					"value16", "Value #16", NUMBER, false)),
		new Instruction(0x005b, Category.MATH, "Finds standard deviation of a list of values", NUMBER, 
			"A number", FunctionParameter.create(
					"value1", "Value #1", NUMBER, true,
					"value2", "Value #2", NUMBER, true,
					"value3", "Value #3", NUMBER, false,
					"value4", "Value #4", NUMBER, false,
					"value5", "Value #5", NUMBER, false,
					"value6", "Value #6", NUMBER, false,
					"value7", "Value #7", NUMBER, false,
					"value8", "Value #8", NUMBER, false,
					"value9", "Value #9", NUMBER, false,
					"value10", "Value #10", NUMBER, false,
					"value11", "Value #11", NUMBER, false,
					"value12", "Value #12", NUMBER, false,
					"value13", "Value #13", NUMBER, false,
					"value14", "Value #14", NUMBER, false,
					"value15", "Value #15", NUMBER, false,
					"value16", "Value #16", NUMBER, false)),
		new Instruction(0x000d, Category.MATH, "Performs bitwise AND of two integers", INTEGER, 
			"A number", FunctionParameter.create(
					"value1", "Value #1", INTEGER, true,
					"value2", "Value #2", INTEGER, true)),
		new Instruction(0x000a, Category.MATH, "Performs bitwise OR of two integers", INTEGER, 
			"A number", FunctionParameter.create(
					"value1", "Value #1", INTEGER, true,
					"value2", "Value #2", INTEGER, true)),
		new Instruction(0x000b, Category.MATH, "Performs bitwise exclusive OR of two integers", INTEGER, 
			"A number", FunctionParameter.create(
					"value1", "Value #1", INTEGER, true,
					"value2", "Value #2", INTEGER, true)),
					
		new Instruction(0x005c, Category.STRING, "Finds string length", INTEGER, 
			"String length", FunctionParameter.create("string", "String", STRING, true)),
		new Instruction(0x005d, Category.STRING, "Extracts N number of leftmost characters from string", STRING, 
			"A result string", FunctionParameter.create(
					"string", "String", STRING, true,
					"N", "Number of leftmost characters", INTEGER, true)),
		new Instruction(0x005e, Category.STRING, "Extracts N number of rightmost characters from string", STRING, 
			"A result string", FunctionParameter.create(
					"string", "String", STRING, true,
					"N", "Number of rightmost characters", INTEGER, true)),
		new Instruction(0x005f, Category.STRING, "Finds string of characters of length L from position P in a string", STRING, 
			"A result string", FunctionParameter.create(
					"string", "String", STRING, true,
					"L", "Length of string", INTEGER, true,
					"P", "Starting position", INTEGER, true)),
		new Instruction(0x0060, Category.STRING, "Concatenates a list of strings", STRING, 
			"A concatenated string", FunctionParameter.create(
					"string1", "String #1", STRING, true,
					"string2", "String #2", STRING, true,
					"string3", "String #3", STRING, false,
					"string4", "String #4", STRING, false,
					"string5", "String #5", STRING, false,
					"string6", "String #6", STRING, false,
					"string7", "String #7", STRING, false,
					"string8", "String #8", STRING, false,
					"string9", "String #9", STRING, false,
					"string10", "String #10", STRING, false,
					"string11", "String #11", STRING, false,
					"string12", "String #12", STRING, false,
					"string13", "String #13", STRING, false,
					"string14", "String #14", STRING, false,
					"string15", "String #15", STRING, false,
					"string16", "String #16", STRING, false)),
		new Instruction(0x0061, Category.STRING, "Inserts string2 into string1 starting at position N", STRING, 
			"A result string", FunctionParameter.create(
					"string1", "String to be inserted", STRING, true,
					"string2", "Inserting string", STRING, true,
					"N", "Starting position", INTEGER, true)),
		new Instruction(0x0062, Category.STRING, "Deletes L characters in a string beginning at position N", STRING, 
			"A result string", FunctionParameter.create(
					"string", "String", STRING, true,
					"L", "Number of characters", INTEGER, true,
					"N", "Beginning position", INTEGER, true)),
		new Instruction(0x0063, Category.STRING, "Replaces L characters of string1 at position N with string2", STRING, 
			"A result string", FunctionParameter.create(
					"string1", "String to be replaced", STRING, true,
					"string2", "Replacing string", STRING, true,
					"L", "Number of characters", INTEGER, true,
					"N", "Beginning position", INTEGER, true)),
		new Instruction(0x0064, Category.STRING, "Finds starting position of the beginning of the first occurrence of string2 in string1", INTEGER, 
			"Position of the found string, 0 if not found", FunctionParameter.create(
					"string1", "String to be searched", STRING, true,
					"string2", "String to be found", STRING, true)),
		new Instruction(0x0065, Category.STRING, "Finds starting position of a hex value in string", INTEGER, 
			"Position of the found hex value, 0 if not found", FunctionParameter.create(
					"string", "String to be searched", STRING, true,
					"value", "Hex value to be found with range from 0 to 0xFFFF", INTEGER, true,
					"start", "Position in string to start search", INTEGER, true,
					"end", "Position in string to end search", INTEGER, true,
					"instance", "Number specifying which instance of value to find", INTEGER, true)),
		new Instruction(0x0066, Category.STRING, "Compares partial or entire contents of two strings", BOOLEAN, 
			"True if contents are equal", FunctionParameter.create(
					"string1", "String #1", STRING, true,
					"string2", "String #2", STRING, true,
					"string_length", "Number of characters to compare", INTEGER, true)),
		new Instruction(0x0067, Category.STRING, "Converts a string to a decimal number", NUMBER, 
			"A number", FunctionParameter.create("string", "String to be converted", STRING, true)),
		new Instruction(0x0068, Category.STRING, "Converts a decimal number to a left aligned string", STRING, 
			"A string", FunctionParameter.create(
					"input", "Number to be converted", NUMBER, true,
					"string_length", "Length of string", INTEGER, true,
					"decimal_points", "Constant, number of decimal points", INTEGER, true)),
		new Instruction(0x0069, Category.STRING, "Copies characters from a string to an integer array", INT_1D_ARRAY, 
			"An integer array", FunctionParameter.create("input", "A string", STRING, true)),
		new Instruction(0x006a, Category.STRING, "Copies byte values from an integer array to a string", STRING,
			"A string", FunctionParameter.create("input", "An integer array", INT_1D_ARRAY, true)),
		
		new Instruction(0x006b, Category.APPLICATION, "Maintains value within a range", NUMBER, 
			"A number", FunctionParameter.create(
					"min", "Minimum value", NUMBER, true,
					"input", "Input value", NUMBER, true,
					"max", "Maximum value", NUMBER, true)),
		new Instruction(0x006c, Category.APPLICATION, "Selects a value based on a flag", NUMBER,
			"First input value when flag is true, second otherwise", FunctionParameter.create(
					"flag", "Selection flag", BOOLEAN, true,
					"input_1", "Value #1", NUMBER, true,
					"input_2", "Value #2", NUMBER, true)),
		new Instruction(0x006d, Category.APPLICATION, "Sums the values for selected inputs", NUMBER,
			"Total of selected inputs", FunctionParameter.create(
					"input_1", "Value #1", NUMBER, true,
					"select_1", "Selection flag #1", BOOLEAN, true,
					"input_2", "Value #2", NUMBER, false,
					"select_2", "Selection flag #2", BOOLEAN, false,
					"input_3", "Value #3", NUMBER, false,
					"select_3", "Selection flag #3", BOOLEAN, false,
					"input_4", "Value #4", NUMBER, false,
					"select_4", "Selection flag #4", BOOLEAN, false,
					"input_5", "Value #5", NUMBER, false,
					"select_5", "Selection flag #5", BOOLEAN, false,
					"input_6", "Value #6", NUMBER, false,
					"select_6", "Selection flag #6", BOOLEAN, false,
					"input_7", "Value #7", NUMBER, false,
					"select_7", "Selection flag #7", BOOLEAN, false,
					"input_8", "Value #8", NUMBER, false,
					"select_8", "Selection flag #8", BOOLEAN, false)),
		
		new Instruction(0x006f, Category.ARRAY, "Finds the median of array elements", NUMBER, 
			"A number", Stream.of(0, 3, 4, 63), 
			FunctionParameter.create(
					"array", "Array with elements to be calculated", NUM_ARRAY, true,
					"start_col", "Starting column index", INTEGER, true,
					"end_col", "Ending column index", INTEGER, true,
					"start_row", "Starting row index", INTEGER, false,
					"end_row", "Ending row index", INTEGER, false,
					"ignore_less", "Value below which elements are ignored", NUMBER, false,
					"ignore_greater", "Value above which elemnets are ignored", NUMBER, false,
					"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		new Instruction(0x0070, Category.ARRAY, "Finds the smallest element of an array", NUMBER, 
			"A number", Stream.of(0, 3, 2, 63),
			FunctionParameter.create(
					"array", "Array with elements to be searched", NUM_ARRAY, true,
					"start_col", "Starting column index", INTEGER, true,
					"end_col", "Ending column index", INTEGER, true,
					"start_row", "Starting row index", INTEGER, false,
					"end_row", "Ending row index", INTEGER, false,
					"ignore_less", "Value below which elements are ignored", NUMBER, false,
					"ignore_greater", "Value above which elemnets are ignored", NUMBER, false,
					"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		new Instruction(0x0071, Category.ARRAY, "Finds the largest element of an array", NUMBER, 
			"A number", Stream.of(0, 3, 1, 63),
			FunctionParameter.create(
					"array", "Array with elements to be searched", NUM_ARRAY, true,
					"start_col", "Starting column index", INTEGER, true,
					"end_col", "Ending column index", INTEGER, true,
					"start_row", "Starting row index", INTEGER, false,
					"end_row", "Ending row index", INTEGER, false,
					"ignore_less", "Value below which elements are ignored", NUMBER, false,
					"ignore_greater", "Value above which elemnets are ignored", NUMBER, false,
					"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		new Instruction(0x0072, Category.ARRAY, "Finds the number of array elements greater than a value", NUMBER, 
			"A number", Stream.of(0, 4, 5, 43),
			FunctionParameter.create(
					"array", "Array with elements to be searched", NUM_ARRAY, true,
					"start_col", "Starting column index", INTEGER, true,
					"end_col", "Ending column index", INTEGER, true,
					"greater_than", "Value above which elements are counted", NUMBER, true,
					"start_row", "Starting row index", INTEGER, false,
					"end_row", "Ending row index", INTEGER, false,
					"ignore_less", "Value below which elements are ignored", NUMBER, false,
					"ignore_greater", "Value above which elemnets are ignored", NUMBER, false,
					"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		new Instruction(0x0073, Category.ARRAY, "Finds the number of array elements less than a value", NUMBER, 
			"A number", Stream.of(0, 4, 6, 43),
			FunctionParameter.create(
					"array", "Array with elements to be searched", NUM_ARRAY, true,
					"start_col", "Starting column index", INTEGER, true,
					"end_col", "Ending column index", INTEGER, true,
					"less_than", "Value below which elements are counted", NUMBER, true,
					"start_row", "Starting row index", INTEGER, false,
					"end_row", "Ending row index", INTEGER, false,
					"ignore_less", "Value below which elements are ignored", NUMBER, false,
					"ignore_greater", "Value above which elemnets are ignored", NUMBER, false,
					"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		new Instruction(0x0074, Category.ARRAY, "Finds the standard deviation of array elements", NUMBER, 
			"A number", Stream.of(0, 3, 7, 63),
			FunctionParameter.create(
					"array", "Array with elements to be calculated", NUM_ARRAY, true,
					"start_col", "Starting column index", INTEGER, true,
					"end_col", "Ending column index", INTEGER, true,
					"start_row", "Starting row index", INTEGER, false,
					"end_row", "Ending row index", INTEGER, false,
					"ignore_less", "Value below which elements are ignored", NUMBER, false,
					"ignore_greater", "Value above which elemnets are ignored", NUMBER, false,
					"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		new Instruction(0x0075, Category.ARRAY, "Sums the elements of an array", NUMBER, 
			"A number", Stream.of(0, 3, 0, 63),
			FunctionParameter.create(
					"array", "Array with elements to be calculated", NUM_ARRAY, true,
					"start_col", "Starting column index", INTEGER, true,
					"end_col", "Ending column index", INTEGER, true,
					"start_row", "Starting row index", INTEGER, false,
					"end_row", "Ending row index", INTEGER, false,
					"ignore_less", "Value below which elements are ignored", NUMBER, false,
					"ignore_greater", "Value above which elemnets are ignored", NUMBER, false,
					"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		new Instruction(0x0076, Category.ARRAY, "Finds the average of array elements", NUMBER, 
			"A number", Stream.of(0, 3, 3, 63),
			FunctionParameter.create(
					"array", "Array with elements to be calculated", NUM_ARRAY, true,
					"start_col", "Starting column index", INTEGER, true,
					"end_col", "Ending column index", INTEGER, true,
					"start_row", "Starting row index", INTEGER, false,
					"end_row", "Ending row index", INTEGER, false,
					"ignore_less", "Value below which elements are ignored", NUMBER, false,
					"ignore_greater", "Value above which elemnets are ignored", NUMBER, false,
					"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		new Instruction(0x0077, Category.ARRAY, "Fills array with a value. Note: use TRUE or FALSE to fill Boolean arrays", null, 
			"None", Stream.of(1, 4),
			FunctionParameter.create(
					"input", "Value to fill an array", ANY, true,
					"array", "Array with elements to be filled", ANY_ARRAY, true,
					"start_col", "Starting column index", INTEGER, true,
					"end_col", "Ending column index", INTEGER, true,
					"start_row", "Starting row index", INTEGER, false,
					"end_row", "Ending row index", INTEGER, false,
					"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		new Instruction(0x0078, Category.ARRAY, 
			"Shifts array values to the right by one element (for example: value in element N moves to element N - 1)", null, 
			"None", FunctionParameter.create(
					"array", "One dimentional Array", ARRAY_1D, true,
					"start_col", "Starting column index", INTEGER, true,
					"end_col", "Ending column index", INTEGER, true,
					"inflow", "Value to fill the element without value from last element", NUMBER, true,
					"&outflow", "Element Value without a next elemen to fill", NUMBER, true)),
		new Instruction(0x0079, Category.ARRAY, 
			"Shifts array values to the left by one element (for example: value in element N moves to element N + 1)",  null, 
			"None", FunctionParameter.create(
					"array", "One dimentional Array", ARRAY_1D, true,
					"start_col", "Starting column index", INTEGER, true,
					"end_col", "Ending column index", INTEGER, true,
					"inflow", "Value to fill the element without value from last element", NUMBER, true,
					"&outflow", "Element Value without a next elemen to fill", NUMBER, true)),
		new Instruction(0x007a, Category.ARRAY, 
			"Rotates array values to the right by one element (for example: value in element N moves to element N - 1)",  null, 
			"None", FunctionParameter.create(
					"array", "One dimentional Array", ARRAY_1D, true,
					"start_col", "Starting column index", INTEGER, true,
					"end_col", "Ending column index", INTEGER, true)),
		new Instruction(0x007b, Category.ARRAY, 
			"Rotates array values to the left by one element (for example: value in element N moves to element N + 1)",  null, 
			"None", FunctionParameter.create(
					"array", "One dimentional Array", ARRAY_1D, true,
					"start_col", "Starting column index", INTEGER, true,
					"end_col", "Ending column index", INTEGER, true)),
		new Instruction(0x007c, Category.ARRAY, "Copies values from one array to another array", null, 
			"None", Stream.of(0, 5, 1, 7),
			FunctionParameter.create(
					"source_array", "Source array", ANY_COMBO_ARRAY, true,
					"destination_array", "Destination array", ANY_COMBO_ARRAY, true,
					"src_start_col", "Source starting column index", INTEGER, true,
					"src_end_col", "Source ending column index", INTEGER, true,
					"dest_start_col", "Destination starting column index", INTEGER, true,
					"src_start_row", "Source starting row index", INTEGER, false,
					"src_end_row", "Source ending row index", INTEGER, false,
					"dest_start_row", "Destination starting row index", INTEGER, false,
					"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		new Instruction(0x006e, Category.ARRAY, "Performs bitwise/binary copy", null, 
			"None", Stream.of(0, 5, 1, 7),
			FunctionParameter.create(
					"source_array", "Source array", NUM_ARRAY, true,
					"destination_array", "Destination array", NUM_ARRAY, true,
					"src_start_col", "Source starting column index", INTEGER, true,
					"src_end_col", "Source ending column index", INTEGER, true,
					"dest_start_col", "Destination starting column index", INTEGER, true,
					"src_start_row", "Source starting row index", INTEGER, false,
					"src_end_row", "Source ending row index", INTEGER, false,
					"dest_start_row", "Destination starting row index", INTEGER, false,
					"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		new Instruction(0x007d, Category.ARRAY, "Packs values from a Boolean array into an integer array", null, 
			"None", Stream.of(0, -1, 1, -1),
			FunctionParameter.create(
					"source_array", "Source Boolean array", BOOL_1D_ARRAY, true,
					"destination_array", "Destination integer array", INT_1D_ARRAY, true,
					"src_start_col", "Source starting column index", INTEGER, true,
					"src_end_col", "Source ending column index", INTEGER, true,
					"dest_start_col", "Destination starting column index", INTEGER, true,
					"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		new Instruction(0x007e, Category.ARRAY, "Packs 8 bit values of an integer array into a 16 bit integer array", null, 
			"None", Stream.of(0, -1, 1, -1),
			FunctionParameter.create(
					"source_array", "Source integer array", INT_1D_ARRAY, true,
					"destination_array", "Destination 16 bit integer array", INT16_1D_ARRAY, true,
					"src_start_col", "Source starting column index", INTEGER, true,
					"src_end_col", "Source ending column index", INTEGER, true,
					"dest_start_col", "Destination starting column index", INTEGER, true,
					"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		new Instruction(0x007f, Category.ARRAY, "Packs 8 bit values of an integer array into a 32 bit integer array", null, 
			"None", Stream.of(0, -1, 1, -1),
			FunctionParameter.create(
					"source_array", "Source integer array", INT_1D_ARRAY, true,
					"destination_array", "Destination 32 bit integer array", INT32_1D_ARRAY, true,
					"src_start_col", "Source starting column index", INTEGER, true,
					"src_end_col", "Source ending column index", INTEGER, true,
					"dest_start_col", "Destination starting column index", INTEGER, true,
					"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		new Instruction(0x0080, Category.ARRAY, "Packs 16 bit values of an integer array into a 32 bit integer array", null,
			"None", Stream.of(0, -1, 1, -1),
			FunctionParameter.create(
					"source_array", "Source integer array", INT16_32_1D_ARRAY, true,
					"destination_array", "Destination 32 bit integer array", INT32_1D_ARRAY, true,
					"src_start_col", "Source starting column index", INTEGER, true,
					"src_end_col", "Source ending column index", INTEGER, true,
					"dest_start_col", "Destination starting column index", INTEGER, true,
					"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		new Instruction(0x0081, Category.ARRAY, "Unpacks 8 bit values from an integer array into a Boolean array", null, 
			"None", Stream.of(0, -1, 1, -1),
			FunctionParameter.create(
					"source_array", "Source integer array", INT_1D_ARRAY, true,
					"destination_array", "Destination integer array", BOOL_1D_ARRAY, true,
					"src_start_col", "Source starting column index", INTEGER, true,
					"src_end_col", "Source ending column index", INTEGER, true,
					"dest_start_col", "Destination starting column index", INTEGER, true,
					"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		new Instruction(0x0082, Category.ARRAY, "Unpacks 16 bit values of an integer array into an 8 bit integer array", null, 
			"None", Stream.of(0, -1, 1, -1),
			FunctionParameter.create(
					"source_array", "Source 16 bit integer array", INT16_1D_ARRAY, true,
					"destination_array", "Destination 8 bit integer array", INT8_1D_ARRAY, true,
					"src_start_col", "Source starting column index", INTEGER, true,
					"src_end_col", "Source ending column index", INTEGER, true,
					"dest_start_col", "Destination starting column index", INTEGER, true,
					"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		new Instruction(0x0083, Category.ARRAY, "Upacks 32 bit values of an integer array into a 8 bit integer array", null,
			"None", Stream.of(0, -1, 1, -1),
			FunctionParameter.create(
					"source_array", "Source 32 bit integer array", INT32_1D_ARRAY, true,
					"destination_array", "Destination 8 bit integer array", INT8_1D_ARRAY, true,
					"src_start_col", "Source starting column index", INTEGER, true,
					"src_end_col", "Source ending column index", INTEGER, true,
					"dest_start_col", "Destination starting column index", INTEGER, true,
					"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		new Instruction(0x0084, Category.ARRAY, "Upacks 32 bit values of an integer array into a 16 bit integer array", null,
			"None", Stream.of(0, -1, 1, -1),
			FunctionParameter.create(
				"source_array", "Source 32 bit integer array", INT32_1D_ARRAY, true,
				"destination_array", "Destination 16 bit integer array", INT16_1D_ARRAY, true,
				"src_start_col", "Source starting column index", INTEGER, true,
				"src_end_col", "Source ending column index", INTEGER, true,
				"dest_start_col", "Destination starting column index", INTEGER, true,
				"overflow", "Flag enabled when an index is out of bounds", BOOLEAN, false)),
		
		new Instruction(0x0086, Category.DATA_HANDLING, "Converts an integer to a float", NUMBER, 
			"A number", FunctionParameter.create("input", "An integer value", INTEGER, true)),
		new Instruction(0x0087, Category.DATA_HANDLING, "Converts a float to an integer", INTEGER,
			"An integer", FunctionParameter.create("input", "A float value", NUMBER, true)),
		new Instruction(0x0088, Category.DATA_HANDLING, "Converts a Boolean to an integer", INTEGER, 
			"An integer", FunctionParameter.create("input", "A Boolean value", BOOLEAN, true)),
		new Instruction(0x0085, Category.DATA_HANDLING, "Performs bitwise/binary copy", null, 
			"None", FunctionParameter.create(
					"source", "A number", NUMBER, true,
					"&destination", "A number", NUMBER, true)),
		new Instruction(0x0089, Category.DATA_HANDLING, "Shifts integer bit values to the left (for example: value in bit N moves to bit N + 1)", 
			INTEGER, "The shifted integer", FunctionParameter.create(
					"input", "Input value", INTEGER, true,
					"bits", "Number of bits to shift", INTEGER, true)),
		new Instruction(0x008a, Category.DATA_HANDLING, "Shifts integer bit values to the right (for example: value in bit N moves to bit N - 1)", 
			INTEGER, "The shifted integer", FunctionParameter.create(
					"input", "Input value", INTEGER, true,
					"bits", "Number of bits to shift", INTEGER, true)),
		new Instruction(0x008b, Category.DATA_HANDLING, "Rotates integer bit values to the left (for example: value in bit N moves to bit N + 1)", 
			INTEGER, "The rotated integer", FunctionParameter.create(
					"input", "Input value", INTEGER, true,
					"bits", "Number of bits to rotate", INTEGER, true)),
		new Instruction(0x008c, Category.DATA_HANDLING, "Rotates integer bit values to the right (for example: value in bit N moves to bit N - 1)", 
			INTEGER, "The rotated integer", FunctionParameter.create(
					"input", "Input value", INTEGER, true,
					"bits", "Number of bits to rotate", INTEGER, true)),
		new Instruction(0x008d, Category.DATA_HANDLING, "Absolute encoder 5 bits 32 pulses", INTEGER,
			"An number", FunctionParameter.create(
					"type", "constant, 0 - gray code, 1 - binary", INTEGER, true,
					"bit1", "Bit #1", BOOLEAN, true,
					"bit2", "Bit #2", BOOLEAN, true,
					"bit3", "Bit #3", BOOLEAN, true,
					"bit4", "Bit #4", BOOLEAN, true,
					"bit5", "Bit #5", BOOLEAN, true)),
		new Instruction(0x008e, Category.DATA_HANDLING, "Absolute encoder 6 bits 64 pulses", INTEGER,
			"An number", FunctionParameter.create(
					"type", "constant, 0 - gray code, 1 - binary", INTEGER, true,
					"bit1", "Bit #1", BOOLEAN, true,
					"bit2", "Bit #2", BOOLEAN, true,
					"bit3", "Bit #3", BOOLEAN, true,
					"bit4", "Bit #4", BOOLEAN, true,
					"bit5", "Bit #5", BOOLEAN, true,
					"bit6", "Bit #6", BOOLEAN, true)),
		new Instruction(0x008f, Category.DATA_HANDLING, "Absolute encoder 7 bits 128 pulses", INTEGER,
			"An number", FunctionParameter.create(
					"type", "constant, 0 - gray code, 1 - binary", INTEGER, true,
					"bit1", "Bit #1", BOOLEAN, true,
					"bit2", "Bit #2", BOOLEAN, true,
					"bit3", "Bit #3", BOOLEAN, true,
					"bit4", "Bit #4", BOOLEAN, true,
					"bit5", "Bit #5", BOOLEAN, true,
					"bit6", "Bit #6", BOOLEAN, true,
					"bit7", "Bit #7", BOOLEAN, true)),
		new Instruction(0x0090, Category.DATA_HANDLING, "Absolute encoder 8 bits 180 pulses", INTEGER,
			"An number", FunctionParameter.create(
					"type", "constant, 0 - gray code, 1 - binary", INTEGER, true,
					"bit1", "Bit #1", BOOLEAN, true,
					"bit2", "Bit #2", BOOLEAN, true,
					"bit3", "Bit #3", BOOLEAN, true,
					"bit4", "Bit #4", BOOLEAN, true,
					"bit5", "Bit #5", BOOLEAN, true,
					"bit6", "Bit #6", BOOLEAN, true,
					"bit7", "Bit #7", BOOLEAN, true,
					"bit8", "Bit #8", BOOLEAN, true)),
		new Instruction(0x0091, Category.DATA_HANDLING, "Absolute encoder 8 bits 256 pulses", INTEGER,
			"An number", FunctionParameter.create(
					"type", "constant, 0 - gray code, 1 - binary", INTEGER, true,
					"bit1", "Bit #1", BOOLEAN, true,
					"bit2", "Bit #2", BOOLEAN, true,
					"bit3", "Bit #3", BOOLEAN, true,
					"bit4", "Bit #4", BOOLEAN, true,
					"bit5", "Bit #5", BOOLEAN, true,
					"bit6", "Bit #6", BOOLEAN, true,
					"bit7", "Bit #7", BOOLEAN, true,
					"bit8", "Bit #8", BOOLEAN, true)),
		new Instruction(0x0092, Category.DATA_HANDLING, "Absolute encoder 9 bits 360 pulses", INTEGER,
			"An number", FunctionParameter.create(
					"type", "constant, 0 - gray code, 1 - binary", INTEGER, true,
					"bit1", "Bit #1", BOOLEAN, true,
					"bit2", "Bit #2", BOOLEAN, true,
					"bit3", "Bit #3", BOOLEAN, true,
					"bit4", "Bit #4", BOOLEAN, true,
					"bit5", "Bit #5", BOOLEAN, true,
					"bit6", "Bit #6", BOOLEAN, true,
					"bit7", "Bit #7", BOOLEAN, true,
					"bit8", "Bit #8", BOOLEAN, true,
					"bit9", "Bit #9", BOOLEAN, true)),
		new Instruction(0x0093, Category.DATA_HANDLING, "Absolute encoder 9 bits 512 pulses", INTEGER,
			"An number", FunctionParameter.create(
					"type", "constant, 0 - gray code, 1 - binary", INTEGER, true,
					"bit1", "Bit #1", BOOLEAN, true,
					"bit2", "Bit #2", BOOLEAN, true,
					"bit3", "Bit #3", BOOLEAN, true,
					"bit4", "Bit #4", BOOLEAN, true,
					"bit5", "Bit #5", BOOLEAN, true,
					"bit6", "Bit #6", BOOLEAN, true,
					"bit7", "Bit #7", BOOLEAN, true,
					"bit8", "Bit #8", BOOLEAN, true,
					"bit9", "Bit #9", BOOLEAN, true)),
		new Instruction(0x0094, Category.DATA_HANDLING, "Absolute encoder 10 bits 720 pulses", INTEGER,
			"An number", FunctionParameter.create(
					"type", "constant, 0 - gray code, 1 - binary", INTEGER, true,
					"bit1", "Bit #1", BOOLEAN, true,
					"bit2", "Bit #2", BOOLEAN, true,
					"bit3", "Bit #3", BOOLEAN, true,
					"bit4", "Bit #4", BOOLEAN, true,
					"bit5", "Bit #5", BOOLEAN, true,
					"bit6", "Bit #6", BOOLEAN, true,
					"bit7", "Bit #7", BOOLEAN, true,
					"bit8", "Bit #8", BOOLEAN, true,
					"bit9", "Bit #9", BOOLEAN, true,
					"bit10", "Bit #10", BOOLEAN, true)),
		new Instruction(0x0095, Category.DATA_HANDLING, "Absolute encoder 10 bits 1024 pulses", INTEGER,
			"An number", FunctionParameter.create(
					"type", "constant, 0 - gray code, 1 - binary", INTEGER, true,
					"bit1", "Bit #1", BOOLEAN, true,
					"bit2", "Bit #2", BOOLEAN, true,
					"bit3", "Bit #3", BOOLEAN, true,
					"bit4", "Bit #4", BOOLEAN, true,
					"bit5", "Bit #5", BOOLEAN, true,
					"bit6", "Bit #6", BOOLEAN, true,
					"bit7", "Bit #7", BOOLEAN, true,
					"bit8", "Bit #8", BOOLEAN, true,
					"bit9", "Bit #9", BOOLEAN, true,
					"bit10", "Bit #10", BOOLEAN, true)),
		new Instruction(0x0096, Category.DATA_HANDLING, "Absolute encoder 11 bits 2048 pulses", INTEGER,
			"An number", FunctionParameter.create(
					"type", "constant, 0 - gray code, 1 - binary", INTEGER, true,
					"bit1", "Bit #1", BOOLEAN, true,
					"bit2", "Bit #2", BOOLEAN, true,
					"bit3", "Bit #3", BOOLEAN, true,
					"bit4", "Bit #4", BOOLEAN, true,
					"bit5", "Bit #5", BOOLEAN, true,
					"bit6", "Bit #6", BOOLEAN, true,
					"bit7", "Bit #7", BOOLEAN, true,
					"bit8", "Bit #8", BOOLEAN, true,
					"bit9", "Bit #9", BOOLEAN, true,
					"bit10", "Bit #10", BOOLEAN, true,
					"bit11", "Bit #11", BOOLEAN, true)),
		new Instruction(0x0097, Category.DATA_HANDLING, "Absolute encoder 12 bits 4096 pulses", INTEGER,
			"An number", FunctionParameter.create(
					"type", "constant, 0 - gray code, 1 - binary", INTEGER, true,
					"bit1", "Bit #1", BOOLEAN, true,
					"bit2", "Bit #2", BOOLEAN, true,
					"bit3", "Bit #3", BOOLEAN, true,
					"bit4", "Bit #4", BOOLEAN, true,
					"bit5", "Bit #5", BOOLEAN, true,
					"bit6", "Bit #6", BOOLEAN, true,
					"bit7", "Bit #7", BOOLEAN, true,
					"bit8", "Bit #8", BOOLEAN, true,
					"bit9", "Bit #9", BOOLEAN, true,
					"bit10", "Bit #10", BOOLEAN, true,
					"bit11", "Bit #11", BOOLEAN, true,
					"bit12", "Bit #12", BOOLEAN, true)),
		new Instruction(0x0098, Category.DATA_HANDLING, "Packs bits into an integer", INTEGER,
			"An integer", FunctionParameter.create(
					"bit1", "Bit #1", BOOLEAN, false,
					"bit2", "Bit #2", BOOLEAN, false,
					"bit3", "Bit #3", BOOLEAN, false,
					"bit4", "Bit #4", BOOLEAN, false,
					"bit5", "Bit #5", BOOLEAN, false,
					"bit6", "Bit #6", BOOLEAN, false,
					"bit7", "Bit #7", BOOLEAN, false,
					"bit8", "Bit #8", BOOLEAN, false,
					"bit9", "Bit #9", BOOLEAN, false,
					"bit10", "Bit #10", BOOLEAN, false,
					"bit11", "Bit #11", BOOLEAN, false,
					"bit12", "Bit #12", BOOLEAN, false,
					"bit13", "Bit #13", BOOLEAN, false,
					"bit14", "Bit #14", BOOLEAN, false,
					"bit15", "Bit #15", BOOLEAN, false,
					"bit16", "Bit #16", BOOLEAN, false,
					"bit17", "Bit #17", BOOLEAN, false,
					"bit18", "Bit #18", BOOLEAN, false,
					"bit19", "Bit #19", BOOLEAN, false,
					"bit20", "Bit #20", BOOLEAN, false,
					"bit21", "Bit #21", BOOLEAN, false,
					"bit22", "Bit #22", BOOLEAN, false,
					"bit23", "Bit #23", BOOLEAN, false,
					"bit24", "Bit #24", BOOLEAN, false,
					"bit25", "Bit #25", BOOLEAN, false,
					"bit26", "Bit #26", BOOLEAN, false,
					"bit27", "Bit #27", BOOLEAN, false,
					"bit28", "Bit #28", BOOLEAN, false,
					"bit29", "Bit #29", BOOLEAN, false,
					"bit30", "Bit #30", BOOLEAN, false,
					"bit31", "Bit #31", BOOLEAN, false,
					"bit32", "Bit #32", BOOLEAN, false)),
		new Instruction(0x009c, Category.DATA_HANDLING, "Unpacks an integer into bits", null,
			"None", FunctionParameter.create(
					"input", "Input value", INTEGER, true,
					"&bit1", "Bit #1", BOOLEAN, false,
					"&bit2", "Bit #2", BOOLEAN, false,
					"&bit3", "Bit #3", BOOLEAN, false,
					"&bit4", "Bit #4", BOOLEAN, false,
					"&bit5", "Bit #5", BOOLEAN, false,
					"&bit6", "Bit #6", BOOLEAN, false,
					"&bit7", "Bit #7", BOOLEAN, false,
					"&bit8", "Bit #8", BOOLEAN, false,
					"&bit9", "Bit #9", BOOLEAN, false,
					"&bit10", "Bit #10", BOOLEAN, false,
					"&bit11", "Bit #11", BOOLEAN, false,
					"&bit12", "Bit #12", BOOLEAN, false,
					"&bit13", "Bit #13", BOOLEAN, false,
					"&bit14", "Bit #14", BOOLEAN, false,
					"&bit15", "Bit #15", BOOLEAN, false,
					"&bit16", "Bit #16", BOOLEAN, false,
					"&bit17", "Bit #17", BOOLEAN, false,
					"&bit18", "Bit #18", BOOLEAN, false,
					"&bit19", "Bit #19", BOOLEAN, false,
					"&bit20", "Bit #20", BOOLEAN, false,
					"&bit21", "Bit #21", BOOLEAN, false,
					"&bit22", "Bit #22", BOOLEAN, false,
					"&bit23", "Bit #23", BOOLEAN, false,
					"&bit24", "Bit #24", BOOLEAN, false,
					"&bit25", "Bit #25", BOOLEAN, false,
					"&bit26", "Bit #26", BOOLEAN, false,
					"&bit27", "Bit #27", BOOLEAN, false,
					"&bit28", "Bit #28", BOOLEAN, false,
					"&bit29", "Bit #29", BOOLEAN, false,
					"&bit30", "Bit #30", BOOLEAN, false,
					"&bit31", "Bit #31", BOOLEAN, false,
					"&bit32", "Bit #32", BOOLEAN, false)),
		new Instruction(0x0099, Category.DATA_HANDLING, "Packs 8 bit integers into a 16 bit integer (input1 is LSB and input2 is MSB)", INT16,
			"A 16 bit integer", FunctionParameter.create(
					"input1", "An integer value", INTEGER, false,
					"input2", "An integer value", INTEGER, false)),
		new Instruction(0x009a, Category.DATA_HANDLING, "Packs 8 bit integers into a 32 bit integer (input1 is LSB and input4 is MSB)", INT32,
			"A 32 bit integer", FunctionParameter.create(
					"input1", "An integer value", INTEGER, false,
					"input2", "An integer value", INTEGER, false,
					"input3", "An integer value", INTEGER, false,
					"input4", "An integer value", INTEGER, false)),
		new Instruction(0x009b, Category.DATA_HANDLING, "Packs 16 bit integers into a 32 bit integer (input1 is LSB and input2 is MSB)", INT32,
			"A 32 bit integer", FunctionParameter.create(
					"input1", "A 16 or 32 bit integer value", INT16_32, false,
					"input2", "A 16 or 32 bit integer value", INT16_32, false)),
		new Instruction(0x009d, Category.DATA_HANDLING, "Unpacks a 16 bit integer into 8 bit integers (output1 is LSB and output2 is MSB)", null,
			"None", FunctionParameter.create(
					"input", "A 16 bit integer value", INT16, true,
					"&output1", "8 bit integer output #1", INT8, false,
					"&output2", "8 bit integer output #2", INT8, false)),
		new Instruction(0x009e, Category.DATA_HANDLING, "Unpacks a 32 bit integer into 8 bit integers (output1 is LSB and output4 is MSB)", null,
			"None", FunctionParameter.create(
					"input", "A 32 bit integer value", INT32, true,
					"&output1", "8 bit integer output #1", INT8, false,
					"&output2", "8 bit integer output #2", INT8, false,
					"&output3", "8 bit integer output #3", INT8, false,
					"&output4", "8 bit integer output #4", INT8, false)),
		new Instruction(0x009f, Category.DATA_HANDLING, "Unpacks a 32 bit integer into 16 bit integers (output1 is LSB and output2 is MSB)", null,
			"None", FunctionParameter.create(
					"input", "A 32 bit integer value", INT32, true,
					"&output1", "16 bit integer output #1", INT16, false,
					"&output2", "16 bit integer output #2", INT16, false)),
		new Instruction(0x00a0, Category.DATA_HANDLING, "Converts Sign Plus Magnitude value to 2's Complement", INT16_32,
			"A 16 or 32 bit integer", FunctionParameter.create("input", "A 16 or 32 bit sign plus magnitude value", INT32, true)),
		new Instruction(0x00a1, Category.DATA_HANDLING, "Converts 2's Complement value to Sign Plus Magnitude", INT16_32,
			"A 16 or 32 bit integer", FunctionParameter.create("input", "A 16 or 32 bit 2's complement value", INT32, true)),
		
		new Instruction(BlockType.CTU, CTU, Category.STANDARD,	"Counts up", null,
			"None", FunctionParameter.create(
					CTU.getMemberName(0), "Count up input", BOOLEAN, true,
					CTU.getMemberName(1), "Reset input", BOOLEAN, true,
					CTU.getMemberName(2), "Preset value", INTEGER, true)	),
		new Instruction(BlockType.CTD, CTD, Category.STANDARD,	"Counts down", null,
			"None", FunctionParameter.create(
					CTD.getMemberName(0), "Count down input", BOOLEAN, true,
					CTD.getMemberName(1), "Load input (set CV to PV)", BOOLEAN, true,
					CTD.getMemberName(2), "Preset value", INTEGER, true)	),
		new Instruction(BlockType.CTUD, CTUD, Category.STANDARD,	"Counts up or down", null,
			"None", FunctionParameter.create(
					CTUD.getMemberName(0), "Count up input", BOOLEAN, true,
					CTUD.getMemberName(1), "Count down input", BOOLEAN, true,
					CTUD.getMemberName(2), "Reset input", BOOLEAN, true,
					CTUD.getMemberName(3), "Load input (set CV to PV)", BOOLEAN, true,
					CTUD.getMemberName(4), "Preset value", INTEGER, true)	),
		new Instruction(BlockType.TON, TON, Category.STANDARD,	"Timer on", null,
			"None", FunctionParameter.create(
					TON.getMemberName(0), "Timer enable", BOOLEAN, true,
					TON.getMemberName(1), "Preset time in milliseconds or time literal", INTEGER, true)	),
		new Instruction(BlockType.TOF, TOF, Category.STANDARD,	"Timer off", null,
			"None", FunctionParameter.create(
					TOF.getMemberName(0), "Timer enable", BOOLEAN, true,
					TOF.getMemberName(1), "Preset time in milliseconds or time literal", INTEGER, true)	),
		new Instruction(BlockType.TP, TP, Category.STANDARD,	"Pulse Timer", null,
			"None", FunctionParameter.create(
					TP.getMemberName(0), "Timer enable", BOOLEAN, true,
					TP.getMemberName(1), "Preset time in milliseconds or time literal", INTEGER, true)	),
		new Instruction(BlockType.SR, SR, Category.STANDARD,	"Set/Reset", null,
			"None", FunctionParameter.create(
					SR.getMemberName(0), "Set", BOOLEAN, true,
					SR.getMemberName(1), "Reset", BOOLEAN, true)	), 
		new Instruction(BlockType.RS, RS, Category.STANDARD,	"Reset/Set", null,
			"None", FunctionParameter.create(
					RS.getMemberName(0), "Set", BOOLEAN, true,
					RS.getMemberName(1), "Reset", BOOLEAN, true)	), 
		
		new Instruction(0x00a2, Category.ADVANCED, 
			hintSuffixer.apply("Invokes a Run When Called task<br>To assign a target task"), 
			null, "None"),
		new Instruction(0x00a3, Category.ADVANCED, 
			hintSuffixer.apply("Create a UDI instance<br>To setup the UDI instance"), 
			null, "None")
	);
	/**
	 * Looks up the name that the parser's literal table holds for a code and drops its first and
	 * last characters. A code with no registered literal yields null, and the entry is then
	 * registered under a null name.
	 */
	private static String lookupLiteralName(int code) {
		// Runs while definitions is being built, so whatever ProgramParser.literals holds at that
		// moment decides every non-block entry's name.
		var literalName = ProgramParser.literals.getLiteralName(code);
		return literalName == null ? null : literalName.substring(1, literalName.length() - 1);
	}
	
	/**
	 * Returns the definitions with a non-negative code, in declaration order, as an unmodifiable
	 * list. Every entry shown passes the filter, including the function blocks at 0x1000 and
	 * above.
	 */
	public static List<Instruction> getAssigned() {
		return definitions.stream().filter(ol -> ((Instruction) ol).code >= 0).toList();
	}
	/**
	 * Returns null for an unknown code. Function-block codes are the BlockType ordinal plus
	 * 0x1000, so getByCode(0x1003) finds the TON entry.
	 */
	public static Instruction getByCode(int code) {
		return instancesByCode.get(code);
	}
	/**
	 * Exact, case-sensitive match against the trimmed literal name or, for function blocks, the
	 * PDS constant's enum name. Returns null when no entry has that name.
	 */
	public static Instruction getByName(String name) {
		return instancesByName.get(name);
	}

	/**
	 * The initializer value is overwritten on every path, because every constructor chain ends in
	 * the main constructor, which assigns code.
	 */
	private int code = -1;
	private String name;
	private String description;
	/**
	 * Null for entries that return nothing; getDataTypeName turns that into an empty string.
	 */
	private ExprType dataType;
	private String returnDescription;
	private Category category;
	/**
	 * The declared order is the positional order used by validateArguments, bindArguments and
	 * parameterIndexes. It is the list handed in by the constructor, unmodifiable when it comes
	 * from FunctionParameter.create or the empty-list path.
	 */
	private List<FunctionParameter> parameters;
	/**
	 * Maps each parameter's name, without any leading '&' or '@', to its position. It is built in
	 * the main constructor, and if two parameters shared a name the later index would win.
	 */
	private Map<String, Integer> parameterIndexes = new HashMap<>();
	/**
	 * Set only by the constructor that takes a Stream. For every other entry it stays null, so
	 * getDefaults returns null and getDefault must not be called on such entries.
	 */
	private List<Object> defaults;
	/**
	 * True only for entries built with the five-argument constructor, which are the two ADVANCED
	 * ones. Entries given FunctionParameter.create() with no values also end up with an empty
	 * parameter list but keep this false.
	 */
	private boolean noArgs;

	/**
	 * Chains to the six-argument constructor first and then collects the defaults. The streams mix
	 * plain numbers and type constants depending on the entry, so the list is typed Object.
	 */
	private Instruction(int code, Category category, String description, ExprType dataType, 
			String returnDescription, Stream<Object> defaultsStream, List<FunctionParameter> parameters) {
		this(code, category, description, dataType, returnDescription, parameters);
		// Collected into a list that getDefaults hands out directly, so callers share this
		// instance's list.
		this.defaults = defaultsStream.collect(Collectors.toList());
	}
	/**
	 * Used for entries that take no argument list at all. They get an empty parameter list and the
	 * noArgs mark.
	 */
	private Instruction(int code, Category category, String description, ExprType dataType, String returnDescription) {
		this(code, category, description, dataType, returnDescription, Collections.emptyList());
		// Assigned after the chained call because this(...) must be the first statement. The main
		// constructor therefore runs with noArgs still false.
		this.noArgs = true;
	}
	/**
	 * Resolves the name from the literal table by code before delegating to the main constructor.
	 */
	private Instruction(int code, Category category, String description, ExprType dataType, 
			String returnDescription, List<FunctionParameter> parameters) {
		this(code, lookupLiteralName(code), category, description, dataType, returnDescription, parameters);
	}
	/**
	 * Function-block variant. The code comes from BlockType, the name from the PDS constant's enum
	 * name, and the description gains a sentence telling the user to replace the function name
	 * with a tag of that System Structure. For TON the text becomes "Timer on" followed by that
	 * sentence and the string form of the TON constant.
	 */
	private Instruction(BlockType blockType, PDSDefinitions.PDS pds, Category category, 
			String description, ExprType dataType, String returnDescription, List<FunctionParameter> parameters) {
		this(blockType.type, pds.name(), category, description +
			". The function name must be replaced by a tag of System Structure " + pds,
			dataType, returnDescription, parameters);
	}
	/**
	 * Every constructor chain ends here. Instance field initializers, such as code = -1 and the
	 * empty parameterIndexes map, run just before this body, so parameterIndexes already exists
	 * for the loop at its end.
	 */
	private Instruction(int code, String name, Category category, 
			String description, ExprType dataType, String returnDescription, List<FunctionParameter> parameters) {
		// Registers the instance before its other fields are assigned. A second entry with the
		// same code replaces the first in this map, while both remain in definitions.
		instancesByCode.put(code, this);
		this.code = code;
		instancesByName.put(name, this);
		this.name = name;
		this.description = description;
		this.dataType = dataType;
		this.returnDescription = returnDescription;
		this.category = category;
		this.parameters = parameters;

		// Indexes by getName(), which is the name after FunctionParameter has removed any '&' or
		// '@' prefix. For the shift-right array entry, "outflow" maps to 4 after array, start_col,
		// end_col and inflow.
		IntStream.range(0, parameters.size()).forEach(i -> parameterIndexes.put(parameters.get(i).getName(), i));
	}
	public String getName() {
		return name;
	}
	public String getDescription() {
		return description;
	}
	public ExprType getDataType() {
		return dataType;
	}
	/**
	 * Returns an empty string rather than null for entries that return nothing, so the result can
	 * be shown or concatenated directly.
	 */
	public String getDataTypeName() {
		return dataType == null ? "" : dataType.toString();
	}
	public String getReturnDescription() {
		return returnDescription;
	}
	public Category getCategory() {
		return category;
	}
	/**
	 * Returns the stored list itself, in declaration order, which is the order the binding and
	 * validation methods rely on.
	 */
	public List<FunctionParameter> getParameters() {
		return parameters;
	}
	public List<Object> getDefaults() {
		return defaults;
	}
	public Object getDefault(int i) {
		return defaults.get(i);
	}
	/**
	 * Names come without the '&' or '@' prefix, which is the form bindArguments matches against,
	 * ignoring case.
	 */
	public List<String> getParameterNames() {
		return parameters.stream().map(p -> p.getName()).toList();
	}
	/**
	 * Casts each stored type object back to ExprType. The FunctionParameter constructor only
	 * accepts an ExprType and passes it to the library as the type object, so the cast holds for
	 * every parameter.
	 */
	public List<ExprType> getParameterTypes() {
		return parameters.stream().map(p -> (ExprType) p.getTypeObject()).toList();
	}
	/**
	 * Lets callers tell an entry with no parameter list from one with an empty list, such as the
	 * constant entries. Both have zero parameters.
	 */
	public boolean isNoArgs() {
		return noArgs;
	}
	/**
	 * Checks argument types by position: the n-th argument is matched to the n-th declared
	 * parameter. A null element counts as omitted, which fits the null placeholders bindArguments
	 * leaves for skipped optional parameters. Throws IllegalArgumentException on the first missing
	 * required parameter, the first incompatible type, or any surplus arguments.
	 */
	public void validateArguments(List<? extends ExprType> arguments) {
		// Works on a copy so the caller's list is untouched while the iterator removes consumed
		// entries. Whatever is left after the loop is the surplus.
		List<? extends ExprType> remaining = new ArrayList<>(arguments);
		// Captured before any removal, so the error message below reports the original argument
		// count.
		int size = remaining.size();
		Iterator<? extends ExprType> iterator = remaining.iterator();
		ExprType argType;
		for (FunctionParameter parameter : parameters) {
			// Reset on each pass so that, once the arguments run out, later parameters see null
			// and only the required ones fail.
			argType = null;
			if (iterator.hasNext()) {
				argType = iterator.next();
				iterator.remove();
			}
			// For example, the minimum entry has two required and fourteen optional parameters, so
			// a call with a single argument fails here on 'value2'.
			if (parameter.isRequired() && argType == null)
				throw new IllegalArgumentException("missing required parameter: '" + parameter.getName() + "'");
			// Omitted or null arguments skip the type check. The message names the argument's type
			// through AdcTagDefine.TagDataType and the parameter's declared type through getType.
			if (argType != null && !argType.isCompatibleWith((ExprType) parameter.getTypeObject()))
				throw new IllegalArgumentException("incompatible parameter " + parameter.getName() + " type: '" + 
				AdcTagDefine.TagDataType.getEnum(argType.getDataType()) + "', expecting " + parameter.getType());
		}
		// Example: the degrees-to-radians entry has one parameter, so three arguments leave two
		// behind and the message reports 3 against 1.
		if (!remaining.isEmpty())
			throw new IllegalArgumentException("wrong number of parameters " + 
						size + ", expecting " + parameters.size());
	}
	/**
	 * Shows the resolved name, or null when the literal lookup found none for this code.
	 */
	public String toString() {
		return getName();
	}
	/**
	 * Turns name/value pairs into a list in declared parameter order. Names are matched ignoring
	 * case and must be the parameter names without any '&' or '@' prefix. Omitted optional
	 * parameters in the middle become null and trailing ones are dropped, so the result can be
	 * shorter than the parameter list. Example with the sum-of-selected-inputs entry: input_1,
	 * select_1, input_3 and select_3 bind as [input_1, select_1, null, null, input_3, select_3].
	 */
	public <S> List<S> bindArguments(List<Map.Entry<String, S>> arguments) {
		// The case-insensitive comparator makes "Value1" and "value1" the same key, for the
		// duplicate check and for every lookup below.
		Map<String, S> map = new TreeMap<>((s, s1) -> s.compareToIgnoreCase(s1));
		String key;
	    for (Map.Entry<String, S> entry: arguments) {
	    	key = entry.getKey();
	    	// Duplicate detection is case-insensitive as well, so passing both "N" and "n" throws
	    	// on the second.
	    	if (map.containsKey(key))
	    		throw new IllegalArgumentException("Duplicate parameter name: '" + key + "'");
	    	map.put(key, entry.getValue());
	    }
	    List<S> bound = new ArrayList<>();
		// Walks the parameters in declaration order and removes each matched name from the map.
		// When the walk ends, the map holds only names that matched no parameter.
		for (FunctionParameter parameter : parameters) {
			String name = parameter.getName();
			if (map.containsKey(name)) {
				bound.add(map.get(name));
				map.remove(name);
			} else if (parameter.isRequired()) {
				throw new IllegalArgumentException("Missing required parameter: '" + name + "'");
			} else if (!map.isEmpty()) { // placeholder for a skipped optional parameter
				bound.add(null);
			}
		}
		// Anything still in the map is a name no parameter has. The names are joined in the map's
		// case-insensitive sorted order, for example 'foo', 'Zed'.
		if (!map.isEmpty())
			throw new IllegalArgumentException("Invalid parameter(s): '" + 
				map.keySet().stream().collect(Collectors.joining("', '")) + "'");
		return bound;
	}

	/**
	 * Extends the autocomplete library's parameter so the same objects serve completion and
	 * argument checking. The ExprType is stored as the library's type object and read back with
	 * getTypeObject.
	 */
	public static class FunctionParameter extends ParameterizedCompletion.Parameter {

		// values come in groups of four: name, description, type, required
		static List<FunctionParameter> create(Object... values) {
			// Integer division drops any incomplete trailing group. With no values lastIndex is
			// -1, the range is empty, and the result is an empty, unmodifiable list.
			int lastIndex = values.length / 4 - 1;
			// Offset of the final group, used to flag that parameter as the last one for the
			// completion library. Eight values give offsets 0 and 4, and only the parameter at
			// offset 4 is flagged.
			int lastOffset = lastIndex * 4;
			// Each slot is cast to its expected type, so a group given in the wrong order fails
			// with ClassCastException during class initialization. A null required flag fails when
			// it is unboxed.
			return IntStream.rangeClosed(0, lastIndex).map(i -> i * 4)
				.mapToObj(offset -> new FunctionParameter(
						(String) values[offset], (String) values[offset+1], (ExprType) values[offset+2], (Boolean) values[offset+3], 
						offset == lastOffset)).toList();
		}

		/**
		 * Consulted by validateArguments and bindArguments. An optional parameter may be left out,
		 * or passed as null, without an error.
		 */
		private boolean required;
		/**
		 * Fixed once from the name's first character in the constructor, with no setters
		 * afterward.
		 */
		private boolean input, output;

		// a leading '&' marks an output-only parameter, '@' an input/output one; the prefix is not part of the name
		private FunctionParameter(String name, String description, ExprType dataType, boolean required, boolean last) {
			// The name must be non-empty, since charAt(0) throws StringIndexOutOfBoundsException
			// on an empty string. Only one prefix character is removed, so the stored name is what
			// getName, parameterIndexes and bindArguments all see.
			super(dataType, (name.charAt(0) == '&' || name.charAt(0) == '@') ? name.substring(1) : name, last);
			char charAt = name.charAt(0);
			// Every name except one starting with '&' counts as input, so a plain name and an '@'
			// name are both read by the call.
			input = charAt != '&';
			// For example, each '&bitN' parameter of the unpack-into-bits entry reports isOutput
			// true and isInput false.
			output = charAt == '&' || charAt == '@';
			// Stores the text on the library's parameter, next to the type object and the stripped
			// name passed to super.
			setDescription(description);
			this.required = required;
		}
		/**
		 * True for parameters whose group ended in true. validateArguments and bindArguments throw
		 * when such a parameter receives nothing.
		 */
		public boolean isRequired() {
			return required;
		}
		public boolean isInput() {
			return input;
		}
		public boolean isOutput() {
			return output;
		}
	}
}
