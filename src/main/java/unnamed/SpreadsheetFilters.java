/*
 * The file formats a project spreadsheet is exported to and imported from.
 */
package unnamed;

public class SpreadsheetFilters
{
    public enum CsvFormat
    {
        csvFile,
        xlsFile
    }
}
