/*
 * Gathers every file under the web-files folder whose path contains "editor_files" and writes one
 * package file: a 32-byte header of zeros, a table of fixed 128-byte entries, then the raw file
 * contents in the same order. writePackage walks the folder, then writes the package, then
 * uploads it with the CPU module's image id. The entries list is recreated on each call and
 * filled by addEntry from the visitor. Exceptions are logged, and true is returned only when the
 * upload succeeds.
 */
package unnamed;

import com.renlalio.apps.pac.util.PacUtils;
import com.renlalio.common.model.ftp.FtpFile;
import com.renlalio.common.model.system.AdcSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Scanner;

public class PackageWriter 
{
	/**
	 * This header size is counted into every data offset and into the upload's data offset.
	 */
	private static int HEADER_SIZE = 32;
	
	private class PackageEntry
	{	
		/**
		 * Entry layout: the path bytes start at byte 0, the offset is a big-endian int at byte
		 * 120, the size a big-endian int at byte 124, and unused bytes stay zero.
		 */
		protected static int ENTRY_SIZE = 128;
		
		public String relativePath;
		public String fullPath;		
		public int offset;
		public int size;

		public byte[] toBytes()
		{
			byte[] bytes = new byte[ENTRY_SIZE];
			
			System.arraycopy(relativePath.getBytes(), 0, bytes, 0, Math.min(relativePath.getBytes().length, 120));
			System.arraycopy(ByteBuffer.allocate(4).putInt(offset).array(), 0, bytes, 120, 4);
			System.arraycopy(ByteBuffer.allocate(4).putInt(size).array(), 0, bytes, 124, 4);
			
			return bytes;
		}
	}
	
	private String sourcePath;		
	private String outputPath;
	private String baseDir;
	private ArrayList<PackageEntry> entries;
	
	public PackageWriter(String sourcePath, String outputPath)
	{
		this.sourcePath = sourcePath;				
		this.outputPath = outputPath;
		
		int lastIndexOfSlash = sourcePath.lastIndexOf('/');
		// Keeps everything up to and including the last '/', so "a/b/pkg" gives "a/b/"; with no
		// slash, lastIndexOf returns -1 and the result is empty.
		this.baseDir = sourcePath.substring(0, lastIndexOfSlash + 1);
	}
	
	public boolean writePackage()
	{
		entries = new ArrayList<PackageEntry>();				 		
		
		try
		{
			final String pathToFolder = AdcSystem.getWebFilesFolder();
			Path pth = Paths.get(pathToFolder);		
			
			try (FileReader reader = new FileReader(pathToFolder + File.separator + "advwebfiles.txt")) {				
				Files.walkFileTree(pth, new SimpleFileVisitor<Path>() {			
					private FileVisitResult visitEntry(Path file, BasicFileAttributes aAttrs)
					{	
						try 
						{    								
							// Only paths containing "editor_files" are packaged; all other files
							// are skipped, but the walk continues.
							if (file.toString().indexOf("editor_files") != -1)
							{															
								Scanner scan = new Scanner(file);
								String firstLine = scan.hasNextLine() ? scan.nextLine() : "";
								// Strips the web root folder and its following separator, then
								// turns backslashes into '/', so "<root>\editor_files\x.js"
								// becomes "editor_files/x.js".
								String relativePath = "" + file.toString().replace(AdcSystem.getWebRootFolder() + File.separator, "").replaceAll("\\\\", "/");											
								
								// The size comes from the file attributes, cast to int.
								addEntry(relativePath, "" + file, firstLine, (int)aAttrs.size());
					
								scan.close();								
							}							
						}
						catch (IOException ex)
						{			
							ErrorLogger.logError(ex);
						}
						return FileVisitResult.CONTINUE;
					}

			         @Override
			         public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
			             return visitEntry(file, attributes);
			         }				
				});	
				
				// close helper file
				reader.close();
			}
						
			// Build the package
			try {				
				File packageFile = new File(outputPath);
				if(packageFile.exists()) { packageFile.delete(); }
				if(!packageFile.getParentFile().exists()) { packageFile.getParentFile().mkdirs(); }
				
				if(packageFile.createNewFile())
				{
					// Data starts after the header and the entry table; with three files of sizes
					// 100, 50 and 10 the offsets are 32+3*128=416, then 516, then 566.
					int offset = HEADER_SIZE + (entries.size() * PackageEntry.ENTRY_SIZE);
					try (FileOutputStream fos = new FileOutputStream(outputPath)) {
					fos.write(new byte[HEADER_SIZE]);
					
					// Offsets are assigned in list order, so the data loop below has to write the
					// files in that same order.
					for(int i=0; i<entries.size(); i++)
					{
						PackageEntry info = entries.get(i);
						info.offset = offset;
						offset += info.size;
						fos.write(info.toBytes());
					}
					
					for(int i=0; i<entries.size(); i++)
					{
						PackageEntry info = entries.get(i);
						File inputFile = Paths.get(baseDir).resolve(info.fullPath).toFile();
						try (FileInputStream fis = new FileInputStream(inputFile)) {
						byte[] fileBytes = new byte[(int) inputFile.length()];						
						fis.read(fileBytes);
						fis.close();
						fos.write(fileBytes);
						}
					}
					
					fos.flush();
					fos.close();
					}
				}
				
				// The upload is given the same header-plus-table size as its data offset, matching
				// the first file's offset above.
				int imageId = PacUtils.getInstance().getPlcConfig().getCpuModule().getImageId();
				FtpFile tmp = new FtpFile(packageFile, null);
				tmp.setDataOffset(HEADER_SIZE + (entries.size() * PackageEntry.ENTRY_SIZE));

				UploadTask upload = new UploadTask(tmp, imageId);
				upload.upload();
				return upload.getStatus() == 0;
			}
			catch (IOException ex)
			{				
				ErrorLogger.logError(ex);
			}
		}
		catch(Exception ex)
		{
			ErrorLogger.logError(ex);
		}
         
        return false;
	}
	
	private void addEntry(String relativePath, String fullPath, String shebangString, int size)
	{
		// The offset stays 0 here and is filled in by writePackage when the table is written.
		PackageEntry entry = new PackageEntry();
		entry.relativePath = relativePath;
		entry.fullPath = fullPath;
		entry.size = size;
		entries.add(entry);
	}
}
