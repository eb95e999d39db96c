/*
 * Two projects kept side by side in one file for comparison, stamped with the file and
 * application versions and the time it was saved. The projects are kept in their own folders of
 * the file, so only the stamps are written with the analogy itself. compare() sets the first
 * (base) project against the second: tasks matched by name, one TaskAnalogy each; tags and UDI
 * definitions matched by name and listed with how they compare.
 */
package com.renlalio.common.model.project;

import com.renlalio.common.model.AnalogyOptions;
import com.renlalio.common.model.ftp.AdcVersionId;
import com.renlalio.common.model.rll.AdcRllProgram;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.udi.UDIDefinition;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import unnamed.Diff;
import unnamed.RungComparer;

@XmlRootElement(name = "Analogy")
public class ProjectAnalogy {

	/**
	 * How an item compares: the same on both sides, on both sides but changed, or on one side only.
	 */
	public enum AnalogyType {
		IDENTICAL, DIFFERENT, REDUNDANT
	}

	/** The task categories, a task's scan option, in the order they are shown. */
	public static final List<Integer> TASK_TYPES = List.of(0, 1, 2, 3, 4, 5);
	public static final Map<Integer, String> TASK_TYPE_NAMES = Map.of(
			0, "Run Every Scan",
			1, "Run Every Second",
			2, "Run First Scan Only",
			3, "Disable Task",
			4, "Run When Called",
			5, "Interrupt Service Routines");

	/**
	 * One tag or UDI definition of the comparison: its name, how it compares, and for a
	 * DIFFERENT item the attributes that differ, as "label: base value / compared value".
	 */
	public static class Difference {
		private final String name;
		private final AnalogyType analogyType;
		private final boolean inBase;
		private final List<String> details;

		Difference(String name, AnalogyType analogyType, boolean inBase, List<String> details) {
			this.name = name;
			this.analogyType = analogyType;
			this.inBase = inBase;
			this.details = details;
		}

		public String getName() {
			return name;
		}

		public AnalogyType getAnalogyType() {
			return analogyType;
		}

		/**
		 * For a REDUNDANT item, whether the base project is the one that has it.
		 */
		public boolean isInBase() {
			return inBase;
		}

		public List<String> getDetails() {
			return details;
		}
	}

	private AdcVersionId version;
	private AdcVersionId appVersionId;
	private Date saveTime;
	private AdcProject project1;
	private AdcProject project2;
	private List<Analogy> taskAnalogies = new ArrayList<>();
	private List<Difference> tagDifferences = new ArrayList<>();
	private List<Difference> udiDifferences = new ArrayList<>();

	public ProjectAnalogy() {
	}

	/**
	 * Compares base against comp at once. otherBase tells that the base is not the project open in
	 * the workspace.
	 */
	public ProjectAnalogy(AdcProject base, AdcProject comp, boolean otherBase, AnalogyOptions options) {
		initProjects(base, comp);
		compare(!otherBase, options);
	}

	@XmlElement
	public AdcVersionId getVersion() {
		return version;
	}

	public void setVersion(AdcVersionId version) {
		this.version = version;
	}

	@XmlElement
	public AdcVersionId getAppVersionId() {
		return appVersionId;
	}

	public void setAppVersionId(AdcVersionId appVersionId) {
		this.appVersionId = appVersionId;
	}

	@XmlElement
	public Date getSaveTime() {
		return saveTime;
	}

	public void setSaveTime(Date saveTime) {
		this.saveTime = saveTime;
	}

	public void initProjects(AdcProject project1, AdcProject project2) {
		this.project1 = project1;
		this.project2 = project2;
	}

	@XmlTransient
	public AdcProject getProject1() {
		return project1;
	}

	@XmlTransient
	public AdcProject getProject2() {
		return project2;
	}

	@XmlTransient
	public List<Analogy> getTaskAnalogies() {
		return taskAnalogies;
	}

	@XmlTransient
	public List<Difference> getTagDifferences() {
		return tagDifferences;
	}

	@XmlTransient
	public List<Difference> getUdiDifferences() {
		return udiDifferences;
	}

	/**
	 * (Re)builds the results from the two projects; baseIsWorkspace marks the base side's
	 * programs as coming from the workspace.
	 */
	public void compare(boolean baseIsWorkspace, AnalogyOptions options) {
		RungComparer comparer = new RungComparer(options);

		taskAnalogies = new ArrayList<>();
		for (List<AdcTask> pair : match(project1.getTasks(), project2.getTasks(), AdcTask::getTaskName).values()) {
			AdcTask a = pair.get(0), b = pair.get(1);
			Diff.ChangeType changeType = b == null ? Diff.ChangeType.DELETE
					: a == null ? Diff.ChangeType.INSERT
					: sameTask(comparer, a, b) ? Diff.ChangeType.EQUAL : Diff.ChangeType.CHANGE;
			taskAnalogies.add(new TaskAnalogy(this, changeType, a, baseIsWorkspace, b, options));
		}

		tagDifferences = new ArrayList<>();
		for (Map.Entry<String, List<AdcTag>> e : match(project1.getTags(), project2.getTags(), AdcTag::getName).entrySet()) {
			List<AdcTag> pair = e.getValue();
			List<String> details = new ArrayList<>();
			if (pair.get(0) != null && pair.get(1) != null) {
				compareAttribute(details, "Data Type", pair, AdcTag::getDataTypeName);
				compareAttribute(details, "Elements", pair, AdcTag::getElementCount);
				compareAttribute(details, "I/O Address", pair, AdcTag::getIOAddress);
				compareAttribute(details, "Retentive", pair, AdcTag::isRetentiveMode);
				compareAttribute(details, "Remote Access", pair, AdcTag::isRemoteAccess);
				compareAttribute(details, "Comment", pair, AdcTag::getComment);
			}
			tagDifferences.add(new Difference(e.getKey(), analogyType(pair, details.isEmpty()), pair.get(0) != null, details));
		}

		udiDifferences = new ArrayList<>();
		for (Map.Entry<String, List<UDIDefinition>> e : match(udis(project1), udis(project2), UDIDefinition::getName).entrySet()) {
			List<UDIDefinition> pair = e.getValue();
			boolean same = pair.get(0) != null && pair.get(1) != null && sameProgram(comparer, pair.get(0).getProgram(), pair.get(1).getProgram());
			udiDifferences.add(new Difference(e.getKey(), analogyType(pair, same), pair.get(0) != null, List.of()));
		}
	}

	private static AnalogyType analogyType(List<?> pair, boolean same) {
		return pair.get(0) == null || pair.get(1) == null ? AnalogyType.REDUNDANT : same ? AnalogyType.IDENTICAL : AnalogyType.DIFFERENT;
	}

	private static <T> void compareAttribute(List<String> details, String label, List<T> pair, Function<T, Object> attribute) {
		Object a = attribute.apply(pair.get(0)), b = attribute.apply(pair.get(1));
		if (!Objects.equals(a, b)) {
			details.add(label + ": " + a + " / " + b);
		}
	}

	private static boolean sameTask(RungComparer comparer, AdcTask a, AdcTask b) {
		if (a instanceof TextTask ta && b instanceof TextTask tb && !Objects.equals(ta.getContent(), tb.getContent())) {
			return false;
		}
		return a.isLadderType() == b.isLadderType() && sameProgram(comparer, a.getProgram(), b.getProgram());
	}

	private static boolean sameProgram(RungComparer comparer, AdcRllProgram a, AdcRllProgram b) {
		return a == null || b == null ? a == b : comparer.compare(a, b).isEqual();
	}

	private static List<UDIDefinition> udis(AdcProject project) {
		return project.getUDIManager() == null ? List.of() : project.getUDIManager().getUDIDefs();
	}

	/**
	 * Pairs the items of both lists by name: the base list's order first, then the names only the
	 * second list has. A missing side is null.
	 */
	private static <T> Map<String, List<T>> match(List<? extends T> base, List<? extends T> comp, Function<T, String> name) {
		Map<String, List<T>> pairs = new LinkedHashMap<>();
		for (T item : base) {
			pairs.computeIfAbsent(name.apply(item), k -> Arrays.asList(null, null)).set(0, item);
		}
		for (T item : comp) {
			pairs.computeIfAbsent(name.apply(item), k -> Arrays.asList(null, null)).set(1, item);
		}
		return pairs;
	}
}
