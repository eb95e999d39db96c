/*
 * A memory layout that gives tags their addresses. Before an operand is bound, its tag is
 * validated here; a layout that cannot place the tag gives null and the operand is not bound.
 */
package unnamed;

import com.renlalio.common.model.SymbolNameContainer;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.udi.Peripheral;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AddressLayout extends LayoutBase {

	protected AddressLayout(CompileContext context) {
		super(context);
	}

	/**
	 * The tag that operands bind for the given one; this layout places every tag as it is.
	 */
	public AdcAbstractTag validateTag(Object tag) {
		return (AdcAbstractTag)tag;
	}

	@Override
	public Class<? extends AddressRequest> getBlockType() {
		return AddressRequest.class;
	}

	/**
	 * Places the layout's data from startAddr on and returns the address after it; this layout
	 * holds no data of its own.
	 */
	public long allocate(long startAddr) {
		return startAddr;
	}

	/**
	 * Fixes the offsets of the layout's data before it is allocated; this layout holds no data of
	 * its own.
	 */
	public void assignAddresses() {
	}

	/** The address this layout gives a source; 0 here, as this layout places no sources */
	public long getSourceAddress(AddressSource source) {
		return 0;
	}

	/** The data entries that the layout keeps for a peripheral of its module; none here */
	public List<? extends OperandHolder> getPeripheralItems(Peripheral peripheral) {
		return Collections.emptyList();
	}

	/**
	 * Each source this layout places, with the instructions (and operand offsets) that use it.
	 */
	public LinkedHashMap<AddressSource, List<Map.Entry<SymbolNameContainer, Integer>>> buildMap() {
		return new LinkedHashMap<>();
	}

	/**
	 * The address that the offsets of UDI parameter frames count from.
	 */
	public long getParamTableAddress() {
		return 0;
	}

	/**
	 * Marks as used each of the project's symbols that an instruction or parameter of the layout's
	 * module still records.
	 */
	public void resolveUnusedSymbols() {
		CompileContext ctx = getContext();
		List<? extends SymbolNameContainer> containers = ctx.getProgramModule().getSymbolNameContainers();
		ctx.getProject().getPersistSymbols().stream()
				.filter(symbol -> containers.stream().anyMatch(c -> !c.getSymbolOffsets(symbol.getName()).isEmpty()))
				.forEach(symbol -> symbol.setUsed(true));
	}

	/** Prints the layout */
	public void printDiagnostics() {
		dump();
	}

	public void dump() {
	}
}
