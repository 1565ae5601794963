package com.quaralia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileChannel;

public class FileUtils {

	/**
	 * 1048576 bytes is 1 MiB (1024 * 1024). It is the read buffer for copy() and the default for
	 * copyFileBuffered().
	 */
	public static final int BUF_SIZE=1048576;
	/**
	 * Joins the destination folder and file name in copyFileNIO() and copyFileBuffered(); copy()
	 * uses StringUtils.FS instead.
	 */
	static final String FS = System.getProperty("file.separator");
	
	/**
	 * Get the human readable size of a file or folder.
	 * @param f the file or folder to get the size for
	 * @return the formatted file or folder size
	 */
	public static String getFormattedSize(File f)
	{
		return StringUtils.getFormattedSize(getSize(f));
	}
	
	/**
	 * Adds lengths recursively. Anything listFiles() or length() throws inside a folder is
	 * swallowed, so that folder contributes whatever was summed before the failure.
	 */
	public static long getSize(File f) {
		long size = 0;
		if (f.isFile())
			size += f.length();
		else {
			try {
				for (File ff : f.listFiles()) {
					size += getSize(ff);
				}
			} catch (Exception e) {
			}
				
		}
		return size;
	}
	
	/**
	 * Copies a file from source to destination
	 * @param src
	 * @param dest
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static boolean copy(File src, File dest) throws FileNotFoundException, IOException {
		return copy(src,dest,true,0);
	}
	
	/**
	 * Copies a file from source to destination
	 * @param src
	 * @param dest
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static boolean copy(File src, File dest, boolean copyLastModified) throws FileNotFoundException, IOException {
		return copy(src,dest,copyLastModified,0);
	}

	/**
	 * Returns false when src and dest are of kinds it cannot pair, such as a folder copied onto a
	 * file. With a modifiedAfter of 0, every file is copied.
	 */
	public static boolean copy(File src, File dest, boolean copyLastModified,
			long modifiedAfter) throws FileNotFoundException, IOException {
		
		// A missing source is reported as an exception, not as a false return.
		if (!src.exists())
			throw new FileNotFoundException(src.getAbsolutePath());
		
		// A file older than modifiedAfter is skipped, before anything is created for it, but still
		// counts as success, so a folder copy carries on past it.
		if (modifiedAfter!=0 && src.isFile() && src.lastModified()<modifiedAfter)
			return true;
		
		if (!dest.exists()) {
			if (src.isDirectory()) {
				if (!dest.mkdirs())
					throw new FileNotFoundException(dest.getAbsolutePath());
			} else {
				dest.getAbsoluteFile().getParentFile().mkdirs();
				if (!dest.createNewFile())
					throw new FileNotFoundException(dest.getAbsolutePath());
			}
			if (copyLastModified)
				dest.setLastModified(src.lastModified());
		}	
		
		if (src.isFile() && dest.isFile()) {
			
			// Opening the output stream truncates its target, so copying a file onto itself would
			// empty it before any byte is read.
			if (dest.getAbsolutePath().equals(src.getAbsolutePath())) {
				throw new IllegalArgumentException("Destination (" + dest.getAbsolutePath() + ") is the same as source (" + src.getAbsolutePath() + ")");
			}
			
			try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dest)) {
				byte[] buf = new byte[BUF_SIZE];
			
				int i;
				while ((i=in.read(buf, 0, BUF_SIZE)) != -1)
		              out.write(buf, 0, i);
			}
			
			if (copyLastModified)
				dest.setLastModified(src.lastModified());
			
			return true;
			
		} else if (src.isFile() && dest.isDirectory()) {
			
			// Copying a file into its own parent would resolve destNew to the source file itself.
			if (dest.getAbsolutePath().equals(src.getParentFile().getAbsolutePath())) {
				throw new IllegalArgumentException("Destination (" + dest.getAbsolutePath() + ") is the same directory as the parent of source file (" + src.getAbsolutePath() + ")");
			}
			
			// createNewFile() below changes the folder's modification time, so it is saved here
			// and put back afterwards.
			long lm = dest.lastModified();
			// The file keeps its source name inside the destination folder. The recursive call
			// then takes the file-to-file branch.
			File destNew = new File(dest.getAbsolutePath() + StringUtils.FS + src.getName());
			destNew.createNewFile();
			
			if (copyLastModified)
				dest.setLastModified(lm);
			
			return copy(src,destNew,copyLastModified,modifiedAfter);
			
		} else if (src.isDirectory() && dest.isDirectory()) {
			
			// Rejects the source itself and any folder inside it. Otherwise the copy would recurse
			// into its own output.
			if ((dest.getAbsolutePath() + StringUtils.FS).indexOf(src.getAbsolutePath() + StringUtils.FS)==0) {
				throw new IllegalArgumentException("Destination (" + dest.getAbsolutePath() + ") is a subdirectory of source (" + src.getAbsolutePath() + ")");

			}
			
			// mkdirs() inside dest changes dest's modification time, so it is saved and restored
			// below.
			long lm = dest.lastModified();
			File destNew = new File(dest.getAbsolutePath() + StringUtils.FS + src.getName());
			
			if (destNew.getAbsolutePath().equals(src.getAbsolutePath())) {
				throw new IllegalArgumentException("Destination (" + dest.getAbsolutePath() + ") is the same as source (" + src.getAbsolutePath() + ")");
			}
			
			destNew.mkdirs();

			if (copyLastModified) {
				// The new folder gets the source folder's time. dest gets back the time it had
				// before mkdirs().
				destNew.setLastModified(src.lastModified());			
				dest.setLastModified(lm);
			}
			
			File[] files = src.listFiles();
			for (int i=0; i<files.length; i++)
				if (!copy(files[i],destNew,copyLastModified,modifiedAfter)) {
					return false;
				}
			return true;
			
		} else
			return false;
	}
	/**
	 * Overwrites dest. println adds a line separator after data. Returns false only if something
	 * throws, and that exception is not reported.
	 */
	public static boolean stringToFile(File dest, String data){
		PrintStream fout = null;
		try {
			fout = new PrintStream(new FileOutputStream(dest));
			fout.println(data);
		} catch (Exception e) {
			return false;
		} finally {
			if(fout!=null)
				fout.close();
		}
		return true;
	}
	
	/**
	 * Concatenates the contents of two files, then outputs them to a third (good
	 * for merging JS files, etc).
	 * @param f1 the first file to concatenate
	 * @param f2 the second file to concatenate
	 * @param dest the file to output the result to
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static void concat(File f1, File f2, File dest) throws FileNotFoundException, IOException {
		if (!f1.exists())
			throw new FileNotFoundException(f1.getAbsolutePath());
		if (!f2.exists())
			throw new FileNotFoundException(f2.getAbsolutePath());
		
		if (!f1.isFile())
			throw new IOException(f1.getAbsolutePath() + " is not a file!");
		if (!f2.isFile())
			throw new IOException(f2.getAbsolutePath() + " is not a file!");
		
		// Both files are read fully into memory before dest is opened, so dest may be f1 or f2
		// without losing input.
		String text = "" + fileToString(f1) + fileToString(f2);
		PrintStream out = null;
		try {
			// PrintStream keeps write errors to itself, so checkError() is asked; failures are
			// printed and thrown.
			out = new PrintStream(new FileOutputStream(dest, false));
			out.print(text);
			if (out.checkError())
				throw new IOException("Could not write " + dest.getAbsolutePath());
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (out != null) out.close();
		}
	}

	/**
	 * Recursively remove a file or folder.
	 * @param src the folder or file to remove. Must already exist.
	 * @return true if removal was successful.
	 * @throws FileNotFoundException if src does not exist
	 */
	public static boolean remove(File src) throws FileNotFoundException {
		return remove(src,false);
	}

	/**
	 * Recursively remove a file or folder.
	 * @param src the folder or file to remove. Must already exist.
	 * @param stopOnError if true, removal will stop if there is a problem
	 * removing any of the file(s) or folder(s)
	 * @return true if removal was successful.
	 * @throws FileNotFoundException if src does not exist
	 */
	public static boolean remove(File src, boolean stopOnError) throws FileNotFoundException {
		if (!src.exists())
			throw new FileNotFoundException(src.getAbsolutePath());
		
		// Files are deleted directly. Folders are emptied first, because delete() only succeeds on
		// an empty folder.
		if (src.isFile()) {
			return src.delete();
		} else {
			File[] files = src.listFiles();
			
			for (int i=0; i<files.length; i++) {
				// When stopOnError is false, failures are ignored here. The result then rests only
				// on the final delete, which fails while any child remains.
				if (!remove(files[i],stopOnError) && stopOnError)
					return false;
			}
			
			return src.delete();
		}
	}
	
	/**
	 * Recursively moves a file or folder (actually, this is just a shorthand for the 
	 * {@link FileUtils#copy(File, File, boolean)} and {@link FileUtils#remove(File)} methods.
	 * @param src the file to move
	 * @param dest the folder to move src to (does not match the name of src
	 * otherwise)
	 * @return true if move was successful
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static boolean move(File src, File dest) throws FileNotFoundException, IOException {
		return move(src,dest,true);
	}
	
	/**
	 * Recursively moves a file or folder (actually, this is just a shorthand for the 
	 * {@link FileUtils#copy(File, File, boolean)} and {@link FileUtils#remove(File)} methods.
	 * @param src the file to move
	 * @param dest the folder to move src to (does not match the name of src
	 * otherwise)
	 * @param copyLastModified if true, modification date will be preserved
	 * @return true if move was successful
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static boolean move(File src, File dest, boolean copyLastModified) throws FileNotFoundException, IOException {
		// Both sides must already exist, and dest is the folder the source is copied into.
		if (!src.exists())
			throw new FileNotFoundException(src.getAbsolutePath());
		if (!dest.exists())
			throw new FileNotFoundException(dest.getAbsolutePath());
			
		if (!copy(src,dest,copyLastModified))
			return false;
		
		// The source is removed only after copy() reports success.
		return remove(src);
	}
	
	/**
	 * Returns a text file as a String. Assumes UTF-8 character set.
	 * @param src the text file
	 * @return the text of the file as a String
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String fileToString(File src) throws FileNotFoundException, IOException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(src);
			// Buffer size is the file length cast to int. An empty file yields an empty string.
			byte[] bt = new byte[(int) src.length()];
			in.read(bt);
			return new String(bt,"UTF-8");
		} finally {
			if (in != null) in.close();
		}
		
	}
	
	/**
	 * Finds and replaces text in a file or folder.
	 * @param src the directory to search or file to modify
	 * @param find the text to find
	 * @param replace the text to replace
	 * @param ext file extension. Inside a directory, only files ending in
	 * this extension are modified.
	 * @throws FileNotFoundException if src does not exist
	 * @throws IOException if src is a directory it cannot read or if 
	 * the find and replace file operation fails.
	 */
	public static void findAndReplace(File src, String find, String replace, String ext) throws FileNotFoundException, IOException {
		if (!src.exists())
			throw new FileNotFoundException(src.getAbsolutePath());
		
		if (!src.isFile()) {
			File[] files = src.listFiles();
			for (int i=0; i<files.length; i++)
				if (files[i].isDirectory() || ext == null || files[i].getName().lastIndexOf("." + ext) == (files[i].getName().length()-(ext.length()+1))) 
					findAndReplace(files[i],find,replace,ext);
			return;
		}
		
		// The whole file is held in memory, then rewritten in place by FileWriter, which truncates
		// it first.
		String text = fileToString(src);
		
		text = StringUtils.replace(text, find, replace);
		
		FileWriter out = null;
		try {
			out = new FileWriter(src);
			out.write(text);
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (out != null) out.close();
		}
		
	}
	
	/**
	 * Finds and replaces text in a file or folder.
	 * @param src the directory to search or file to modify
	 * @param find the text to find
	 * @param replace the text to replace
	 * @throws FileNotFoundException if src does not exist
	 * @throws IOException if src is a directory it cannot read or if 
	 * the find and replace file operation fails.
	 */
	public static void findAndReplace(File src, String find, String replace) throws FileNotFoundException, IOException {
		findAndReplace(src,find,replace,null);
	}
	
	public static boolean isTextFile(File f) {
		return StringUtils.isTextFile(f.getName());
	}

	public static boolean isImageFile(File f) {
		String n = f.getName().toLowerCase();
		// The dot must be past position 0, so a name such as ".png" is not treated as an image.
		// The extension is compared in lower case, and only existing files qualify.
		if (n.indexOf(".") > 0) {
			n = n.substring(n.lastIndexOf("."),n.length());
			if (f.isFile() && (n.equals(".jpg") || n.equals(".gif") || n.equals(".png") || n.equals(".bmp") || n.equals(".tif") || n.equals(".pnm")))
				return true;
		}
		return false;	
	}
	
	public static String getExtension(File f) {
		return StringUtils.getExtension(f.getAbsolutePath());
	}
	
	/**
	 * Every error, including a missing args[0] and a wrong argument count thrown as
	 * NoSuchMethodException, ends in the usage listing below.
	 */
	public static void main(String[] args) throws Exception {

		try {
			if (args[0].equals("concat")) {
				concat(new File(args[1]), new File(args[2]), new File(args[3]));
			} else if (args[0].equals("copy")) {
				if (args.length == 3) 
					copy(new File(args[1]), new File(args[2]));
				else if (args.length == 4)
					copy(new File(args[1]), new File(args[2]), Boolean.parseBoolean(args[3]));
				else if (args.length == 5) {
					long modifiedAfter = 0;
					try {
						// A number is taken as epoch milliseconds. Anything else is handed to
						// DateUtils.sqlToMillis.
						modifiedAfter = Long.parseLong(args[4]);
					} catch (Exception e) {
						modifiedAfter = DateUtils.sqlToMillis(args[4]);
					}
					copy(new File(args[1]), new File(args[2]), Boolean.parseBoolean(args[3]), modifiedAfter);
				} else
					throw new NoSuchMethodException();
			} else if (args[0].equals("findAndReplace")) {
				if (args.length == 4) 
					findAndReplace(new File(args[1]), args[2], args[3]);
				else if (args.length == 5)
					findAndReplace(new File(args[1]), args[2], args[3], args[4]);
				else
					throw new NoSuchMethodException();
			} else if (args[0].equals("move")) {
				if (args.length == 3)
					move(new File(args[1]), new File(args[2]));
				else if (args.length == 4)
					move(new File(args[1]), new File(args[2]), Boolean.parseBoolean(args[3]));
				else
					throw new NoSuchMethodException();
			} else if (args[0].equals("remove")) {
				if (args.length == 2)
					remove(new File(args[1]));
				else if (args.length == 3)
					remove(new File(args[1]), Boolean.parseBoolean(args[2]));
				else
					throw new NoSuchMethodException();
			} else 
				throw new NoSuchMethodException();
		} catch (Exception e) {
			
			e.printStackTrace();
			System.out.println("");
			System.out.println("concat(File f1, File f2, File dest)");
			System.out.println("copy(File src, File dest)");
			System.out.println("copy(File src, File dest, boolean copyLastModified)");
			System.out.println("copy(File src, File dest, boolean copyLastModified, long modifiedAfter)");
			System.out.println("fileToString(File src)");
			System.out.println("findAndReplace(File src, String find, String replace)");
			System.out.println("findAndReplace(File src, String find, String replace, String ext)");
			System.out.println("move(File src, File dest)");
			System.out.println("move(File src, File dest, boolean copyLastModified)");
			System.out.println("remove(File src)");
			System.out.println("remove(File src, boolean stopOnError)");
	
		}
	}
	
	public static void enFileCopy(File srcFile, File destination) throws Exception {

		// Tries the channel copy first and falls back to the stream copy. The fallback reopens the
		// target with FileOutputStream, which truncates whatever the first attempt left.
		try {
			copyFileNIO(srcFile, destination);
		} catch (Exception eNIO) {
			try {
				copyFileBuffered(srcFile, destination);
			} catch (Exception eBuffered) {
				throw eBuffered;
			}
		}
	}
	
	/**
	 * 
	 * Copies one file to another without changing its name into destination path
	 * If destination already contains a file with the source file name, it will be overwritten
	 * 
	 * @param srcFile
	 *            File to be copied
	 * @param destination
	 *            path of destination
	 * @throws Exception
	 */
	public static void copyFileNIO(File srcFile, File destination) throws Exception {

		copyFileNIO(srcFile, destination, "");
	}
	
	/**
	 * 
	 * Copies one file to another with using a new name on destination path
	 * If destination already contains a file with that name, it will be overwritten
	 * 
	 * @param srcFile
	 *            File to be copied
	 * @param destination
	 *            path of destination
	 * @param newFileName
	 *            new File Name on destination
	 * @throws Exception
	 */
	public static void copyFileNIO(File srcFile, File destination, String newFileName) throws Exception {

		FileChannel in = null;
		FileChannel out = null;

		try {
			in = new FileInputStream(srcFile).getChannel();
			// An empty newFileName keeps the source file name. destination is the folder, not the
			// target file.
			if(newFileName.equals(""))
				out = new FileOutputStream(destination + FS + srcFile.getName()).getChannel();
			else
				out = new FileOutputStream(destination + FS + newFileName).getChannel();

			// transferTo may copy less than asked, so it is called until the whole file is done.
			for (long pos = 0; pos < in.size(); )
				pos += in.transferTo(pos, in.size() - pos, out);
		} catch (Exception e) {
			throw e;
		} finally {
			// Close failures are ignored so that a close error cannot replace an exception already
			// thrown from the copy.
			if (in != null)
				try {
					in.close();
				} catch (Exception ignore) {
				}
			if (out != null)
				try {
					out.close();
				} catch (Exception ignore) {
				}
		}
	}
	
	/**
	 * 
	 * Copies one file to another without changing its name into destination path
	 * If destination already contains a file with the source file name, it will be overwritten
	 * 
	 * @param srcFile
	 *            File to be copied
	 * @param destination
	 *            path of destination
	 * @throws Exception
	 */
	public static void copyFileBuffered(File srcFile, File destination) throws Exception {
		copyFileBuffered(srcFile, destination, "", BUF_SIZE);
	}
	
	/**
	 * 
	 * Copies one file to another without changing its name into destination path
	 * If destination already contains a file with the source file name, it will be overwritten
	 * 
	 * @param srcFile
	 *            File to be copied
	 * @param destination
	 *            path of destination       
	 * @param bufferSize
	 *            Buffer size to process
	 * @throws Exception
	 */
	public static void copyFileBuffered(File srcFile, File destination, int bufferSize) throws Exception {
		copyFileBuffered(srcFile, destination, "", bufferSize);
	}
	
	/**
	 * 
	 * Copies one file to another with using a new name on destination path
	 * If destination already contains a file with that name, it will be overwritten
	 * 
	 * @param srcFile
	 *            File to be copied
	 * @param destination
	 *            path of destination
	 * @param newFileName
	 *            new File Name on destination
	 * @throws Exception
	 */
	public static void copyFileBuffered(File srcFile, File destination, String newFileName) throws Exception {
		copyFileBuffered(srcFile, destination, newFileName, BUF_SIZE);
	}
	

	/**
	 * 
	 * Copies one file to another with using a new name on destination path
	 * If destination already contains a file with that name, it will be overwritten
	 * 
	 * @param srcFile
	 *            File to be copied
	 * @param destination
	 *            path of destination
	 * @param newFileName
	 *            new File Name on destination
	 * @param bufferSize
	 *            Buffer size to process
	 * @throws Exception
	 */
	public static void copyFileBuffered(File srcFile, File destination, String newFileName, int bufferSize) throws Exception {

	
		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			// An empty newFileName keeps the source file name. The target is overwritten, not
			// appended to.
			if(newFileName.equals(""))
				out = new FileOutputStream(destination + FS + srcFile.getName());
			else
				out = new FileOutputStream(destination + FS + newFileName);
			
			byte[] buf = new byte[bufferSize];
			
			int i;
			// Writes only the i bytes actually read, because the last block is usually shorter
			// than the buffer.
			while ((i=in.read(buf, 0, bufferSize)) != -1)
			{
				out.write(buf, 0, i);
			}
			
		} catch (Exception e) {
			throw e;
		}finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception ignore) {
				}
			if (out != null)
				try {
					out.close();
				} catch (Exception ignore) {
				}
		}
		
	}
}
