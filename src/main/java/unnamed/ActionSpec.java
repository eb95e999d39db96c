/*
 * The look of a tool bar button: its label, tooltip and icon.
 */
package unnamed;

import javax.swing.Icon;

public class ActionSpec
{
	private final String name;
	private final String toolTip;
	private final Icon icon;

	public ActionSpec(String name, String toolTip, Icon icon)
	{
		this.name = name;
		this.toolTip = toolTip;
		this.icon = icon;
	}

	public String getName()
	{
		return name;
	}

	public String getToolTip()
	{
		return toolTip;
	}

	public Icon getIcon()
	{
		return icon;
	}
}
