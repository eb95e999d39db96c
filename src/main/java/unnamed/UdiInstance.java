/*
 * Models a UDI instruction as a tree of instances: the main instance, plus one child per subtask
 * call, built recursively. Each node maps the address sources from its layout's buildMap to
 * operand holders. A secondary holder is added for data types that TagTypes says need a second
 * address or buffer. In inline mode, collectAddressMap pairs this tree node by node with a
 * parallel destination tree, and applyParamFrames fills the jump instructions' parameter frames;
 * otherwise each instance is treated as one block. Address lookups search a node's own map first,
 * then its children in insertion order.
 */
package unnamed;

import com.renlalio.common.model.SymbolNameContainer;
import com.renlalio.common.model.instruction.AdcJumpInstruction;
import com.renlalio.common.model.tag.ParamTag;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * UDI指令实例项
 * 实现变量分配接口, 由ParseResult对象生成, 对应一个UDI指令
 */
@SuppressWarnings("unchecked")
public class UdiInstance implements AddressResolver<AddressRequest>
{
	/**
	 * 上下文数据
	 */
	private CompileContext context;

	/**
	 * 实例标签
	 */
	private String label;

	/**
	 * 变量映射表
	 */
	private Map<AddressSource, OperandHolder> items = new LinkedHashMap<>();

	/**
	 * 第二地址映射表
	 */
	private Map<AddressSource, OperandHolder> secondaryItems = new LinkedHashMap<>();

	/**
	 * 子UDI指令节点
	 */
	private LinkedHashMap<SubtaskInstruction, UdiInstance> children = new LinkedHashMap<>();

	/**
	 * 构造方法 - 用于主程序段
	 * @param pr - ParseResult对象
	 */
	public UdiInstance(CompileContext pr)
	{
		this.context = pr;
		this.label = "[Main]";
		// The context is cast to ParseResult to reach its subtasks, so this constructor requires a
		// ParseResult.
		ParseResult prr = (ParseResult)pr;

		// In inline mode the main instance gets no items of its own; only its children are filled.
		if (!pr.isInlineMode())
		{
			// 添加参数变量表项
			for (AddressSource addrSrc : pr.getLayout().buildMap().keySet())
			{
				if (!this.items.containsKey(addrSrc))
				{
					this.items.put(addrSrc, new DataSpec(this.context.getDataArea(), 0x12));
					int dtype = addrSrc.getDataType();
					if (TagTypes.needsSecondaryAddress(dtype) || TagTypes.needsSecondaryBuffer(dtype))
						this.secondaryItems.put(addrSrc, new DataSpec(this.context.getDataArea(), 0x12));
				}
			}
		}
		// 添加子UDI指令项
		prr.streamSubtasks().forEach(n -> this.children.put(n, new UdiInstance(pr, n.getSubtaskName(), n.getCallee(), n)));
	}

	/**
	 * 构造方法 - 用于子UDI指令
	 * @param pr - ParseResult对象
	 * @param label - UDI指令名称
	 * @param callee - 子UDI指令节点
	 * @param call - 子程序调用指令
	 */
	private UdiInstance(CompileContext pr, String label, ParseResult callee, SubtaskInstruction call)
	{
		this.context = pr;
		this.label = label;
		Map<AddressSource, List<Map.Entry<SymbolNameContainer, Integer>>> addrMap = callee.getLayout().buildMap();

		// 添加变量表项
		for (AddressSource addrSrc : addrMap.keySet())
		{
			for (Map.Entry<SymbolNameContainer, Integer> var : addrMap.get(addrSrc))
			{
				// Only the first (scope, address) entry in each source's list is used; later
				// entries for the same source are skipped.
				if (!this.items.containsKey(addrSrc))
				{
					SymbolNameContainer scope = var.getKey();
					int addr = var.getValue();
					// Inline mode stores an IndexedItem tied to the entry's scope and address and
					// to the call; otherwise a DataSpec in the data section is stored.
					this.items.put(addrSrc, this.context.isInlineMode() ?
							new IndexedItem(this.context, scope, addr, call, addrSrc) :
							new DataSpec(this.context.getDataArea(), 0x12));
					int dtype = addrSrc.getDataType();
					if (TagTypes.needsSecondaryAddress(dtype) || TagTypes.needsSecondaryBuffer(dtype))
						this.secondaryItems.put(addrSrc, new DataSpec(this.context.getDataArea(), 0x12));
				}
			}
		}
		// 添加子UDI指令项
		if (!callee.isLeaf())
			callee.streamSubtasks().forEach(n -> this.children.put(n, new UdiInstance(this.context, n.getSubtaskName(), n.getCallee(), n)));
	}

	/**
	 * 统计项个数
	 * @return 项个数
	 */
	public int countEntries()
	{
		// 本层级的变量个数 + 各下级子层级变量个数之和
		int rv = this.items.keySet().size() + this.secondaryItems.size() + this.children.values()
				.stream().mapToInt(UdiInstance::countEntries).sum();
		// 非展开模式下, 非空实例整体计为1项
		return this.context.isInlineMode() ? rv : (rv > 0 ? 1 : 0);
	}

	/**
	 * 生成内部存储器-外部存储器地址映射关系
	 * @param dst - 目的UdiInstance对象
	 * @return 内部存储器地址-(外部存储器地址、变量个数)映射表
	 */
	public SortedMap<Long, Map.Entry<Long, Integer>> collectAddressMap(UdiInstance dst)
	{
		SortedMap<Long, Map.Entry<Long, Integer>> rm = new TreeMap<>();
		// Keeps the low 28 bits and ORs in 0x70000000; e.g. 0x80001234 becomes 0x70001234.
		Function<Long, Long> fmap = addr -> (addr & 0xfffffffL) | 0x70000000L;
		if (this.context.isInlineMode())
		{
			// 添加本级地址映射项
			for (AddressSource src : this.items.keySet())
			{
				OperandHolder oi = this.items.get(src);
				// Each own item maps to the destination's address for the same source with a count
				// of 4. A secondary mapping is keyed by the primary holder's end address.
				rm.put(oi.getAddress(), Map.entry(fmap.apply(dst.getAddressOf(src)), 4));
				if (this.secondaryItems.get(src) != null)
					rm.put(oi.getEndAddress(), Map.entry(fmap.apply(dst.getSecondAddressOf(src)), 4));
			}
			// 添加子级地址映射项
			List<UdiInstance> cs = this.children.values().stream().toList(),
					cds = dst.getChildren();
			// Children are paired with the destination's children by position, so both trees must
			// have the same shape and order. A shorter destination list throws
			// IndexOutOfBoundsException.
			IntStream.range(0, cs.size()).forEach(i ->
				rm.putAll(cs.get(i).collectAddressMap(cds.get(i)))
			);
		}
		else
			rm.put(fmap.apply(this.getFirstAddress()), Map.entry(fmap.apply(dst.getFirstAddress()), this.getSize() / 4));
		return rm;
	}

	/**
	 * 获取变量数
	 * @return 变量数
	 */
	public int getItemCount()
	{
		return this.items.size();
	}

	/**
	 * 收集参数标签地址
	 * @param filter - 数据项过滤器
	 * @return 内部存储器地址-(外部存储器地址、变量个数)映射表
	 */
	public SortedMap<Long, Map.Entry<Long, Integer>> collectMap(List<OperandHolder> filter)
	{
		SortedMap<Long, Map.Entry<Long, Integer>> rm = new TreeMap<>();
		// 添加本级地址映射项
		for (AddressSource src : this.items.keySet())
		{
			OperandHolder src1 = this.items.get(src);
			// A null filter keeps every item. When a source has a secondary holder, that holder's
			// address is used as the key instead of the primary's.
			if (filter != null && !filter.contains(src1))
				continue;
			OperandHolder oi = this.secondaryItems.get(src);
			if (oi != null)
				src1 = oi;
			// Word-sized types report their size in 4-byte units, other types in bytes; e.g. a
			// 16-byte word-sized source gives 4.
			rm.put(src1.getAddress(), Map.entry(this.context.resolveAddress(src), src.getDataSize() /
					((src instanceof AddressSource && TagTypes.isWordSized(src.getDataType())) ? 4 : 1)));
		}
		return rm;
	}

	/**
	 * 解析指令地址值
	 */
	public void resolveAddresses()
	{
		if (this.context.isInlineMode())
		{
			// 填充参数帧
			this.applyParamFrames(null, this.context.getLayout().getParamTableAddress());
		}
	}

	/**
	 * 填充UDI参数帧数据
	 * @param instruction - 子程序调用指令
	 * @param baseAddr - 参数变量表起始地址
	 */
	private void applyParamFrames(AdcJumpInstruction instruction, long baseAddr)
	{
		if (instruction != null)
		{
			// 清空已有的参数帧数据
			instruction.resetParamFrame();
			// 以该子程序的参数变量表为基准, 生成参数帧数据
			this.items.entrySet().stream().filter(e -> e.getKey() instanceof ParamTag)
					.forEach(e ->
				{
					OperandHolder info = e.getValue();
					// Each ParamTag item becomes a parameter whose offset is its end address's low
					// 28 bits minus the table base.
					instruction.addParam(
							(int)((info.getEndAddress() & 0xfffffffL) - baseAddr),
							e.getKey()
					);
				});
		}
		// 为本级的每一个子程序项执行相同的方法, 并将其参数帧数据填充至本级数据
		for (SubtaskInstruction subtask : this.children.keySet())
		{
			AdcJumpInstruction inst = (AdcJumpInstruction) subtask.getInstruction();
			// A child's frame is filled first and then appended to this level's frame, so frames
			// nest the same way the subtasks do.
			this.children.get(subtask).applyParamFrames(inst, baseAddr);
			if (instruction != null)
				instruction.addChildParamFrame(inst.getParamFrame());
		}
	}

	/**
	 * 按变量节点查询地址项
	 * @param node - 变量节点
	 * @return 用户地址项
	 */
	public OperandHolder getItem(AddressRequest node)
	{
		return this.items.get(node);
	}

	@Override
	public long getAddressOf(AddressRequest node)
	{
		// A result of 0 means not found, so a real address of 0 can't be told apart from absence.
		// Children are searched in insertion order, and the first positive result wins.
		return this.items.containsKey(node) ? this.items.get(node).getAddress() : this.children
				.values().stream().mapToLong(a -> a.getAddressOf(node)).filter(a -> a > 0).findFirst().orElse(0);
	}

	/**
	 * 按变量节点查询结束物理地址
	 * @param node - 变量节点
	 * @return 用户地址项结束地址
	 */
	public long getEndAddressOf(AddressRequest node)
	{
		return this.items.containsKey(node) ? this.items.get(node).getEndAddress() : this.children
				.values().stream().mapToLong(a -> a.getEndAddressOf(node)).filter(a -> a > 0).findFirst().orElse(0);
	}

	/**
	 * 按变量节点查询第二逻辑地址
	 * @param node - 变量节点
	 * @return 数组用户地址项第二地址
	 */
	public long getSecondAddressOf(AddressRequest node)
	{
		// When this node has no secondary holder for the node, the children are searched with
		// getSecondAddressOf.
		return this.secondaryItems.containsKey(node) ? this.secondaryItems.get(node).getAddress()
				: this.children.values().stream()
				.mapToLong(a -> a.getSecondAddressOf(node))
				.filter(a -> a > 0).findFirst().orElse(0);
	}

	/**
	 * 返回当前实例项首个成员变量地址
	 * @return 首个成员变量地址
	 */
	public long getFirstAddress()
	{
		// Picks the lowest address among primary and secondary holders. If there are none it falls
		// back to the first child's first address, and an empty tree gives 0.
		Long rv = Stream.of(this.items, this.secondaryItems).flatMap(m -> m.values().stream())
				.map(OperandHolder::getAddress).sorted().findFirst().orElse(null);
		return rv != null ? rv : (!this.children.isEmpty() ?
				this.children.values().iterator().next().getFirstAddress() : 0);
	}

	/**
	 * 搜集实例项大小
	 * @return 所有项的大小之和
	 */
	public int getSize()
	{
		// Inline mode sums the data sizes; otherwise each source counts 4 bytes, e.g. 3 items and
		// 1 secondary give 16. Children's sizes are added in both modes.
		return Stream.of(this.items, this.secondaryItems).flatMap(m -> m.keySet().stream())
				.mapToInt(k -> this.context.isInlineMode() ? k.getDataSize() : 4).sum() +
				this.children.values().stream().mapToInt(UdiInstance::getSize).sum();
	}

	@Override
	public Class<AddressRequest> getBlockType()
	{
		return AddressRequest.class;
	}

	public List<UdiInstance> getChildren()
	{
		return this.children.values().stream().toList();
	}

	public UdiInstance getChild(SubtaskInstruction inst)
	{
		return this.children.get(inst);
	}

	/**
	 * 打印UDI指令信息
	 */
	public void dump()
	{
		System.out.println("          ########## Start UDI instance " + this.label + " ##########");
		// A TreeMap orders the printout by address; entries with the same address overwrite
		// earlier ones.
		Map<Long, AddressRequest> addrs = new TreeMap<>();
		for (AddressSource o : this.items.keySet())
		{
			OperandHolder oi1 = this.items.get(o);
			long val = 0;
			if (oi1 instanceof ValueOperand)
			{
				ValueOperand oi = (ValueOperand)oi1;
				// For a ValueOperand, the address comes from its resolver when it is positive;
				// otherwise the holder's own address is used.
				val = oi.getResolver().getAddressOf(oi1.getTag());
			}
			addrs.put(val > 0 ? val : oi1.getAddress(), o);
		}
		this.secondaryItems.values().forEach(i -> addrs.put(i.getAddress(), i.getSource()));
		for (Long o : addrs.keySet())
		{
			AddressRequest p = addrs.get(o);
			System.out.println(String.format("0x%08X\t%s\t%s", o, p.getName(), p.getDataSize()));
		}
		this.children.values().forEach(UdiInstance::dump);
		System.out.println("          ########## End UDI instance ##########");
	}
}
