/*
 * Wiring rules of ladder cells. A control element's subtype and its link mask (up 1, right 2,
 * down 4, left 8; see AdcRllElement) convert into each other, and the sub types a cell should take
 * when it is fitted to its neighbours are worked out here. A negative sub type means the cell
 * cannot take the change, which is the case for a cell holding an instruction (the insert sub
 * types give 0 for such a cell instead).
 */
package com.renlalio.apps.pac.util;

import com.renlalio.common.model.rll.AdcRllElement;
import com.renlalio.common.model.rll.AdcRllProgram;

public class LadderElementUtil {

	private LadderElementUtil() {
	}

	public static int toLinkMask(int subType) {
		return AdcRllElement.linkMask(subType);
	}

	public static int toSubType(int mask) {
		return AdcRllElement.subTypeOf(mask);
	}

	public static boolean hasTopLink(AdcRllElement e) {
		return e != null && (e.getLinks() & AdcRllElement.LINK_UP) != 0;
	}

	public static boolean hasBottomLink(AdcRllElement e) {
		return e != null && (e.getLinks() & AdcRllElement.LINK_DOWN) != 0;
	}

	public static boolean hasRightLink(AdcRllElement e) {
		return e != null && (e.getLinks() & AdcRllElement.LINK_RIGHT) != 0;
	}

	public static boolean hasLeftLink(AdcRllElement e) {
		return e != null && (e.getLinks() & AdcRllElement.LINK_LEFT) != 0;
	}

	/**
	 * The sub type of the cell with the given link added, or -1 for a cell holding an instruction.
	 */
	public static int addLink(AdcRllElement e, int link) {
		if (holdsInstruction(e)) {
			return -1;
		}
		return toSubType((e == null ? 0 : e.getLinks()) | link);
	}

	/**
	 * The sub type of the cell at col with its left side fitted to the cell before it (the rail
	 * before column 0 always links), keeping its other links; -1 for an instruction cell.
	 */
	public static int getLeftLinkSubType(AdcRllProgram prog, int rung, int col) {
		AdcRllElement e = prog.getElement(rung, col);
		if (holdsInstruction(e)) {
			return -1;
		}
		int mask = (e == null ? 0 : e.getLinks()) & ~AdcRllElement.LINK_LEFT;
		if (col == 0 || hasRightLink(prog.getElement(rung, col - 1))) {
			mask |= AdcRllElement.LINK_LEFT;
		}
		return toSubType(mask);
	}

	/**
	 * The sub type of the cell at col with its right side fitted to the cell after it, keeping its
	 * other links; -1 for an instruction cell.
	 */
	public static int getRightLinkSubType(AdcRllProgram prog, int rung, int col) {
		AdcRllElement e = prog.getElement(rung, col);
		if (col < 0 || holdsInstruction(e)) {
			return -1;
		}
		int mask = (e == null ? 0 : e.getLinks()) & ~AdcRllElement.LINK_RIGHT;
		if (hasLeftLink(prog.getElement(rung, col + 1))) {
			mask |= AdcRllElement.LINK_RIGHT;
		}
		return toSubType(mask);
	}

	/**
	 * The sub type of a wire across put in the cell at pos, keeping its vertical links; 0 when the
	 * cell holds an instruction.
	 */
	public static int getColumnInsertSubType(AdcRllProgram prog, int rung, int pos) {
		AdcRllElement e = prog.getElement(rung, pos);
		if (holdsInstruction(e)) {
			return 0;
		}
		return toSubType((e == null ? 0 : e.getLinks()) | AdcRllElement.LINK_LEFT | AdcRllElement.LINK_RIGHT);
	}

	/**
	 * Like getColumnInsertSubType, for a wire that leads into the element after pos: 0 as well
	 * when no element there takes a wire from the left.
	 */
	public static int getInsertBeforeSubType(AdcRllProgram prog, int rung, int pos) {
		if (!hasLeftLink(prog.getElement(rung, pos + 1))) {
			return 0;
		}
		return getColumnInsertSubType(prog, rung, pos);
	}

	private static boolean holdsInstruction(AdcRllElement e) {
		return e != null && e.isInstructionElement() && e.getInstruction() != null;
	}
}
