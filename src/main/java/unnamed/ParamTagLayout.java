/*
 * Builds the parameter-variable table from the dictionary's non-structure parameter tags. The
 * constructor sorts the tags, and assignAddresses then overwrites each tag's address index with
 * packed, aligned offsets. Once allocate has fixed the base, getTagAddress turns those offsets
 * into physical addresses. getSize, allocate and getTagAddress read the indexes that
 * assignAddresses writes, so they are only meaningful after it has run. buildParamMap and dump
 * walk the same sorted list.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcArrayTag;
import com.renlalio.common.model.tag.AdcTagDefine;
import com.renlalio.common.model.tag.ParamTag;
import com.renlalio.common.model.udi.ParamTagDictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.renlalio.common.model.SymbolNameContainer;

/**
 * 参数变量表
 */
public class ParamTagLayout extends LayoutBase
{
	private List<ParamTag> tags = new ArrayList<>();
	
	public ParamTagLayout(CompileContext ctx, ParamTagDictionary dict)
	{
		super(ctx);
		dict.getParamTags().stream()
				.filter(t -> !t.isStructure())
				.forEach(tags::add);
		Collections.sort(tags, (a, b) -> {
			ParamTag.Scope scopeA = a.getScope();
			ParamTag.Scope scopeB = b.getScope();
			int dtypeA = a.getDataType();
			int dtypeB = b.getDataType();
			int addrA = a.getAddrIndex();
			int addrB = b.getAddrIndex();
			// Tags with a higher Scope ordinal come first, then lower data type codes. Within the
			// same scope and type, non-negative indexes sort ascending and negative ones go last;
			// e.g. indexes 3, -1, 0 sort to 0, 3, -1.
			return scopeA != scopeB ? scopeB.ordinal() - scopeA.ordinal()
					: dtypeA != dtypeB ? (dtypeA - dtypeB)
					: addrA == addrB ? 0
					: addrB < 0 ? -1
					: addrA < 0 ? 1
					: addrA - addrB;
		});
	}
	
	/**
	 * 分配地址值
	 */
	public void assignAddresses()
	{
		int pos = 0;
		for (ParamTag var : this.tags)
		{
			var.setAddrIndex(pos);
			// Each tag starts where the previous one ended after passing through align, so every
			// offset comes from align and gaps may separate tags.
			pos = align(pos + var.getDataSize());
		}
	}
	
	public int getSize()
	{
		ParamTag last = this.tags.isEmpty() ? null : this.tags.get(this.tags.size() - 1);
		// Relies on the last tag in the list also having the highest offset, as assignAddresses
		// leaves it; an empty table has size 0.
		return last == null ? 0 : (last.getAddrIndex() + last.getDataSize());
	}
	
	/**
	 * 分配物理地址
	 * @param startAddr - 可用物理地址起始值
	 * @return 可用物理地址起始值
	 */
	public long allocate(long startAddr)
	{
		// The start returned by markStart becomes the program module's start address, and the
		// first free address after the table is returned.
		long addr = markStart(startAddr);
		this.getContext().getProgramModule().setStartAddress(addr);
		return addr + this.getSize();
	}
	
	/**
	 * 返回参数变量的逻辑地址索引
	 * @param node - 变量节点
	 * @return 逻辑地址索引
	 */
	public long getTagAddress(AdcAbstractTag node)
	{
		// 取逻辑地址索引
		int idx = 0;
		if (node instanceof AdcArrayTag)
		{
			// 如果为数组变量，则根据索引计算地址
			AdcArrayTag array = (AdcArrayTag) node;
			if (array.hasConstIndex())
			{
				int[] indexes = array.getConstIndex();
				node = array.getBaseTag();
				int[] dims = node.getDimensions();
				if (dims != null && indexes != null)
				{
					int offset = 0, dimProd = 1;
					// Indexes are 1-based and column-major, and only as many dimensions as both
					// arrays have are used. For dims [3,4] and indexes [2,3]: dimProd is 1 then 3,
					// so offset = (2-1)*1 + (3-1)*3 = 7 elements, which is then scaled by the
					// element size.
					for (int i = 0, max = Math.min(dims.length, indexes.length); i < max; i++)
					{
						dimProd *= (i > 0 ? dims[i - 1] : 1);
						offset += ((indexes[i] - 1) * dimProd);
					}
					idx = offset * node.getElementSize();
				}
			}
		}
		// Any tag that is not a ParamTag, including an array whose base tag is not one, yields 0.
		// Otherwise the result is base + offset + element offset, ORed with the tag's address
		// mask.
		return node instanceof ParamTag ? (getBaseAddress() + node.getAddrIndex() + idx) | node.getAddressMask() : 0;
	}

	@Override
	public Class<AdcAbstractTag> getBlockType()
	{
		return AdcAbstractTag.class;
	}
	
	/**
	 * 生成参数标签地址映射表
	 * @return  地址映射表
	 */
	public LinkedHashMap<AddressSource, List<Map.Entry<SymbolNameContainer, Integer>>> buildParamMap()
	{
		LinkedHashMap<AddressSource, List<Map.Entry<SymbolNameContainer, Integer>>> map = new LinkedHashMap<>();
		// Each tag maps to a single entry that pairs the tag itself with -1.
		this.tags.forEach(t -> map.put(t, Arrays.asList(Map.entry(t, -1))));
		return map;
	}
	
	/**
	 * 打印地址表
	 */
	public void dump()
	{
		System.out.println("========== Parameters ==========");
		for (ParamTag var : this.tags)
		{
			System.out.printf("0x%08X\t%s\t%s\t%d\n",
			                  this.getTagAddress(var),
			                  var.getTagName(),
			                  AdcTagDefine.TagDataType.getEnum(var.getDataType()).name(),
			                  var.getDataSize()
			);
		}
	}

	@Override
	public long getAddressOf(AddressRequest node)
	{
		return this.getTagAddress((AdcAbstractTag)node);
	}
}
