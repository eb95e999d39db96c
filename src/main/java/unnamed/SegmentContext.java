/*
 * A part of a program that the components compiled while it is open belong to; a program opens
 * one at a time, and opening none (null) ends the segment compiled so far.
 */
package unnamed;

public interface SegmentContext {
}
