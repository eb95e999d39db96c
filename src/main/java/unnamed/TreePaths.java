/*
 * Converts project tree paths to the "~"-separated paths that the project and the task library
 * keep their task trees in: the root is always "Project", whatever its label.
 */
package unnamed;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.tree.TreeNode;

public class TreePaths
{
	/**
	 * "~Project~Task Library~Grp~T" for the path root, Task Library, Grp, T; with parentOnly the
	 * last node is left out and the path ends in "~" ("~Project~Task Library~Grp~").
	 */
	public static String toLibraryPath(TreeNode[] path, boolean parentOnly)
	{
		int end = parentOnly ? path.length - 1 : path.length;
		String inner = Arrays.stream(path, 1, Math.max(1, end)).map(String::valueOf).collect(Collectors.joining("~"));
		String result = "~Project~" + inner;
		return parentOnly && !inner.isEmpty() ? result + "~" : result;
	}
}
