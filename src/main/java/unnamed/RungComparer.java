/*
 * Compares two ladder programs rung by rung. compare() diffs the rung lists: runs of equal rungs,
 * rungs only on the left (DELETE) or only on the right (INSERT), and runs where left rungs were
 * replaced by right ones (CHANGE). The rungs of each run are kept under the run's key and fetched
 * with getLeftRungs and getRightRungs. Inside a CHANGE run the rungs are paired again: a left and
 * a right rung that share at least half their used cells are the same rung changed, and get an element
 * diff; the others are left over on one side, or paired in order when both sides have leftovers
 * between the same pairs.
 */
package unnamed;

import com.renlalio.common.model.AnalogyOptions;
import com.renlalio.common.model.instruction.AdcInstruction;
import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllProgram;
import com.renlalio.common.model.rll.AdcRllRung;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RungComparer {

	/**
	 * One step of a comparison: what changed, with the left and right item (either may be null
	 * for a one-sided step). Blocks of a program comparison carry their run's key on both sides.
	 */
	public static class Block<T> {
		private final Diff.ChangeType changeType;
		private final T left;
		private final T right;

		Block(Diff.ChangeType changeType, T left, T right) {
			this.changeType = changeType;
			this.left = left;
			this.right = right;
		}

		public Diff.ChangeType getChangeType() {
			return changeType;
		}

		public T getLeft() {
			return left;
		}

		public T getRight() {
			return right;
		}
	}

	/**
	 * The element steps of one changed rung pair, from the first cell to the last used one.
	 */
	public static class ElementDiff<T> implements Iterable<Block<T>> {
		private final List<Block<T>> blocks = new ArrayList<>();

		@Override
		public Iterator<Block<T>> iterator() {
			return blocks.iterator();
		}
	}

	public static class Result {
		private final List<Block<Integer>> blocks = new ArrayList<>();
		private final Map<Block<Integer>, Map<Block<AdcRllRung>, ElementDiff<AdcRllElement>>> elementDiffs = new LinkedHashMap<>();

		public List<Block<Integer>> getBlocks() {
			return blocks;
		}

		/**
		 * The rung pairs of a CHANGE block, each with its element diff (null for pairs that are
		 * not CHANGE); null for other blocks.
		 */
		public Map<Block<AdcRllRung>, ElementDiff<AdcRllElement>> getElementDiffs(Block<?> rungBlock) {
			return elementDiffs.get(rungBlock);
		}

		/**
		 * Whether the two programs hold the same rungs.
		 */
		public boolean isEqual() {
			return blocks.stream().allMatch(b -> b.getChangeType() == Diff.ChangeType.EQUAL);
		}
	}

	private final AnalogyOptions options;
	private final List<List<AdcRllRung>> leftRungs = new ArrayList<>();
	private final List<List<AdcRllRung>> rightRungs = new ArrayList<>();

	public RungComparer(AnalogyOptions options) {
		this.options = options;
	}

	public Result compare(AdcRllProgram left, AdcRllProgram right) {
		leftRungs.clear();
		rightRungs.clear();
		List<AdcRllRung> l = left.getRungs();
		List<AdcRllRung> r = right.getRungs();
		Result result = new Result();

		for (Diff.Range range : Diff.compute(l, r, this::isSameRung)) {
			Integer key = leftRungs.size();
			leftRungs.add(new ArrayList<>(l.subList(range.getLeftStart(), range.getLeftEnd())));
			rightRungs.add(new ArrayList<>(r.subList(range.getRightStart(), range.getRightEnd())));
			Block<Integer> block = new Block<>(range.getChangeType(), key, key);
			result.blocks.add(block);
			if (range.getChangeType() == Diff.ChangeType.CHANGE) {
				result.elementDiffs.put(block, pairRungs(leftRungs.get(key), rightRungs.get(key)));
			}
		}
		return result;
	}

	public List<AdcRllRung> getLeftRungs(Integer key) {
		return leftRungs.get(key);
	}

	public List<AdcRllRung> getRightRungs(Integer key) {
		return rightRungs.get(key);
	}

	private Map<Block<AdcRllRung>, ElementDiff<AdcRllElement>> pairRungs(List<AdcRllRung> l, List<AdcRllRung> r) {
		Map<Block<AdcRllRung>, ElementDiff<AdcRllElement>> pairs = new LinkedHashMap<>();

		for (Diff.Range range : Diff.compute(l, r, this::isAlike)) {
			int i = range.getLeftStart(), j = range.getRightStart();
			// Alike rungs are paired one to one; leftovers between the same pairs are paired in
			// order, and what remains on one side stands alone.
			while (i < range.getLeftEnd() && j < range.getRightEnd()) {
				AdcRllRung a = l.get(i++), b = r.get(j++);
				if (isSameRung(a, b)) {
					pairs.put(new Block<>(Diff.ChangeType.EQUAL, a, b), null);
				} else {
					pairs.put(new Block<>(Diff.ChangeType.CHANGE, a, b), compareElements(a, b));
				}
			}
			while (i < range.getLeftEnd()) {
				pairs.put(new Block<>(Diff.ChangeType.DELETE, l.get(i++), null), null);
			}
			while (j < range.getRightEnd()) {
				pairs.put(new Block<>(Diff.ChangeType.INSERT, null, r.get(j++)), null);
			}
		}
		return pairs;
	}

	private ElementDiff<AdcRllElement> compareElements(AdcRllRung a, AdcRllRung b) {
		ElementDiff<AdcRllElement> diff = new ElementDiff<>();
		List<AdcRllElement> l = usedElements(a), r = usedElements(b);

		for (Diff.Range range : Diff.compute(l, r, this::isSameElement)) {
			int i = range.getLeftStart(), j = range.getRightStart();
			Diff.ChangeType pairType = range.getChangeType() == Diff.ChangeType.EQUAL ? Diff.ChangeType.EQUAL : Diff.ChangeType.CHANGE;
			while (i < range.getLeftEnd() && j < range.getRightEnd()) {
				diff.blocks.add(new Block<>(pairType, l.get(i++), r.get(j++)));
			}
			while (i < range.getLeftEnd()) {
				diff.blocks.add(new Block<>(Diff.ChangeType.DELETE, l.get(i++), null));
			}
			while (j < range.getRightEnd()) {
				diff.blocks.add(new Block<>(Diff.ChangeType.INSERT, null, r.get(j++)));
			}
		}
		return diff;
	}

	/**
	 * The cells up to the last one in use; empty cells inside stay as null.
	 */
	private static List<AdcRllElement> usedElements(AdcRllRung rung) {
		List<AdcRllElement> elements = rung.getElements();
		int end = elements.size();
		while (end > 0 && isEmpty(elements.get(end - 1))) {
			end--;
		}
		List<AdcRllElement> used = new ArrayList<>();
		for (int i = 0; i < end; i++) {
			used.add(isEmpty(elements.get(i)) ? null : elements.get(i));
		}
		return used;
	}

	private static boolean isEmpty(AdcRllElement e) {
		return e == null || e.isEmpty();
	}

	/**
	 * Rungs are the same when both are enabled or both disabled, their used cells match one by
	 * one and, when the options compare rung comments, their comments are equal.
	 */
	boolean isSameRung(AdcRllRung a, AdcRllRung b) {
		if (a.getDisabled() != b.getDisabled()) {
			return false;
		}
		if (options.comparesRungComment() && !Objects.equals(a.getComment(), b.getComment())) {
			return false;
		}
		List<AdcRllElement> l = usedElements(a), r = usedElements(b);
		if (l.size() != r.size()) {
			return false;
		}
		for (int i = 0; i < l.size(); i++) {
			if (!isSameElement(l.get(i), r.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Rungs are alike, the same rung changed, when at least half the used cells of the longer one
	 * are matched in order by the other.
	 */
	boolean isAlike(AdcRllRung a, AdcRllRung b) {
		List<AdcRllElement> l = usedElements(a), r = usedElements(b);
		int matched = 0;
		for (Diff.Range range : Diff.compute(l, r, this::isSameElement)) {
			if (range.getChangeType() == Diff.ChangeType.EQUAL) {
				for (int i = range.getLeftStart(); i < range.getLeftEnd(); i++) {
					if (l.get(i) != null) {
						matched++;
					}
				}
			}
		}
		long longer = Math.max(l.stream().filter(Objects::nonNull).count(), r.stream().filter(Objects::nonNull).count());
		return matched > 0 && matched * 2 >= longer;
	}

	/**
	 * Cells are the same when both are empty, or both are wiring with the same wires, or both hold
	 * instructions of one class whose labeled attributes are equal.
	 */
	boolean isSameElement(AdcRllElement a, AdcRllElement b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a.isControlElement() != b.isControlElement() || a.getSubType() != b.getSubType()) {
			return false;
		}
		AdcInstruction ia = a.getInstruction(), ib = b.getInstruction();
		if (ia == null || ib == null) {
			return ia == ib;
		}
		return ia.isComparable(ib) && ia.getLabeledAttributes(options).equals(ib.getLabeledAttributes(options));
	}
}
