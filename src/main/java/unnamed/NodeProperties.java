/*
 * The name and comment of a project tree node, as the Properties dialog shows and returns them.
 */
package unnamed;

public class NodeProperties
{
	private final String name;
	private final String comment;

	public NodeProperties(String name, String comment)
	{
		this.name = name;
		this.comment = comment;
	}

	public String getName()
	{
		return name;
	}

	public String getComment()
	{
		return comment;
	}
}
