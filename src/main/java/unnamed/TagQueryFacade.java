/*
 * Exposes tag, structure, alarm, logger and count queries over a project. It creates a new
 * TagQueryService for every single call and returns that service's result directly. Because no
 * service instance is kept, the facade holds no state, needs no call order and caches nothing: two
 * identical calls reach two separate services. Its only logic of its own is getMatchingTagCount,
 * which fixes the case flag and routes through countMatchingTags.
 */
package unnamed;

import com.renlalio.common.model.alarms.AlarmDataManager;
import com.renlalio.common.model.logger.AdcPlcLoggerData;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.structures.UDSDefinitions;
import com.renlalio.common.model.tag.AdcForceTagEntry;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagList;

import java.util.Vector;

/**
 * Class acts as a wrapper for the methods found in tag query service. Each
 * call uses a new tag query service.
 *
 */
public class TagQueryFacade
{

	/**
	 * Gets all tags
	 */
	public Vector<AdcTag> getAllTags()
	{
		// This is the only query that takes no project, so which tags it covers is decided
		// entirely by the service.
		return new TagQueryService().getAllTags();
	}

	/**
	 * Gets a project's tags
	 * @param project
	 */
	public AdcTagList getProjectTags(final AdcProject project)
	{
		return new TagQueryService().getProjectTags(project);
	}

	/**
	 * Gets the uds def from project
	 * @param project
	 */
	public UDSDefinitions getUdsDefinitions(final AdcProject project)
	{
		return new TagQueryService().getUdsDefinitions(project);
	}

	/**
	 * Gets the Alarm Data from project
	 * @param project
	 */
	public AlarmDataManager getAlarmManager(final AdcProject project)
	{
		return new TagQueryService().getAlarmManager(project);
	}

	/**
	 * Gets a tag list from the given string
	 *
	 * @param tagList - A tag list in string format
	 * @return AdcTagList
	 */
	public AdcTagList getTagList(final String tagList)
	{
		// Parses nothing itself; the string is handed to the service unchanged.
		return new TagQueryService().getTagList(tagList);
	}

	/**
	 * Gets the tag count of a given project
	 * @param project
	 */
	public int getTagCount(final AdcProject project)
	{
		// The counts for tags, blocks, programs, functions, data types and loggers each go through
		// their own new service instance; nothing is summed or reused across them here.
		return new TagQueryService().getTagCount(project);
	}

	/**
	 * Gets count of all the blocks of a given project
	 * @param project
	 */
	public int getBlockCount(final AdcProject project)
	{
		return new TagQueryService().getBlockCount(project);
	}

	/**
	 * Gets the count of all the programs of a given project
	 * @param project
	 */
	public int getProgramCount(final AdcProject project)
	{
		return new TagQueryService().getProgramCount(project);
	}

	/**
	 * Gets the count of all the functions of a given project
	 * @param project
	 */
	public int getFunctionCount(final AdcProject project)
	{
		return new TagQueryService().getFunctionCount(project);
	}

	/**
	 * Gets all the forced tags for a project
	 * @param project
	 */
	public Vector<AdcForceTagEntry> getForcedTags(final AdcProject project)
	{
		// Forced tags come back as entries in a Vector rather than as an AdcTagList.
		return new TagQueryService().getForcedTags(project);
	}

	/**
	 * Gets the count of the data types of a project
	 * @param project
	 */
	public int getDataTypeCount(final AdcProject project)
	{
		return new TagQueryService().getDataTypeCount(project);
	}

	/**
	 * Gets the logger data for a given project
	 * @param project
	 */
	public AdcPlcLoggerData getLoggerData(final AdcProject project)
	{
		// Logger data and the logger count below come from two different service instances.
		return new TagQueryService().getLoggerData(project);
	}

	/**
	 * Gets the count of all the loggers for a given project
	 * @param project
	 */
	public int getLoggerCount(final AdcProject project)
	{
		return new TagQueryService().getLoggerCount(project);
	}

	/**
	 * Looks through list of tags to find one or more that have a name
	 * @param project The project the tags belongs to
	 * @param searchExpr to look for
	 * @param contains The contains mode
	 * @param flags The filters to use
	 */
	public AdcTagList findTags(final AdcProject project, final String searchExpr, final CsvFormats.CsvFormat contains, final int flags)
	{
		// findTags takes only the expression, contains mode and flags; searchTags below adds case,
		// container, wildcard and regex options, and both return an AdcTagList built by the
		// service.
		return new TagQueryService().findTags(project, searchExpr, contains, flags);
	}

	/**
	 * Searches the tags of a project
	 * @param project The Project open in GUI
	 * @param searchExpr The tag name or name with wildcards
	 * @param contains The options for string compare
	 * @param flags The filters that the result must match
	 * @param filterCaseSensitive Applies case sensitive filtering
	 * @param containerName The container to apply the search to
	 * @param wildCardChar The wildcard character to look for
	 * @param useRegex Applies regex to searching
	 */
	public AdcTagList searchTags(final AdcProject project, final String searchExpr, final CsvFormats.CsvFormat contains,
			final int flags, final boolean filterCaseSensitive, final String containerName, final Character wildCardChar,
			final boolean useRegex)
	{
		// All eight arguments are forwarded in the same order; the wildcard is a boxed Character,
		// so null can reach the service.
		return new TagQueryService().searchTags(project, searchExpr, contains, flags, filterCaseSensitive, containerName, wildCardChar,
				useRegex);
	}

	/**
	 * Gets the tag count for a given tag and tag options
	 * @param project The project to get tag count for
	 * @param searchExpr The tag to get count for
	 * @param contains The contains filter
	 * @param flags The filters for the tags
	 */
	public int getMatchingTagCount(final AdcProject project, final String searchExpr, final CsvFormats.CsvFormat contains, final int flags)
	{
		// Always counts with compareCase set to true, so this equals countMatchingTags(project,
		// searchExpr, contains, flags, true).
		return this.countMatchingTags(project, searchExpr, contains, flags, true);
	}

	/**
	 * Gets the tag count for a given tag and tag options
	 * @param project The project to get tag count for
	 * @param searchExpr The tag to get count for
	 * @param contains The contains filter
	 * @param flags The filters for the tags
	 * @param compareCase Whether to compare with case sensitive filter
	 */
	public int countMatchingTags(final AdcProject project, final String searchExpr, final CsvFormats.CsvFormat contains, final int flags,
			final boolean compareCase)
	{
		// Both count paths end in this one call, so changing how matching is counted means
		// changing the service, not this wrapper.
		return new TagQueryService().countMatchingTags(project, searchExpr, contains, flags, compareCase);
	}

}
