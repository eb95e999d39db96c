/*
 * Offline queries over a project's tags and program parts: the tag lists, structure definitions,
 * alarms, forced tags and logger data it holds, counts of its parts, and searches of its tags by
 * name. A search expression is matched anywhere in a tag's name (the basic CSV layout) or in its
 * name and comment (the extended layout), with a wildcard standing for any text or as a regular
 * expression; a container name keeps only the members of that structure tag. Tags are also
 * written to a CSV file for the automatic export on save.
 */
package unnamed;

import com.renlalio.common.model.alarms.AlarmDataManager;
import com.renlalio.common.model.logger.AdcPlcLoggerData;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.structures.UDSDefinitions;
import com.renlalio.common.model.system.AdcSystem;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcForceTagEntry;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagList;

import java.util.Vector;
import java.util.regex.Pattern;

public class TagQueryService
{
	public Vector<AdcTag> getAllTags()
	{
		AdcProject project = AdcSystem.getProject();
		return project == null ? new Vector<>() : project.getTags();
	}

	public AdcTagList getProjectTags(AdcProject project)
	{
		return project.getTagnameDictionary().getTagList();
	}

	public UDSDefinitions getUdsDefinitions(AdcProject project)
	{
		return project.getTagnameDictionary().getUDSDefinitions();
	}

	public AlarmDataManager getAlarmManager(AdcProject project)
	{
		return project.getAlarmData();
	}

	/**
	 * The current project's tags named in the comma-separated list, in its order; names it does
	 * not hold are left out.
	 */
	public AdcTagList getTagList(String tagList)
	{
		AdcTagList list = new AdcTagList();
		AdcProject project = AdcSystem.getProject();
		if (project != null && tagList != null)
			for (String name : tagList.split(","))
			{
				AdcAbstractTag tag = project.getTagnameDictionary().getTag(name.trim());
				if (tag != null)
					list.addTag(tag);
			}
		return list;
	}

	public int getTagCount(AdcProject project)
	{
		return project.getTagnameDictionary().size();
	}

	/**
	 * Program blocks: the tasks and the UDI definitions.
	 */
	public int getBlockCount(AdcProject project)
	{
		return project.getProgramSources().size();
	}

	public int getProgramCount(AdcProject project)
	{
		return project.getTasks().size();
	}

	/**
	 * Functions are the UDI definitions.
	 */
	public int getFunctionCount(AdcProject project)
	{
		return getBlockCount(project) - getProgramCount(project);
	}

	public Vector<AdcForceTagEntry> getForcedTags(AdcProject project)
	{
		return project.getForceData();
	}

	public int getDataTypeCount(AdcProject project)
	{
		return getUdsDefinitions(project).getDefinitionList().size();
	}

	public AdcPlcLoggerData getLoggerData(AdcProject project)
	{
		return project.getLoggerData();
	}

	public int getLoggerCount(AdcProject project)
	{
		return project.getLoggerData() == null ? 0 : 1;
	}

	public AdcTagList findTags(AdcProject project, String searchExpr, CsvFormats.CsvFormat contains, int flags)
	{
		return searchTags(project, searchExpr, contains, flags, false, null, '*', false);
	}

	public AdcTagList searchTags(AdcProject project, String searchExpr, CsvFormats.CsvFormat contains, int flags,
			boolean filterCaseSensitive, String containerName, Character wildCardChar, boolean useRegex)
	{
		String regex = useRegex ? searchExpr : toRegex(searchExpr, wildCardChar);
		Pattern pattern = Pattern.compile(regex, filterCaseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		String prefix = containerName == null ? null : containerName + ".";
		AdcTagList found = new AdcTagList();
		for (AdcAbstractTag tag : getProjectTags(project))
		{
			String name = tag.getTagName();
			if (prefix != null && !name.startsWith(prefix))
				continue;
			String text = contains == CsvFormats.CsvFormat.csvFileExtended && tag.getComment() != null
					? name + "\n" + tag.getComment() : name;
			if (pattern.matcher(text).find())
				found.addTag(tag);
		}
		return found;
	}

	/**
	 * Writes the project's tags to the file in the layout, as a save's automatic CSV export does,
	 * and returns how many tags the project holds; 0 when the file could not be written.
	 */
	public int countMatchingTags(AdcProject project, String fileName, CsvFormats.CsvFormat format, int flags, boolean compareCase)
	{
		AdcTag[] tags = project.getAllTagsSortByTagName();
		return new TagCsvTransfer(project, format).writeTagsFile(tags, fileName, false, false, false) == 0 ? tags.length : 0;
	}

	private static String toRegex(String expr, Character wildCardChar)
	{
		if (wildCardChar == null)
			return Pattern.quote(expr);
		StringBuilder regex = new StringBuilder();
		int start = 0;
		for (int i; (i = expr.indexOf(wildCardChar, start)) >= 0; start = i + 1)
			regex.append(Pattern.quote(expr.substring(start, i))).append(".*");
		return regex.append(Pattern.quote(expr.substring(start))).toString();
	}
}
