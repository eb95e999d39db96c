/*
 * Exports a project's tags and user structures to a spreadsheet and imports them back. The CSV
 * file is the extended tag CSV layout of TagCsvTransfer; the XLS file is an Excel 97 workbook
 * written with Apache POI that holds the same rows, one field a cell, with the values unquoted.
 * Every method returns 0 on success and 1 on failure.
 */
package unnamed;

import com.renlalio.apps.undo.UndoManager;
import com.renlalio.common.model.project.AdcProject;
import com.renlalio.common.model.tag.AdcAbstractTag;
import com.renlalio.common.model.tag.AdcTag;
import com.renlalio.common.model.tag.AdcTagList;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SpreadsheetIo
{
    private static final String SHEET_NAME = "Tags";

    public int exportCsv(AdcProject project, String fileName)
    {
        return new TagCsvTransfer(project, CsvFormats.CsvFormat.csvFileExtended).exportTags(fileName, false, false, false);
    }

    /**
     * Adds the file's tags to the project, each in place of a project tag of the same name; the
     * file's structures are added by the import itself. A tag new to the project takes back the
     * system id that the import cleared.
     */
    public int importCsv(AdcProject project, String fileName)
    {
        AdcTagList tags = new TagCsvTransfer(project, CsvFormats.CsvFormat.csvFileExtended).importTags(fileName, false);
        if (tags == null)
            return 1;
        TagNameDictionary dictionary = project.getTagnameDictionary();
        // the tags change in one undoable step, so the import counts as a change
        UndoManager.beginCompound();
        for (AdcAbstractTag tag : tags)
        {
            // structure elements come with their structure
            if (Boolean.TRUE.equals(tag.isStructureElement()))
                continue;
            AdcAbstractTag old = dictionary.getTag(tag.getTagName());
            takeSystemIds((AdcTag) tag);
            UndoManager.addActionEdit(() -> {
                if (old != null)
                    dictionary.removeTag(old);
                dictionary.addTag(tag);
            }, () -> {
                dictionary.removeTag(tag);
                if (old != null)
                    dictionary.addTag(old);
            });
        }
        UndoManager.endCompound(true);
        return 0;
    }

    // a tag read without a system id, and each of its structure elements, takes one
    private static void takeSystemIds(AdcTag tag)
    {
        tag.getTagSystemId().setId();
        tag.getStructureElements().forEach(SpreadsheetIo::takeSystemIds);
    }

    public int exportXls(AdcProject project, String fileName)
    {
        File csv = null;
        try (Workbook workbook = new HSSFWorkbook())
        {
            csv = File.createTempFile("spreadsheet", ".csv");
            if (exportCsv(project, csv.getPath()) != 0)
                return 1;
            Sheet sheet = workbook.createSheet(SHEET_NAME);
            List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
            for (int r = 0; r < lines.size(); r++)
            {
                Row row = sheet.createRow(r);
                String[] fields = splitCsv(lines.get(r));
                for (int c = 0; c < fields.length; c++)
                    if (!fields[c].isEmpty())
                        row.createCell(c).setCellValue(fields[c]);
            }
            try (OutputStream out = new FileOutputStream(fileName))
            {
                workbook.write(out);
            }
            return 0;
        }
        catch (IOException e)
        {
            ErrorLogger.logError(e);
            return 1;
        }
        finally
        {
            if (csv != null)
                csv.delete();
        }
    }

    public int importXls(AdcProject project, String fileName)
    {
        File csv = null;
        try (InputStream in = new FileInputStream(fileName); Workbook workbook = new HSSFWorkbook(in))
        {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            List<String> lines = new ArrayList<>();
            for (int r = 0; r <= sheet.getLastRowNum(); r++)
            {
                Row row = sheet.getRow(r);
                List<String> fields = new ArrayList<>();
                for (int c = 0; row != null && c < row.getLastCellNum(); c++)
                {
                    Cell cell = row.getCell(c);
                    fields.add(quoteCsv(cell == null ? "" : formatter.formatCellValue(cell)));
                }
                lines.add(String.join(",", fields));
            }
            csv = File.createTempFile("spreadsheet", ".csv");
            Files.write(csv.toPath(), lines, StandardCharsets.UTF_8);
            return importCsv(project, csv.getPath());
        }
        catch (IOException e)
        {
            ErrorLogger.logError(e);
            return 1;
        }
        finally
        {
            if (csv != null)
                csv.delete();
        }
    }

    /**
     * The fields of a CSV line unquoted, as TagCsvTransfer writes them: commas inside quotes stay,
     * "" stands for a quote, ~~ for a tilde and ~n for a line break.
     */
    private static String[] splitCsv(String line)
    {
        return Stream.of(line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1)).map(SpreadsheetIo::unquoteCsv).toArray(String[]::new);
    }

    private static String unquoteCsv(String field)
    {
        field = field.trim();
        if (field.length() < 2 || !field.startsWith("\"") || !field.endsWith("\""))
            return field;
        return Stream.of(field.substring(1, field.length() - 1).replace("\"\"", "\"").split("~~", -1))
                .map(s -> s.replace("~n", "\n")).collect(Collectors.joining("~"));
    }

    // quotes a value only when it holds a character the CSV layout must escape
    private static String quoteCsv(String value)
    {
        if (value.chars().noneMatch(c -> c == ',' || c == '"' || c == '~' || c == '\n'))
            return value;
        return "\"" + value.replace("\"", "\"\"").replace("~", "~~").replace("\n", "~n") + "\"";
    }
}
