/*
 * Abstract base for instructions that refer to a ProgramSource and pass it parameters; it keeps a
 * name and a transient ParamFrame. A ParamFrame maps parameter offsets to AddressSource values and
 * holds one child frame per jump instruction in the target program, forming a tree whose parent
 * links yield a call stack. Frames are filled during code output through addParam and
 * addChildParamFrame. They are saved to XML by parameter name, refreshed against the target's
 * active tag dictionary by updateParams, and discarded by validateParamFrame when the tree no
 * longer matches the target's structure. As a MonitorSink, each frame caches decoded monitor
 * values and keeps the last non-empty set across a clear.
 */
package com.renlalio.common.model.instruction;

import com.renlalio.common.model.monitor.MonitorSink;
import com.renlalio.common.model.project.ProgramSource;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcDataType;
import com.renlalio.common.model.tag.ParamAssignment;
import com.renlalio.common.model.tag.ParamTag;
import com.renlalio.core.xml.GenericXmlAdapter;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import unnamed.AddressSource;
import unnamed.TagDictionary;
import unnamed.ErrorLogger;

public abstract class AdcJumpInstruction extends AdcFunctionBlock {

	private String name;
	private transient ParamFrame paramFrame;

	public AdcJumpInstruction() {
		name = "";
	}

	public AdcJumpInstruction(String name) {
		super(name);
		this.name = name;
	}

	public abstract ProgramSource getProgramSource();

	public abstract boolean existsProgramSource();

	@Override
	public String getDisplayName() {
		return getName();
	}

	@Override
	@XmlElement
	public String getName() {
		return name;
	}

	@XmlElement
	public ParamFrame getParamFrame() {
		return paramFrame;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Set<String> getSymbolNames() {
		return getSymbolNames(-1);
	}

	public void addSymbolName(String symbolName) {
		addSymbolName(-1, symbolName);
	}

	public void setParamFrame(AdcJumpInstruction.ParamFrame paramFrame) {
		this.paramFrame = paramFrame;
	}

	public void resetParamFrame() {
		// Discards any earlier frame and its children; the new frame starts empty and is owned by
		// this instruction.
		this.paramFrame = new ParamFrame(this);
	}

	// Drop cached frames once the instruction's target changes out from under
	// us; rebuild naturally happens at the next monitor-stopping compile.
	public void validateParamFrame() {
		// A null program source counts as a match, so the frame is kept when there is no target.
		if (paramFrame != null && !paramFrame.matchesProgramSource(getProgramSource())) {
			ErrorLogger.log(ErrorLogger.WARNING, "Cleared stale paramFrame for "
					+ getInstructionName() + " '" + getName()
					+ "' targeting '" + getDefinitionName() + "'. "
					+ "The frame will be rebuilt by the next monitor-stopping compile.");
			paramFrame = null;
		}
	}

	/* CODE OUTPUT RELATED METHODS */

	public void addParam(int param, AddressSource addr) {
		// Requires a frame to exist, for example from resetParamFrame; both this and
		// addChildParamFrame dereference it directly.
		paramFrame.addParam(param, addr);
	}

	public void addChildParamFrame(ParamFrame paramFrame) {
		// The child also gets its parent link set, which getCallStack and toString rely on.
		this.paramFrame.addChild(paramFrame);
	}

	public List<? extends ParamAssignment> getTagAssignments() {
		// Default for instructions without assignments; AdcInst_UDI overrides it.
		return Collections.emptyList();
	}

	@Override
	public Object copy( Object obj ) {
		// Copies only the name before delegating; the target's own paramFrame is left untouched.
		if (obj instanceof AdcJumpInstruction jumpInstr) {
			jumpInstr.name = this.name;
		}
		// no paramFrame
		return super.copy(obj);
	}

	public Map<ParamTag, AdcAbstractTag> getExpandedAssignments() {
		// A LinkedHashMap keeps assignment order. If the same ParamTag appears twice, the later
		// tag wins but the first position is kept.
		Map<ParamTag, AdcAbstractTag> paramTagMap = new LinkedHashMap<>();
		for (ParamAssignment pa : getTagAssignments()) {
			ParamTag param = pa.getParamTag();
			AdcDataOperand op = pa.getAssignedTag();
			if (param.isDeleted() || param.isStructure() || op == null)
				continue;
			paramTagMap.put(param, op.getTag());
		}
		return paramTagMap;
	}

	public abstract boolean isSelfContained();

	public abstract String getDefinitionName();

	public static class XmlParamFrameAdapter extends GenericXmlAdapter {

		@Override
		public Object unmarshal(Object obj) {
			// Params are stored by name; restore them as name-only placeholders
			@SuppressWarnings("unchecked")
			final Map<Object, Object> paramFrame = (Map<Object, Object>) super.unmarshal(obj);
			// Values are read as names and wrapped as AddressSource objects of size 0. They go
			// into a TreeMap, so offsets come back sorted, and a duplicate key keeps its first
			// entry. updateParams later swaps them for dictionary entries with the same name.
			return paramFrame.entrySet().stream()
					.collect(Collectors.toMap(x -> x.getKey(),
							x -> new AddressSource() {
								@Override
								public int getDataSize() {
									return 0;
								}

								@Override
								public String getName() {
									return (String) x.getValue();
								}
							}, (a, b) -> a, TreeMap::new));
		}

		@Override
		public Object marshal(Object obj) {
			@SuppressWarnings("unchecked")
			Map<Integer, String> paramMap = ((Map<Integer, AddressSource>) obj).entrySet().stream()
					.filter(e -> !e.getValue().isDeleted())
					.collect(Collectors.toMap(e -> e.getKey(),
							e -> ((AddressSource) e.getValue()).getName(),
							(a, b) -> a, TreeMap<Integer, String>::new));
			return super.marshal(paramMap);
		}
	}

	public static class ParamFrame implements MonitorSink {

		private AdcJumpInstruction owner;
		/**
		 * Offset to address. Insertion-ordered when built by addParam, sorted by offset after an
		 * XML round trip.
		 */
		private Map<Integer, AddressSource> params;
		private List<ParamFrame> children;
		/**
		 * Transient, so it is restored by setChildren after unmarshalling and by addChild during
		 * building.
		 */
		private transient ParamFrame parent;
		private transient boolean paramsUpdated;
		/**
		 * Index 0 receives the current monitor values; index 1 keeps a copy of the last non-empty
		 * set saved by clearMonitorValues. Inner keys are base-reference entries.
		 */
		private transient List<Map<AddressSource, Map<Map.Entry<Integer, Integer>, AdcDataType>>> monitorValueMaps;

		/**
		 * With no owner, getName returns "" and getProgramSource returns null until updateParams
		 * assigns one.
		 */
		public ParamFrame() {
			this.params = new LinkedHashMap<>();
			this.children = new ArrayList<>();
			this.monitorValueMaps = List.of(new HashMap<>(), new HashMap<>());
		}

		private ParamFrame( AdcJumpInstruction owner ) {
			this();
			this.owner = owner;
		}

		private void addParam( int offset, AddressSource addr ) {
			params.put(offset, addr);
		}

		@XmlElement
		@XmlJavaTypeAdapter(XmlParamFrameAdapter.class)
		public Map<Integer, AddressSource> getParams() {
			return params;
		}

		@XmlElement
		@XmlJavaTypeAdapter(GenericXmlAdapter.class)
		public List<ParamFrame> getChildren() {
			return children;
		}

		public void setParams( Map<Integer, AddressSource> params ) {
			this.params = params;
		}

		public void setChildren( List<ParamFrame> children ) {
			this.children = children;
			this.children.forEach(c -> c.parent = this);
		}

		public String getName() {
			return (owner == null) ? "" : owner.getName();
		}

		public ProgramSource getProgramSource() {
			return (owner == null) ? null : owner.getProgramSource();
		}

		public String getType() {
			return (getProgramSource() == null) ? null : getProgramSource().getName();
		}

		public boolean isLocked() {
			return (getProgramSource() == null) ? false : getProgramSource().isLocked();
		}

		public List<String> getCallStack() {
			var parentStack = (parent != null) ? parent.getCallStack() : List.<String> of();
			// This frame first, then its ancestors up to the root; e.g. a child C under root R
			// gives [C, R].
			return Stream.concat(Stream.of(getName()), parentStack.stream()).toList();
		}

		public boolean hasParams() {
			return !params.isEmpty();
		}

		private void addChild( ParamFrame frame ) {
			children.add(frame);
			frame.parent = this;
		}

		public boolean hasChildren() {
			return !children.isEmpty();
		}

		public int getChildCount() {
			return children.size();
		}

		public ParamFrame getChildFrame( int index ) {
			// Returns null past the end; a negative index still reaches List.get.
			return (index < children.size()) ? children.get(index) : null;
		}

		// Detects stale frames after the target's structure changes (instruction added,
		// removed, reordered, replaced, or child program deleted). Recurses depth-first
		// to catch changes in nested children.
		public boolean matchesProgramSource( ProgramSource program ) {
			if (program == null)
				return true;
			List<AdcJumpInstruction> jumpInstrs = (List<AdcJumpInstruction>) program.getInstructions(AdcJumpInstruction.class);
			// Compares only child counts and the nested structure of the targets, recursing
			// pairwise; it does not compare identities or parameters.
			if (children.size() != jumpInstrs.size())
				return false;
			for (int ndx = 0; ndx < children.size(); ++ndx) {
				AdcJumpInstruction ji = jumpInstrs.get(ndx);
				if (!children.get(ndx).matchesProgramSource(ji.getProgramSource()))
					return false;
			}
			return true;
		}

		@Override
		public int getAddrOffset( AddressSource addr ) {
			// Matches by identity and returns the first offset in map iteration order, or -1 when
			// the address is absent.
			return params.entrySet()
					.stream()
					.filter(tt -> tt.getValue() == addr)
					.mapToInt(tt -> tt.getKey())
					.findFirst()
					.orElse(-1);
		}

		public void updateParams( AdcJumpInstruction owner, Function<AdcJumpInstruction, ProgramSource> fun ) {
			// Replace original params with the refreshed versions
			this.owner = owner;
			ProgramSource program = fun.apply(owner);
			if (program != null) {
				TagDictionary activeDictionary = program.getActiveTagDictionary();
				LinkedHashMap<Integer, AddressSource> refreshedParams = new LinkedHashMap<>();
				for (var key : params.keySet()) {
					AddressSource addr = params.get(key);
					// An address whose name is missing from the dictionary keeps its old object.
					AddressSource addrParam = activeDictionary.get(addr.getName());
					refreshedParams.put(key, (addrParam != null) ? addrParam : addr);
				}
				this.params = refreshedParams;
				// Recurse with children and their corresponding instructions from the
				// ProgramSource (if everything was saved successfully, these should match)
				List<AdcJumpInstruction> jumpInstrs = (List<AdcJumpInstruction>) program.getInstructions(AdcJumpInstruction.class);
				// Pairs children with instructions only up to the shorter count; any extras on
				// either side are left unchanged.
				IntStream.range(0, Math.min(children.size(), jumpInstrs.size()))
						.forEach(ndx -> Stream.of(jumpInstrs.get(ndx))
								.forEach(instr -> children.get(ndx).updateParams(instr, fun)));
			}
		}

		@Override
		public String toString() {
			// Produces the path from the root, e.g. "R -> C".
			return ((parent == null) ? "" : parent.toString() + " -> ") + getName();
		}

		public void setParamsUpdated( boolean paramsUpdated ) {
			this.paramsUpdated = paramsUpdated;
		}

		public AdcDataType getMonitorValue( AddressSource addr ) {
			Map.Entry<AddressSource, Map.Entry<Integer, Integer>> baseRef = addr.getBaseReference();
			// Checks current values first and then the kept values from the last clear; returns
			// null if neither has an entry.
			for (var monitorValueMap : this.monitorValueMaps) {
				var dataValueMap = monitorValueMap.get(baseRef.getKey());
				if (dataValueMap != null) {
					AdcDataType value = dataValueMap.get(baseRef.getValue());
					if (value != null)
						return value;
				}
			}
			return null;
		};

		@Override
		public void setMonitorValues( List<AddressSource> addrs, AddressSource addrKey, byte[] data, int offset, int len, boolean isStoppedState ) {
			var monitorValueMap = monitorValueMaps.get(0);
			var dataValueMap = monitorValueMap.get(addrKey);
			if (dataValueMap == null)
				monitorValueMap.put(addrKey, dataValueMap = new HashMap<>());
			Map<Class<?>, AdcDataType[]> classValueMap = new HashMap<>();
			for (var addr : addrs) {
				AddressSource addrbase = addr.getMonitorBase();
				// The buffer is decoded once per monitor-base class, and later addresses of the
				// same class reuse that array.
				AdcDataType[] dataValues = classValueMap.get(addrbase.getClass());
				if (dataValues == null) {
					dataValues = addrbase.decode(data, 0, len, isStoppedState);
					classValueMap.put(addrbase.getClass(), dataValues);
				}
				var valueRef = addr.getBaseReference().getValue();
				// The data starts at offset, so with offset 10 a reference index of 12 reads
				// element 2; out-of-range indexes are skipped.
				int valueNdx = valueRef.getKey() - offset;
				if (dataValues != null && valueNdx >= 0 && valueNdx < dataValues.length) {
					AdcDataType value = dataValues[valueNdx];
					dataValueMap.put(valueRef, value);
					// The value is pushed to the base address only after setParamsUpdated(true).
					if (paramsUpdated)
						addrbase.setMonitorValue(value);
				}
			}
		};

		@Override
		public void clearMonitorValues() {
			var targetMap = monitorValueMaps.get(0);
			// A clear that finds no current values leaves the kept copy as it is, so values
			// survive an empty monitoring cycle.
			if (!targetMap.isEmpty()) {
				// Overwrite quasi-persisted monitor values
				var keepMap = monitorValueMaps.get(1);
				keepMap.clear();
				keepMap.putAll(targetMap);
			}
			targetMap.clear();
		}
	};
}
