package ralrinia;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import ralrinia.gui.Dialogue;
import ralrinia.gui.MainController;

import torvitor.Cache;
import torvitor.FileStore;
import torvitor.FileSystem;
import torvitor.util.FileSystemUtils;

public class Utilities {

	
	public static Cache getCache() {
		return Constants.cache;
	}
	
	public static byte[] getGzipped(byte[] dataToCompress) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(dataToCompress.length);
            try {
                GZIPOutputStream zipStream = new GZIPOutputStream(byteStream);
                try {
                    zipStream.write(dataToCompress);
                }
                finally {
                	zipStream.close();
                }
            } finally {
				byteStream.close();
            }
            // Read only after both streams are closed, because closing the GZIP stream writes the
            // trailer.
            return byteStream.toByteArray();
        } catch(Exception e) {
			e.printStackTrace();
            // Any failure yields null, so callers must handle a missing result.
            return null;
        }
    }
	
	/**
	 * Gets the file count of a store
	 * @param store The store
	 * @return The file count
	 */
	public static int getFileCount(int store) {
		FileStore fs = getCache().getOrCreateFileStore(store);
		return fs.getFileCount();
	}
	
	/**
	 * Gets the file data from a store
	 * @param id the id
	 * @param store the store
	 * @return The data
	 */
	public static byte[] getStoreFile(int id, int store) {
		FileStore fs = getCache().getOrCreateFileStore(store);
		return fs.readFile(id);
	}
	
	/**
	 * Gets the file data from a virtual archive instance
	 * @param fileName - the name
	 * @param archiveIndex - the index
	 * @return The file data
	 */
	public static byte[] getArchiveFile(String fileName, int archiveIndex) {
		FileSystem fs = getCache().getOrCreateFileSystem(archiveIndex);
		return fs.readFile(fileName);
	}
	
	/**
	 * Gets the file data from a virtual archive instance
	 * @param fileHash - the hash
	 * @param archiveIndex - the index
	 * @return The file data
	 */
	public static byte[] getArchiveFile(int fileHash, int archiveIndex) {
		FileSystem fs = getCache().getOrCreateFileSystem(archiveIndex);
		return fs.readFile(fileHash);
	}
	
	/**
	 * Renames a file entry within an archive
	 * @param fileHashOrName
	 * @param newName
	 * @param archiveIndex
	 */
	public static void renameFile(String fileHashOrName, String newName, int archiveIndex) {
		FileSystem fs = getCache().getOrCreateFileSystem(archiveIndex);
		fs.renameFile(fileHashOrName, newName);
	}
	
	/**
	 * Replaces a system archive file with new file data
	 * @param currentlySelected - The current file that needs to be updated
	 * @param replacementFile - The replacement file
	 * @param currentFileSystemIndex - The current file system that the file belongs to
	 */
	public static void replaceArchiveFile(String currentlySelected, File replacementFile, int currentFileSystemIndex) {
		FileSystem fs = getCache().getOrCreateFileSystem(currentFileSystemIndex);
		byte[] data = null;
		try {
			data = Files.readAllBytes(replacementFile.toPath());
			// File system 6 holds textures, so the raw image is converted into packed texture data
			// first.
			if(currentFileSystemIndex == 6) {
				data = generateIndexedImage(currentlySelected, data);
			}
		} catch(Exception e) {
			e.printStackTrace();
			data = null;
		}
		// Null means the read or the conversion failed, and nothing is written.
		if(data != null) {
			// Numeric selections are list entries shown by hash, so they are written by hash
			// rather than by name.
			if(!isHash(currentlySelected)) {
				fs.writeFile(currentlySelected, data);
			} else {
				fs.writeFile(Integer.parseInt(currentlySelected), data);
			}
		} else {
			Dialogue.sendError("Error", "You have selected a corrupted file, action aborted", true);
		}
	}
	
	/**
	 * Replaces a store file with new file data
	 * @param id - The store file id
	 * @param replacementFile - The replacement file
	 * @param store - The store that the file belongs to
	 */
	public static void replaceStoreFile(int id, File replacementFile, int store) {
		try {
			getCache().getOrCreateFileStore(store).writeFile(id, Files.readAllBytes(replacementFile.toPath()));
		} catch(Exception e) {
			e.printStackTrace();
			Dialogue.sendError("Error", "You have selected a corrupted file, action aborted", true);
		}
	}
	
	public static byte[] generateIndexedImage(String currentlySelected, byte[] data) throws Exception {
		// Drops the last four characters, e.g. "12.dat" gives texture id 12.
		int textureId = Integer.parseInt(currentlySelected.substring(0, currentlySelected.length() - 4));
		MainController.textures[textureId].getImageBean(0).replaceFromImage(data);
		return MainController.textures[textureId].packData();
	}
	
	public static boolean isHash(String fileName) {
		try {
			Integer.parseInt(fileName);
		} catch(Exception e) {
			System.out.println("Not hash");
			return false;
		}
		System.out.println("Is hash");
		return true;
	}
	
	/**
	 * Replaces multiple archive files within a certain file system
	 * @param files the list of files
	 * @param currentFileSystem the system that the outputs will be placed in
	 */
	public static void replaceMultipleFiles(List<File> files, int currentFileSystem) {
		FileSystem fs = getCache().getOrCreateFileSystem(currentFileSystem);
		for(File f : files) {
			byte[] data = null;
			String name = f.getName();
			try {
				data = Files.readAllBytes(f.toPath());
				if(currentFileSystem == 6) {
					// replaceAll takes a regex, so "." matches any character; the result must end
					// in a four-character extension for the id parse.
					name = name.replaceAll(".png", ".dat").replaceAll(".jpg", ".dat").replaceAll(".jpeg", ".dat");
					data = generateIndexedImage(name, data);
				}
			} catch(Exception e) {
				// A file that cannot be read or converted is skipped, and its entry stays as it was.
				e.printStackTrace();
				Dialogue.sendError("Error", "You have selected a corrupted file, "+f.getName()+" was not replaced", true);
				continue;
			}
			// A texture is written under its .dat name.
			fs.writeFile(name, data);
			System.out.println("Done writing: "+f.getName()+" to "+currentFileSystem);
		} 
	}
	
	public static String[] generateArchiveList(int archiveIndex) {
		FileSystem fs = getCache().getOrCreateFileSystem(archiveIndex);
		// Entries are stored by hash, so names come only from the known-names list.
		int[] hashes = fs.getFileList();
		String[] hashNames = new String[hashes.length];
		for(int i = 0;i < hashes.length;i++) {
			hashNames[i] = getArchiveName(archiveIndex, hashes[i]);
		}
		return hashNames;
	}
	
	public static List<String> potentialFiles = new ArrayList<>();
	
	public static void decodePotentialNames() {
		// Expects a count followed by newline-terminated strings, the layout written by
		// encodePotentialNames.
		Stream stream = new Stream(readFile("names.dat"));
		int count = stream.readUInt();
		for(int i = 0;i < count;i++) {
			String file = stream.readString();
			potentialFiles.add(file);
		}
	}

	public static void encodePotentialNames() {
		try {
			DataOutputStream dat = new DataOutputStream(new FileOutputStream("names.dat"));
			// writeInt stores the count as four big-endian bytes, and each name is followed by a
			// 10 byte, a newline.
			dat.writeInt(potentialFiles.size());
			for(String file : potentialFiles) {
				dat.write(file.getBytes());
				dat.writeByte(10);
			}
			dat.close();
		}  catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void addArchiveName(String name) {
		// Duplicates are skipped, and each new name rewrites the whole file straight away.
		if(!potentialFiles.contains(name)) {
			potentialFiles.add(name);
			encodePotentialNames();
		}
	}

	public static String getArchiveName(int archiveIndex, int hash) {
		for(String potentialName : potentialFiles) {
			if(hash == FileSystemUtils.fileNameToHash(potentialName)) {
				return potentialName;
			}
		}
		// Falls back to the decimal hash, and isHash later treats such a name as a hash.
		return ""+hash;
	}
	
    public static final void writeFile(String fileName, byte[] data) {
    	try {
    		File parent = new File(fileName).getParentFile();
    		if(parent != null) {
    			parent.mkdirs();
    		}
		    FileOutputStream output = new FileOutputStream(fileName);
		    output.write(data, 0, data.length);
		    output.close();
		} catch (Throwable e) {
			System.out.println("Write Error: " + fileName);
		}
	}

    public static final byte[] readFile(String fileName) {
		try {
		    File file = new File(fileName);
		    // The whole file is read into a buffer of its current length; any failure returns
		    // null.
		    int length = (int) file.length();
		    byte[] data = new byte[length];
		    DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(fileName)));
			input.readFully(data, 0, length);
			input.close();
		    return data;
		} catch (Exception e) {
		    return null;
		}
	}
}
