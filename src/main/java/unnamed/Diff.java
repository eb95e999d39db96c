/*
 * The differences between two lists, from their longest common subsequence under a given
 * equality. The result is a list of ranges, in order, each marking a run of items as EQUAL on both
 * sides, only on the left (DELETE), only on the right (INSERT), or, where a left-only run and a
 * right-only run meet between the same equal items, as replaced (CHANGE).
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

public class Diff {

	public enum ChangeType {
		EQUAL, INSERT, DELETE, CHANGE
	}

	/**
	 * One run: items leftStart to leftEnd (exclusive) of the left list and rightStart to rightEnd
	 * of the right list. An INSERT run is empty on the left and a DELETE run on the right.
	 */
	public static class Range {
		private final ChangeType changeType;
		private final int leftStart, leftEnd, rightStart, rightEnd;

		Range(ChangeType changeType, int leftStart, int leftEnd, int rightStart, int rightEnd) {
			this.changeType = changeType;
			this.leftStart = leftStart;
			this.leftEnd = leftEnd;
			this.rightStart = rightStart;
			this.rightEnd = rightEnd;
		}

		public ChangeType getChangeType() {
			return changeType;
		}

		public int getLeftStart() {
			return leftStart;
		}

		public int getLeftEnd() {
			return leftEnd;
		}

		public int getRightStart() {
			return rightStart;
		}

		public int getRightEnd() {
			return rightEnd;
		}
	}

	public static <L, R> List<Range> compute(List<? extends L> left, List<? extends R> right, BiPredicate<? super L, ? super R> equal) {
		int n = left.size(), m = right.size();
		// lcs[i][j] is the length of the longest common subsequence of left[i..] and right[j..].
		int[][] lcs = new int[n + 1][m + 1];
		for (int i = n - 1; i >= 0; i--) {
			for (int j = m - 1; j >= 0; j--) {
				lcs[i][j] = equal.test(left.get(i), right.get(j)) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
			}
		}

		List<Range> ranges = new ArrayList<>();
		int i = 0, j = 0;
		while (i < n || j < m) {
			if (i < n && j < m && equal.test(left.get(i), right.get(j)) && lcs[i][j] == lcs[i + 1][j + 1] + 1) {
				int i0 = i, j0 = j;
				while (i < n && j < m && equal.test(left.get(i), right.get(j)) && lcs[i][j] == lcs[i + 1][j + 1] + 1) {
					i++;
					j++;
				}
				ranges.add(new Range(ChangeType.EQUAL, i0, i, j0, j));
				continue;
			}
			// Everything up to the next matched pair is unmatched: left items are deleted, right
			// items inserted, and both together are a change.
			int i0 = i, j0 = j;
			while ((i < n || j < m) && !(i < n && j < m && equal.test(left.get(i), right.get(j)) && lcs[i][j] == lcs[i + 1][j + 1] + 1)) {
				if (j >= m || (i < n && lcs[i + 1][j] >= lcs[i][j + 1])) {
					i++;
				} else {
					j++;
				}
			}
			ChangeType type = i == i0 ? ChangeType.INSERT : j == j0 ? ChangeType.DELETE : ChangeType.CHANGE;
			ranges.add(new Range(type, i0, i, j0, j));
		}
		return ranges;
	}
}
