/*
 * Expands a CPY instruction into port instructions. The public constructor resolves each source
 * and destination operand pair, flattens structures to leaf tags, keeps scalars and arrays apart
 * and checks that both sides give equal counts. Scalar pairs are bound 64 per node, with further
 * nodes added for the rest, and each array pair becomes its own CopyStep.
 */
package unnamed;

import com.renlalio.common.model.instruction.AdcDataOperand;
import com.renlalio.common.model.instruction.AdcInst_CPY;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.tag.AdcAbstractTag;
import unnamed.Diagnostics.ErrorCode;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;
import java.util.stream.Stream;

public class CopyInstructionBuilder extends AbstractPortInstruction {
	
	public CopyInstructionBuilder(Program ctx, AdcInstruction inst, OperandHolder dop) {
		this(inst, dop, ctx);

		// Flatten out source and destination operands
		AdcInst_CPY cpy = (AdcInst_CPY)inst;
		Vector<AdcAbstractTag> srcBatch = new Vector<>();
		Vector<AdcAbstractTag> dstBatch = new Vector<>();
		Vector<AdcAbstractTag> arBatch = new Vector<>();
		Vector<AdcAbstractTag> arDstBatch = new Vector<>();
		AdcDataOperand copyLast = null;
		
		Vector<AdcDataOperand> srcItems = cpy.getSourceItems();
		Vector<AdcDataOperand> dstItems = cpy.getDestItems();
		Iterator<AdcDataOperand> it;
		Iterator<AdcDataOperand> dt;
		it = srcItems == null ? null : srcItems.iterator();
		dt = dstItems == null ? null : dstItems.iterator();
		// Both lists are walked in lockstep, so extra items on the longer one are ignored.
		while(it != null && it.hasNext() && dt != null && dt.hasNext()) {
			AdcDataOperand src = cpy.resolveOperand(it.next(), true);
			// A null source with a destination present keeps copyLast from the previous pair,
			// while a null destination resets it; the XOR check below is true when exactly one
			// side of the pair is missing.
			AdcDataOperand dst = cpy.resolveOperand(dt.next(), true);

			// Reuse the previous source when only a destination is given
			if(src != null || dst == null)
				copyLast = src;
			
			// Source and destination must pair up
			reportIf((copyLast == null) ^ (dst == null));
			
			// Expand each tag into leaf and array batches
			if(copyLast != null && dst != null) {
				collectLeafTags(copyLast.getTag(), srcBatch, arBatch);
				collectLeafTags(dst.getTag(), dstBatch, arDstBatch);
			}
		}
		
		// Structures of different shape give different counts; as the sizes differ, at least one
		// batch is non-empty, and its first tag is named.
		if(srcBatch.size() != dstBatch.size() || arBatch.size() != arDstBatch.size()) {
			AdcAbstractTag invalid = Stream.of(srcBatch, dstBatch, arBatch, arDstBatch)
					.filter(v -> !v.isEmpty()).map(v -> v.get(0))
					.findFirst().orElse(null);
			ctx.report(ErrorCode.INVAL_TAG_TYPE, invalid.getDisplayDataType(), invalid.getTagName());
			return;
		}
			
		// Add leaf tag pairs
		Iterator<AdcAbstractTag> sb = srcBatch.iterator();
		Iterator<AdcAbstractTag> db = dstBatch.iterator();
		addTagPairs(sb, db);
		
		// Add remaining pairs
		while(sb.hasNext()) {
			// Each new node takes up to 64 more pairs, e.g. 150 pairs give this node plus nodes
			// with 64 and 22.
			addInstructions(Arrays.asList(new InstructionNode[] {new CopyInstructionBuilder((Program)getContext(), getInstruction(), 
					getDefaultOperand(), sb, db)}));
		}
		
		// Queue up array copy steps
		sb = arBatch.iterator();
		db = arDstBatch.iterator();
		AdcAbstractTag[] t = new AdcAbstractTag[0];
		while(sb.hasNext()) {
			addInstructions(Arrays.asList(new InstructionNode[] {new CopyStep(getContext(), cpy, getDefaultOperand(), 
					sb.next(), db.next(), t, t, t, null, false, cpy.getCopyType())}));
		}
		
		cpy.cleanIndexTags();
	}
	
	private CopyInstructionBuilder(Program ctx, AdcInstruction inst, OperandHolder dop, 
			Iterator<AdcAbstractTag> sb, Iterator<AdcAbstractTag> db)
	{
		this(inst, dop, ctx);
		addTagPairs(sb, db);
	}
	
	private CopyInstructionBuilder(AdcInstruction inst, OperandHolder dop, Program ctx) {
		super(ctx, "CPY", inst, dop);
		
		// Bind boolean input
		bindInput(2, dop, OperandCategory.CAT_BOOLEAN_IN);
		
		// Copy type
		AdcInst_CPY cpy = (AdcInst_CPY)inst;
		setConstant(3, cpy.getCopyType());
	}
	
	/**
	 * Pairs take slots 5 and 6, then 7 and 8, and so on; slot 1 gets 16 plus 8 per pair and slot 4
	 * the count, e.g. 3 pairs give 40 and 3.
	 */
	private void addTagPairs(Iterator<AdcAbstractTag> it, Iterator<AdcAbstractTag> dt) {
		int i;
		for(i=0; i<64 && it.hasNext(); ++i) {
			bindTagInput(5 + i * 2, it.next(), OperandCategory.CAT_COMBO_IN);
			bindTagOutput(6 + i * 2, dt.next(), OperandCategory.CAT_COMBO_OUT);
		}
		setConstant(1, 8*2 + i*8);
		setConstant(4, i);
	}

	/**
	 * Array tags are kept whole in ab, not expanded.
	 */
	private void collectLeafTags(AdcAbstractTag tag, Vector<AdcAbstractTag> sb, Vector<AdcAbstractTag> ab) {
		if(tag.isStructure())
			tag.getStructureLeafTags().stream()
				.forEach((l) -> collectLeafTags(l, sb, ab));
		else if(tag.isArrayTag())
			ab.add(tag);
		else
			sb.add(tag);
	}
}
