/*
 * Reads tag values from a tags CSV file, such as the one the tag export writes, and sorts the
 * entries into those that may be written and those that are skipped. Columns are found by the
 * names in the file's header line: "Tag Name", "System ID", "Data Type" and the value column
 * ("Value", else "Initial Value"). Other lines starting with "#" are comments. Without a type
 * column (the basic layout) the type is read from the system ID.
 */
package unnamed;

import com.renlalio.common.model.tag.AdcTagDefine.TagDataType;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CsvTagImporter {

	/** One row of the file: a tag and the value to write to it. */
	public static class TagValueEntry {
		private final String tagName, systemId, dataType, value;

		public TagValueEntry(String tagName, String systemId, String dataType, String value) {
			this.tagName = tagName;
			this.systemId = systemId;
			this.dataType = dataType;
			this.value = value;
		}

		public String getTagName() {
			return tagName;
		}

		/** Null when the row has none. */
		public String getSystemId() {
			return systemId;
		}

		/** The data type's name as the export writes it, such as "S32". */
		public String getDataType() {
			return dataType;
		}

		public String getValue() {
			return value;
		}
	}

	/** A row left out, with the reason. */
	public static class SkippedTagEntry {
		private final String tagName, dataType, reason;

		public SkippedTagEntry(String tagName, String dataType, String reason) {
			this.tagName = tagName;
			this.dataType = dataType;
			this.reason = reason;
		}

		public String getTagName() {
			return tagName;
		}

		public String getDataType() {
			return dataType;
		}

		public String getReason() {
			return reason;
		}
	}

	/** What the rows are checked against: the project's tags. */
	public interface TagValidator {
		boolean hasTag(String tagName);

		boolean systemIdMatches(String tagName, String systemId);
	}

	public static class ImportResult {
		private final List<TagValueEntry> validEntries = new ArrayList<>();
		private final List<SkippedTagEntry> skippedEntries = new ArrayList<>();

		public List<TagValueEntry> getValidEntries() {
			return validEntries;
		}

		public List<SkippedTagEntry> getSkippedEntries() {
			return skippedEntries;
		}

		public boolean hasSkipped() {
			return !skippedEntries.isEmpty();
		}
	}

	/**
	 * The rows of the file that name a tag, in file order.
	 *
	 * @throws IOException when the file cannot be read or has no "Tag Name" column
	 */
	public List<TagValueEntry> readEntries(File file) throws IOException {
		List<TagValueEntry> entries = new ArrayList<>();
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			List<String> header = null;
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isBlank()) {
					continue;
				}
				if (header == null) {
					header = new ArrayList<>();
					for (String name : splitLine(line.replaceFirst("^\\s*#+\\s*", ""))) {
						header.add(name.trim());
					}
					continue;
				}
				if (line.startsWith("#") || line.startsWith("\"#")) {
					continue;
				}
				List<String> fields = splitLine(line);
				String name = field(fields, header.indexOf("Tag Name"));
				if (name == null) {
					continue;
				}
				int valueColumn = header.contains("Value") ? header.indexOf("Value") : header.indexOf("Initial Value");
				String value = field(fields, valueColumn);
				String systemId = field(fields, header.indexOf("System ID"));
				String dataType = field(fields, header.indexOf("Data Type"));
				if (dataType == null && systemId != null && TagDataType.getEnum(systemId) != TagDataType.UNKNOWN) {
					// the basic layout has no type column; a system id such as "S32-5" tells it
					dataType = TagDataType.getEnum(systemId).toString();
				}
				entries.add(new TagValueEntry(name, systemId, dataType, value == null ? "" : value));
			}
			if (header != null && !header.contains("Tag Name")) {
				throw new IOException("The file has no \"Tag Name\" column.");
			}
		}
		return entries;
	}

	/**
	 * Splits the entries into those the validator knows, with a matching system ID, and the
	 * skipped rest.
	 */
	public ImportResult validate(List<TagValueEntry> entries, TagValidator validator) {
		ImportResult result = new ImportResult();
		for (TagValueEntry entry : entries) {
			String reason = !validator.hasTag(entry.getTagName()) ? "Tag not found in the project"
					: !validator.systemIdMatches(entry.getTagName(), entry.getSystemId()) ? "System ID does not match" : null;
			if (reason == null) {
				result.validEntries.add(entry);
			} else {
				result.skippedEntries.add(new SkippedTagEntry(entry.getTagName(), entry.getDataType(), reason));
			}
		}
		return result;
	}

	/** The trimmed field, null when missing or empty. */
	private static String field(List<String> fields, int column) {
		String value = column >= 0 && column < fields.size() ? fields.get(column).trim() : "";
		return value.isEmpty() ? null : value;
	}

	/** Fields separated by commas; a quoted field may hold commas and doubled quotes. */
	static List<String> splitLine(String line) {
		List<String> fields = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append('"');
					i++;
				} else if (c == '"') {
					quoted = false;
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields;
	}
}
