/*
 * Static entry points that build a Zip or Unzip from their arguments and run it at once, plus a
 * listing of an archive's entries.
 */
package com.quaralia.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
	/**
	 * types uses the same "|ext|" form; folders are always included and recursion is on.
	 */
	public static void zip(File src, File dst, String types) throws IOException{
		new Zip(src,dst,types).zip();
	}

	public static void zip(File src, File dst) throws IOException {
		new Zip(src,dst).zip();
	}
	

	/**
	 * Zips only the listed files and folders, naming entries relative to src, or to its parent
	 * when src is a file; recursive decides whether listed folders bring their contents.
	 */
	public static void zip(File src, File dst, boolean recursive, File... filesToZip) throws IOException{
		new Zip(src,dst,recursive,filesToZip).zip();
	}
	
	public static void unzip(File src, File dst, String types) throws FileNotFoundException{
		new Unzip(src,dst,types).unzip();
	}
	
	public static void unzip(File src) throws FileNotFoundException{
		new Unzip(src).unzip();
	}
	
	public static void unzip(File src, String types) throws FileNotFoundException{
		new Unzip(src,types).unzip();
	}
	
	public static void unzip(File src, File dst) throws FileNotFoundException{
		new Unzip(src,dst).unzip();
	}
	
	/**
	 * @param src - zip File
	 * @return - list of ZipEnteries in the zip file
	 * @throws IOException
	 */
	public static ZipEntry[] getEntries(File src) throws IOException { //accepts .zip files
		// Entries come back in archive order as ZipInputStream reads them; read errors propagate
		// to the caller, and only a failure to close is printed.
		if(!src.exists()) throw new FileNotFoundException();

		Vector<ZipEntry> entries = new Vector<ZipEntry>();
		ZipEntry entry = null;
		ZipInputStream in = null;
		
		try{
			in = new ZipInputStream(new FileInputStream(src));
			while((entry=in.getNextEntry())!=null){
				entries.add(entry);
			}
		}
		finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return entries.toArray(new ZipEntry[entries.size()]);
	}

	public static void main(String args[]) throws Exception{
	}
}
