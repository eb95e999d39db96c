/*
 * The type of a structured-text expression as the checker and the instruction table see it: the
 * set of tag data type numbers (see AdcTagDefine.TagDataType) that a value of this type may have,
 * with a structure type name for structures. PredefinedType names the sets that parameters and
 * literals use, ArrayOperand is the type of one operand (a tag's own type, or a set with a
 * structure name), and CaseRange is the set of values that CASE labels cover. Types narrow by
 * intersection (merge, restrictTo); a type whose set spans more than one kind of value (bit,
 * number, string, structure) is a template, whose concrete type is still to be learned.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcTagDefine.TagDataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntPredicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public interface ExprType {

	/** A representative data type number, the one a new tag of this type gets; 0 for none. */
	int getDataType();

	/** The data type numbers a value of this type may have. */
	default Set<Integer> getDataTypes() {
		return getDataType() == 0 ? Set.of() : Set.of(getDataType());
	}

	/** The structure type name, "" for any structure, or null when no structure is meant. */
	default String getStructureTypeName() {
		return null;
	}

	/** Whether a tag of the given data type may stand where this type is expected. */
	default boolean admits(int dataType) {
		return holds(this, dataType);
	}

	/** Whether the type's set holds the data type; a structure name holds every structure. */
	private static boolean holds(ExprType type, int dataType) {
		return type.getDataTypes().contains(dataType)
			|| type.getStructureTypeName() != null && TagTypes.isStructureType(dataType);
	}

	default boolean isArray() {
		return !getDataTypes().isEmpty() && getDataTypes().stream().allMatch(TagTypes::isArrayType);
	}

	default boolean isStructure() {
		return !getDataTypes().isEmpty() && getDataTypes().stream().allMatch(TagTypes::isStructureType);
	}

	/** True when the types span more than one kind of value, so the concrete type is still open. */
	default boolean isTemplate() {
		return ValueKind.kinds(this).size() > 1;
	}

	/**
	 * The common part of two expectations, for example NUMBER and INTEGER give INTEGER. A null
	 * other leaves this type; no common type throws IllegalArgumentException naming both.
	 */
	default ExprType merge(ExprType other, String name) {
		if (other == null || other == this) {
			return this;
		}
		String structure = getStructureTypeName();
		String otherStructure = other.getStructureTypeName();
		if (structure != null && otherStructure != null && !structure.isEmpty() && !otherStructure.isEmpty()
			&& !structure.equalsIgnoreCase(otherStructure)) {
			throw new IllegalArgumentException(conflict(other, name));
		}
		Set<Integer> common = getDataTypes().stream().filter(t -> holds(other, t)).collect(Collectors.toCollection(TreeSet::new));
		other.getDataTypes().stream().filter(t -> holds(this, t)).forEach(common::add);
		if (common.isEmpty()) {
			throw new IllegalArgumentException(conflict(other, name));
		}
		if (common.equals(getDataTypes()) && (otherStructure == null || otherStructure.isEmpty())) {
			return this;
		}
		if (common.equals(other.getDataTypes())) {
			return other;
		}
		return of(common, structure == null || structure.isEmpty() ? otherStructure : structure, false);
	}

	private String conflict(ExprType other, String name) {
		return "conflicting types " + this + " and " + other + (name == null ? "" : " for '" + name + "'");
	}

	/**
	 * Narrows this expectation to a tag of the given data type: the kind of value the tag holds
	 * (BOOLEAN, INTEGER, NUMBER, STRING) or the tag's own array or structure type. A tag this type
	 * does not admit throws IllegalArgumentException.
	 */
	default ExprType restrictTo(int dataType, String structureName, String tagName) {
		String structure = getStructureTypeName();
		if (!admits(dataType)
			|| structure != null && !structure.isEmpty() && !structure.equalsIgnoreCase(structureName)) {
			throw new IllegalArgumentException("invalid data type for tag '" + tagName + "', expecting " + this);
		}
		return of(dataType, structureName);
	}

	/** The type of one element of an array of this type. */
	default ExprType toElementType() {
		Set<Integer> elements = getDataTypes().stream().map(TagTypes::toElementType).collect(Collectors.toCollection(TreeSet::new));
		return elements.size() == 1 ? of(elements.iterator().next(), getStructureTypeName()) : of(elements, getStructureTypeName(), true);
	}

	/** The type of the one and two dimensional arrays whose elements have this type. */
	default ExprType toArrayType() {
		Set<Integer> arrays = getDataTypes().stream()
			.flatMap(t -> Stream.of(TagTypes.ofRank(TagTypes.toElementType(t), 1), TagTypes.ofRank(TagTypes.toElementType(t), 2)))
			.filter(TagDataType::isValidTypeNumber)
			.collect(Collectors.toCollection(TreeSet::new));
		return of(arrays, getStructureTypeName(), false);
	}

	/**
	 * The type of an arithmetic result over operands of this and the other type: a number when
	 * either may be a float, an integer for two integers. Otherwise the concrete one of the two.
	 */
	default ExprType combine(ExprType other) {
		if (other == null) {
			return this;
		}
		if (ValueKind.allNumeric(this) && ValueKind.allNumeric(other)) {
			return ValueKind.anyFloat(this) || ValueKind.anyFloat(other) ? PredefinedType.NUMBER : PredefinedType.INTEGER;
		}
		return isTemplate() && !other.isTemplate() ? other : this;
	}

	/** Whether a value of one type may be used as the other: a common data type, or two numbers. */
	default boolean isCompatible(ExprType other) {
		return other != null
			&& (getDataTypes().stream().anyMatch(other::admits) || other.getDataTypes().stream().anyMatch(this::admits)
				|| ValueKind.allNumeric(this) && ValueKind.allNumeric(other));
	}

	/** The check of an argument against a parameter type. */
	default boolean isCompatibleWith(ExprType type) {
		return isCompatible(type);
	}

	/** Close enough to be operands of one operator: the same kind of value, or a common type. */
	default boolean isSimilar(ExprType other) {
		return isCompatible(other)
			|| other != null && ValueKind.kinds(this).equals(ValueKind.kinds(other));
	}

	/** The kind of value this type stands for, so that any tag holding such a value may take it. */
	default ExprType toFormalType() {
		Set<ValueKind> kinds = ValueKind.kinds(this);
		if (isArray() || isStructure() || kinds.size() != 1) {
			return this;
		}
		return ValueKind.anyFloat(this) ? PredefinedType.NUMBER : kinds.iterator().next().scalar();
	}

	/**
	 * The type that a target receiving a value of this type is checked against: it admits what
	 * this type admits, but a tag made for the target is one the program can write.
	 */
	default ExprType toOutputType() {
		ExprType type = this == PredefinedType.INTEGER ? PredefinedType.INTEGER_OUT : this;
		Set<Integer> writable = type.getDataTypes().stream().filter(t -> !TagTypes.isReadOnlyType(t)).collect(Collectors.toCollection(TreeSet::new));
		if (writable.isEmpty() || writable.size() == type.getDataTypes().size()) {
			return type;
		}
		return new ExprType() {
			@Override
			public int getDataType() {
				return type.getDataType();
			}

			@Override
			public Set<Integer> getDataTypes() {
				return writable;
			}

			@Override
			public String getStructureTypeName() {
				return type.getStructureTypeName();
			}

			@Override
			public boolean admits(int dataType) {
				return type.admits(dataType);
			}

			@Override
			public String toString() {
				return type.toString();
			}
		};
	}

	/** What a tag created for a value of this type is made of. */
	default TypeSpec getDataTypeSpec() {
		int type = getDataType();
		return new TypeSpec(getDataTypes(), TagTypes.toElementType(type), TagTypes.rank(type), getStructureTypeName());
	}

	/** The type of a value with the given data type number, as the checker narrows tags to. */
	static ExprType of(int dataType) {
		return of(dataType, null);
	}

	private static ExprType of(int dataType, String structureName) {
		if (dataType == 0) {
			return PredefinedType.UNKNOWN;
		}
		if (TagTypes.isArrayType(dataType) || TagTypes.isStructureType(dataType)) {
			return new ArrayOperand(List.of(dataType), TagTypes.isStructureType(dataType) ? structureName : null);
		}
		return TagTypes.isFloatType(dataType) ? PredefinedType.NUMBER : ValueKind.of(dataType).scalar();
	}

	/**
	 * The named type with exactly these data types, or with widen the smallest named type that
	 * holds them all; otherwise an ArrayOperand of the set.
	 */
	private static ExprType of(Set<Integer> dataTypes, String structureName, boolean widen) {
		if (structureName == null || structureName.isEmpty()) {
			Stream<PredefinedType> named = Stream.of(PredefinedType.values())
				.filter(type -> type != PredefinedType.INTEGER_OUT && type != PredefinedType.UNKNOWN);
			var found = widen
				? named.filter(type -> type.getDataTypes().containsAll(dataTypes)).min(Comparator.comparingInt(type -> type.getDataTypes().size()))
				: named.filter(type -> type.getDataTypes().equals(dataTypes)).findFirst();
			if (found.isPresent()) {
				return found.get();
			}
		}
		return new ArrayOperand(new ArrayList<>(dataTypes), structureName);
	}

	/** The kinds of value a data type number can hold. */
	enum ValueKind {
		BIT, NUMBER, STRING, STRUCTURE;

		/** The scalar type of this kind; integers stand for numbers. */
		ExprType scalar() {
			return switch (this) {
				case BIT -> PredefinedType.BOOLEAN;
				case NUMBER -> PredefinedType.INTEGER;
				case STRING -> PredefinedType.STRING;
				default -> PredefinedType.ANY;
			};
		}

		static ValueKind of(int dataType) {
			return TagTypes.isBitType(dataType) ? BIT
				: TagTypes.isStringType(dataType) ? STRING
				: TagTypes.isStructureType(dataType) ? STRUCTURE
				: NUMBER;
		}

		static Set<ValueKind> kinds(ExprType type) {
			return type.getDataTypes().stream().map(ValueKind::of).collect(Collectors.toSet());
		}

		static boolean allNumeric(ExprType type) {
			return kinds(type).equals(Set.of(NUMBER));
		}

		static boolean anyFloat(ExprType type) {
			return type.getDataTypes().stream().anyMatch(TagTypes::isFloatType);
		}
	}

	/**
	 * The named types. Each is the set of data type numbers whose element matches a test and whose
	 * rank lies in a range; INTEGER_OUT, the target of an integer value, holds integers but admits
	 * every number.
	 */
	enum PredefinedType implements ExprType {
		UNKNOWN(t -> false, 0, 0),
		ANY(t -> true, 0, 0),
		BOOLEAN(TagTypes::isBitType, 0, 0),
		INTEGER(PredefinedType::isInteger, 0, 0),
		INTEGER_OUT(PredefinedType::isInteger, 0, 0) {
			@Override
			public boolean admits(int dataType) {
				return NUMBER.admits(dataType);
			}
		},
		NUMBER(t -> isInteger(t) || TagTypes.isFloatType(t), 0, 0),
		BOOL_INT(t -> TagTypes.isBitType(t) || isInteger(t), 0, 0),
		BOOL_NUM(t -> TagTypes.isBitType(t) || isInteger(t) || TagTypes.isFloatType(t), 0, 0),
		STRING(TagTypes::isStringType, 0, 0),
		INT8(t -> isInteger(t) && bytes(t) == 1, 0, 0),
		INT16(t -> isInteger(t) && bytes(t) == 2, 0, 0),
		INT32(t -> isInteger(t) && bytes(t) == 4, 0, 0),
		INT16_32(t -> isInteger(t) && bytes(t) >= 2, 0, 0),
		ANY_ARRAY(t -> true, 1, 2),
		ANY_COMBO_ARRAY(t -> !TagTypes.isStringType(t) && !TagTypes.isStructureType(t), 1, 2),
		ARRAY_1D(t -> true, 1, 1),
		NUM_ARRAY(t -> isInteger(t) || TagTypes.isFloatType(t), 1, 2),
		BOOL_1D_ARRAY(TagTypes::isBitType, 1, 1),
		INT_1D_ARRAY(PredefinedType::isInteger, 1, 1),
		INT8_1D_ARRAY(t -> isInteger(t) && bytes(t) == 1, 1, 1),
		INT16_1D_ARRAY(t -> isInteger(t) && bytes(t) == 2, 1, 1),
		INT32_1D_ARRAY(t -> isInteger(t) && bytes(t) == 4, 1, 1),
		INT16_32_1D_ARRAY(t -> isInteger(t) && bytes(t) >= 2, 1, 1);

		private final Set<Integer> dataTypes;

		PredefinedType(IntPredicate element, int minRank, int maxRank) {
			Set<Integer> types = new TreeSet<>();
			Arrays.stream(TagDataType.values())
				.mapToInt(TagDataType::getTypeNumber)
				.filter(t -> t != 0 && TagTypes.rank(t) >= minRank && TagTypes.rank(t) <= maxRank && element.test(TagTypes.toElementType(t)))
				.forEach(types::add);
			dataTypes = Collections.unmodifiableSet(types);
		}

		private static boolean isInteger(int dataType) {
			return TagTypes.isNumericType(dataType) && !TagTypes.isBitType(dataType) && !TagTypes.isFloatType(dataType);
		}

		private static int bytes(int dataType) {
			return TagDataType.getEnum(dataType).getElementBytes();
		}

		@Override
		public Set<Integer> getDataTypes() {
			return dataTypes;
		}

		/**
		 * The type a new tag of this type gets: a float for numbers that may be floats, otherwise
		 * the first of bit, 32 bit integer and string that the set holds, else its first type.
		 */
		@Override
		public int getDataType() {
			int rank = dataTypes.isEmpty() ? 0 : TagTypes.rank(dataTypes.iterator().next());
			IntPredicate held = e -> dataTypes.contains(TagTypes.ofRank(e, rank));
			int element = held.test(63) && !held.test(14) ? 63
				: IntStream.of(14, 43, 113).filter(held).findFirst()
					.orElse(dataTypes.isEmpty() ? 0 : TagTypes.toElementType(dataTypes.iterator().next()));
			return element == 0 ? 0 : TagTypes.ofRank(element, rank);
		}
	}

	/** The type of one operand: a list of data types, with a structure type name for structures. */
	class ArrayOperand implements ExprType {
		private final Set<Integer> dataTypes;
		private final String structureName;

		public ArrayOperand(List<Integer> dataTypes, String structureName) {
			this.dataTypes = Collections.unmodifiableSet(new TreeSet<>(dataTypes));
			this.structureName = structureName;
		}

		@Override
		public Set<Integer> getDataTypes() {
			return dataTypes;
		}

		@Override
		public String getStructureTypeName() {
			return structureName;
		}

		@Override
		public int getDataType() {
			return dataTypes.isEmpty() ? (structureName == null ? 0 : 300) : dataTypes.iterator().next();
		}

		@Override
		public String toString() {
			return structureName != null && !structureName.isEmpty() ? structureName
				: dataTypes.stream().map(t -> TagDataType.getEnum(t).name()).collect(Collectors.joining("|"));
		}
	}

	/**
	 * The integer values that CASE labels cover, as closed ranges. A label that is no integer, or
	 * a range whose start lies above its end, is invalid and covers nothing; two sets whose values
	 * meet are an invalid combination.
	 */
	class CaseRange implements ExprType {
		private final List<long[]> ranges = new ArrayList<>();
		private String error;

		public CaseRange(String value) {
			this(value, value);
		}

		public CaseRange(String low, String high) {
			try {
				long from = TagElement.parseIntLiteral(low);
				long to = TagElement.parseIntLiteral(high);
				if (from > to) {
					error = "invalid case range '" + low + ".." + high + "'";
				} else {
					ranges.add(new long[] { from, to });
				}
			} catch (NumberFormatException e) {
				error = "invalid case label '" + (low.equals(high) ? low : low + ".." + high) + "'";
			}
		}

		/** The values of both; first may be null. */
		public CaseRange(CaseRange first, CaseRange second) {
			if (first != null) {
				ranges.addAll(first.ranges);
			}
			for (long[] range : second.ranges) {
				if (ranges.stream().anyMatch(r -> r[0] <= range[1] && range[0] <= r[1])) {
					error = "duplicate case label value in '" + (range[0] == range[1] ? "" + range[0] : range[0] + ".." + range[1]) + "'";
				}
				ranges.add(range);
			}
		}

		public boolean isValid() {
			return error == null;
		}

		public String getError() {
			return error;
		}

		@Override
		public int getDataType() {
			return PredefinedType.INTEGER.getDataType();
		}

		@Override
		public Set<Integer> getDataTypes() {
			return PredefinedType.INTEGER.getDataTypes();
		}
	}

	/**
	 * The data type and structure name a new tag gets, with the rank that the uses of the tag
	 * show; the types offered are the element types of those that the checker inferred, at that
	 * rank.
	 */
	class TypeSpec extends DataTypeSpec {
		private final String structureName;

		TypeSpec(Set<Integer> inferred, int elementType, int rank, String structureName) {
			super(inferred.stream().map(TagTypes::toElementType).distinct().toList());
			setDefaultType(elementType);
			for (int i = 0; i < rank; i++) {
				addArrayDimension();
			}
			this.structureName = structureName;
		}

		@Override
		public String getStructureTypeName() {
			return structureName == null ? "" : structureName;
		}
	}
}
