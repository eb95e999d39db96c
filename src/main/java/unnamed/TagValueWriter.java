/*
 * Writes the values of checked CSV entries to the connected CPU on a thread of its own: each
 * entry's value becomes its project tag's edit value, read-only tags (inputs, status and system
 * values) are left out and reported, and the rest go to the open project's link through the PLC
 * facade in one write. The listener hears progress, then either the number written or an error,
 * always on the event thread. cancel stops the writer before the values are sent.
 */
package unnamed;

import com.renlalio.apps.pac.util.LinkUtil;
import com.renlalio.common.model.project.AdcProjectLink;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

public class TagValueWriter extends Thread
{
	public interface Listener
	{
		void onProgress(String status, int current, int total);

		void onComplete(int writeCount, List<SkippedTag> skippedReadOnly);

		void onError(String message);
	}

	/** A tag that was not written, with the reason. */
	public static class SkippedTag
	{
		private final String tagName, dataType, reason;

		SkippedTag(String tagName, String dataType, String reason)
		{
			this.tagName = tagName;
			this.dataType = dataType;
			this.reason = reason;
		}

		public String getTagName()
		{
			return tagName;
		}

		public String getDataType()
		{
			return dataType;
		}

		public String getReason()
		{
			return reason;
		}
	}

	private final List<CsvTagImporter.TagValueEntry> entries;
	private final Listener listener;
	private volatile boolean cancelled;

	public TagValueWriter(List<CsvTagImporter.TagValueEntry> entries, Listener listener)
	{
		super("Write Tag Values");
		this.entries = entries;
		this.listener = listener;
	}

	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public void run()
	{
		AdcProjectLink link = LinkUtil.getProjectLink();
		if (link == null)
		{
			report(() -> listener.onError("The project has no link to a CPU."));
			return;
		}
		int total = entries.size();
		Vector<AdcTag> tags = new Vector<>();
		List<SkippedTag> skipped = new ArrayList<>();
		for (int i = 0; i < total; i++)
		{
			if (cancelled)
			{
				return;
			}
			CsvTagImporter.TagValueEntry entry = entries.get(i);
			int current = i + 1;
			report(() -> listener.onProgress("Preparing " + entry.getTagName(), current, total));
			AdcAbstractTag found = TagTypes.findTag(entry.getTagName());
			if (!(found instanceof AdcTag))
			{
				skipped.add(new SkippedTag(entry.getTagName(), entry.getDataType(), "Tag not found in the project"));
				continue;
			}
			AdcTag tag = (AdcTag) found;
			if (TagTypes.isReadOnly(tag))
			{
				skipped.add(new SkippedTag(entry.getTagName(), entry.getDataType(), "Read-only tag"));
				continue;
			}
			try
			{
				tag.setEditValue(TagTypes.createInitValue(tag.getDataType(), 1, 1, entry.getValue(), tag.getStrLength()));
			}
			catch (IllegalArgumentException e)
			{
				report(() -> listener.onError("Invalid value '" + entry.getValue() + "' for " + entry.getTagName()));
				return;
			}
			tags.add(tag);
		}
		if (cancelled)
		{
			return;
		}
		report(() -> listener.onProgress("Writing " + tags.size() + " tag values", total, total));
		PlcFacade facade = new PlcFacade();
		CompletableFuture<Integer> done = new CompletableFuture<>();
		facade.writeTags(link, tags, done::complete);
		int status;
		try
		{
			status = done.get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			return;
		}
		if (status == 0)
		{
			report(() -> listener.onComplete(tags.size(), skipped));
		}
		else
		{
			String message = facade.getMessage();
			report(() -> listener.onError(message != null ? message : "status " + status));
		}
	}

	private void report(Runnable call)
	{
		SwingUtilities.invokeLater(call);
	}
}
