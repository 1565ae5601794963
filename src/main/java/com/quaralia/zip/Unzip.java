/*
 * Extracts a zip archive's entries into a destination folder, optionally keeping only files whose
 * extension appears in a pipe-delimited type list. The constructors fix source, destination and
 * filter, and unzip() checks the paths, then streams each entry into a file or folder under the
 * destination.
 */
package com.quaralia.zip;

import com.quaralia.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip {
	
	private File src;
	private File dst;
	/**
	 * Extensions each wrapped as "|ext|", e.g. "|txt|xml|"; an empty string extracts every entry.
	 */
	private String types;
	
	public Unzip(File src, File dst){
		this(src,dst,"");
	}
	
	public Unzip(File src, File dst, String types){
		this.src = src;
		this.dst = dst;
		this.types = types;
	}
	
	public Unzip(File src){
		this(src,"");
	}
	
	/**
	 * Derives a folder beside the archive: "/d/a.zip" gives "/d/a", while "/d/a.jar" or "/d/a.ZIP"
	 * gives "/d/a.jar Folder" because the suffix test is case-sensitive.
	 */
	public Unzip(File src, String types){
		this.src = src;
		String dstName = src.getAbsolutePath();
		if(dstName.endsWith(".zip"))
			dstName = dstName.substring(0,dstName.length()-4);
		else dstName += " Folder";
		this.dst = new File(dstName);
		this.types = types;
	}

	public void unzip() throws FileNotFoundException
	{
		// src must exist before anything else happens; a missing dst is created, but a file at
		// that path stops with FileNotFoundException.
		if(!src.exists()){
			throw new FileNotFoundException();
		}
		else if(!dst.exists()){
			dst.mkdirs();
		}
		else if(dst.isFile()){
			throw new FileNotFoundException(dst.getAbsolutePath() + " is not a directory!");
		}
		
		ZipInputStream in = null;
		ZipEntry entry;
		// IOExceptions while reading entries are printed and end extraction, so callers see only
		// the checks above; a failure while copying one file is printed and the next entry
		// follows.
		try{
			in = new ZipInputStream(new FileInputStream(src));
			while((entry=in.getNextEntry())!=null){
				String entryName = StringUtils.fixFS(entry.getName());
				// Directory entries pass the type filter whatever their extension, so the folder
				// tree is still built.
				if(types.equals("") || entryName.endsWith(StringUtils.FS) || types.indexOf("|" + StringUtils.getExtension(entryName) + "|")>=0){
					File f = new File(dst.getAbsolutePath(), entryName);
					//skip entries that would end up outside the destination directory
					if(!f.getCanonicalPath().startsWith(dst.getCanonicalPath() + File.separator)) continue;
					if(entryName.endsWith(StringUtils.FS)){ //Directory or Subdirectory
						f.mkdirs();
					}
					else{ //File
						f.getParentFile().mkdirs(); //create parent directories
						OutputStream out = null;
						try{
							out = new FileOutputStream(f);
							byte[] buf = new byte[1024];
							int len;
							// ZipInputStream.read returns -1 at the end of the current entry, so
							// this copies one entry only.
							while((len=in.read(buf))>0){
								out.write(buf,0,len);
							}
						}
							catch(IOException ex){ ex.printStackTrace(); }
						finally{
							if(out!=null) out.close();
						}
					}
				}
			}
		}
		catch(IOException ex){ ex.printStackTrace(); }
		finally{
			if(in!=null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}	
	}
}
