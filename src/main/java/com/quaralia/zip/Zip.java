package com.quaralia.zip;

import com.quaralia.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zip {
	
	private File src;
	private File dst;
	private File[] filesToZip = null;
	private HashSet<File> filesToZipHashSet;
	private String types;
	private boolean recursive;
	
	public Zip(File src, File dst){
		this(src,dst,"");
	}
	public Zip(File src, File dst, String types){
		this.src = src;
		this.dst = dst;
		this.types = types;
		this.recursive = true;
	}
	/**
	 * Only the listed files are zipped. src serves as the base that entry names are made relative
	 * to.
	 */
	public Zip(File src, File dst, boolean recursive, File... filesToZip){
		this.src = src;
		this.dst = dst;
		this.types = "";
		this.filesToZip = filesToZip;
		this.recursive = recursive;
	}

	public void zip() throws IOException
	{
		if(!src.exists()) throw new FileNotFoundException();
		filesToZipHashSet = new HashSet<File>();
		if(filesToZip==null) setFilesToZip(src);
		else setFilesToZip(filesToZip);
		// The set drops duplicates, so entry order follows HashSet iteration, not disk order.
		filesToZip = filesToZipHashSet.toArray(new File[filesToZipHashSet.size()]);
		
		if(filesToZip.length > 0){ //there is something to write to the zip file
			byte buf[] = new byte[1024];
			ZipOutputStream out = null;
			try
			{
				for(int i=0; i<filesToZip.length; i++)
				{
					if(src.exists()){
						// The stream opens lazily, so dst is created only when there is something
						// to write.
						if(out==null){ out = new ZipOutputStream(new FileOutputStream(dst)); }
						
						// For a single file, names are taken relative to its parent so the entry
						// keeps the file's own name.
						if(src.isFile()) src = src.getParentFile();
						// Only the leading src path goes: with src "/a" and a file "/a/b/c.txt", this
						// leaves "/b/c.txt". The next line turns that into "b/c.txt", and src itself
						// leaves "", which is skipped.
						String entryName = filesToZip[i].getAbsolutePath().replaceFirst("^" + Pattern.quote(src.getAbsolutePath()), "");
						if(entryName.length()>1) entryName = StringUtils.replace(entryName,"\\","/").substring(1);
						
						if(!entryName.equals("")){ // if not src itself
							if(filesToZip[i].isDirectory()) entryName+="/";
							ZipEntry entry = new ZipEntry(entryName);
							out.putNextEntry(entry);
							
							if(filesToZip[i].isFile())
							{
								//write bytes to out
								FileInputStream in = null;
								try
								{
									int len;
									in = new FileInputStream(filesToZip[i]);
									while ((len = in.read(buf)) > 0) { 
										out.write(buf, 0, len);
									}
								}
								finally{
									if(in!=null) in.close();
								}
							}
							out.closeEntry();
						}
					}
				}
			}catch (IOException ex){ ex.printStackTrace(); throw ex; }
			finally{
				if(out!=null){
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	private void setFilesToZip(File f){
		if(f.isFile()){
			if(!filesToZipHashSet.contains(f) && types.equals("")){
				filesToZipHashSet.add(f);
			}
			else{
				String ext = StringUtils.getExtension(f.getName());
				if(!filesToZipHashSet.contains(f) && types.indexOf("|" + ext + "|")>=0){ //If extension in list
					filesToZipHashSet.add(f);
				}
			}
		}
		else if(f.isDirectory()){ //it is a dir
			// Directories are added whatever types says, so a filtered archive can still hold
			// empty folders.
			if(!filesToZipHashSet.contains(f)) filesToZipHashSet.add(f);
			File[] files = f.listFiles();
			// files is null for a folder that cannot be read; it is added without its contents
			if(recursive && files!=null){
				for(File x: files){
					setFilesToZip(x);
				}
			}
		}
	}
	private void setFilesToZip(File[] fs){
		for(File f: fs){
			setFilesToZip(f);
		}
	}
}
