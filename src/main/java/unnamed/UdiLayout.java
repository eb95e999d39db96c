/*
 * Lays out a UDI instruction's memory in order: a parameter table from the module's active tag
 * dictionary, then a "DR" data region, then whatever the base AddressLayout allocates. For each
 * peripheral it creates one DataSpec in the data region per data class. Address lookups try the
 * parameter table, then the owning program layout, then the base layout.
 */
package unnamed;

import com.renlalio.common.model.AssignmentTarget;
import com.renlalio.common.model.SymbolNameContainer;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.udi.ParamTagDictionary;
import com.renlalio.common.model.udi.Peripheral;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * UDI指令存储空间布局
 */
public class UdiLayout extends AddressLayout
{
	/**
	 * 数据类型代码表
	 */
	private static Map<Class<?>, Integer> DATA_CLASS_CODES = Map.of(
			Integer.class, 0,
			Float.class, 1,
			Boolean.class, 2,
			String.class, 8
	);
	
	/**
	 * 所属程序块
	 */
	private ProgramLayout owner;
	
	/**
	 * 参数变量区
	 */
	private ParamTagLayout paramLayout;
	
	/**
	 * 数据区
	 */
	private SectionLayout dataRegion;
	
	/**
	 * 外设-地址容器表
	 */
	private Map<Peripheral, List<DataSpec>> peripheralItems = new HashMap<>();
	
	public UdiLayout(CompileContext ctx)
	{
		super(ctx);
		// The owning program layout comes from the parent context's layout, which must be a
		// LayoutHolder.
		this.owner = ((LayoutHolder)ctx.getParent().getLayout()).getProgramLayout();
		AssignmentTarget mod = ctx.getProgramModule();
		this.paramLayout = new ParamTagLayout(ctx, (ParamTagDictionary)mod.getActiveTagDictionary());
		this.dataRegion = new SectionLayout(ctx, "DR");
		mod.getPeripherals().forEach(m -> this.peripheralItems.put(m, m.getDataClasses().stream()
				.map(dc -> new DataSpec(this.dataRegion, DATA_CLASS_CODES.get(dc)))
				.collect(Collectors.toList()))
		);
	}
	
	@Override
	public void assignAddresses()
	{
		// Parameter offsets are fixed before the base layout assigns its own.
		this.paramLayout.assignAddresses();
		super.assignAddresses();
	}
	
	@Override
	public long allocate(long startAddr)
	{
		this.markStart(startAddr);
		// The parameter table starts at startAddr and also sets the module start. Its end is
		// aligned before the data region is placed, and the base allocate places the rest and
		// returns the next free address.
		long addr = this.alignAddress(this.paramLayout.allocate(startAddr));
		return super.allocate(this.dataRegion.allocate(addr));
	}
	
	@Override
	public long getSourceAddress(AddressSource lv)
	{
		// Non-positive results from both the parameter table and the owner fall through to the
		// base lookup.
		long rv = AddressResolver.Chain.of(this.paramLayout, AddressResolver.Chain.of(this.owner)).getAddressOf(lv);
		return rv > 0 ? rv : super.getSourceAddress(lv);
	}
	
	@Override
	public AdcAbstractTag validateTag(Object tag)
	{
		// Non-tags and deleted tags report NULL_TAG and yield null.
		if (!(tag instanceof AdcAbstractTag) || ((AdcAbstractTag) tag).isDeleted())
		{
			this.getContext().reportError(Diagnostics.ErrorCode.NULL_TAG);
			return null;
		}
		return (AdcAbstractTag) tag;
	}
	
	@Override
	public LinkedHashMap<AddressSource, List<Map.Entry<SymbolNameContainer, Integer>>> buildMap()
	{
		LinkedHashMap<AddressSource, List<Map.Entry<SymbolNameContainer, Integer>>> rv = this.paramLayout.buildParamMap();
		// Parameter entries come first. A base entry with an equal key replaces the value but
		// keeps that key's earlier position, because LinkedHashMap keeps the position of an
		// existing key.
		rv.putAll(super.buildMap());
		return rv;
	}
	
	@Override
	public List<? extends OperandHolder> getPeripheralItems(Peripheral m)
	{
		List<DataSpec> rv = this.peripheralItems.get(m);
		// An unknown peripheral yields an empty list instead of null.
		return rv != null ? rv : Collections.<DataSpec>emptyList();
	}
	
	@Override
	public void dump()
	{
		this.paramLayout.dump();
		// Prints one line per peripheral, in HashMap order: its comma-joined addresses, the
		// peripheral, and its comma-joined sizes.
		this.peripheralItems.forEach((m, rv) -> System.out.println(rv.stream()
				.map(oi -> String.format("0x%08X", oi.getAddress()))
				.collect(Collectors.joining(",")) + "\t" + m + "\t" +
				rv.stream().map(oi -> String.valueOf(oi.getSize()))
						.collect(Collectors.joining(","))
		));
		super.dump();
	}

	@Override
	public long getAddressOf(AddressRequest node)
	{
		return this.getSourceAddress((AddressSource)node);
	}
}
