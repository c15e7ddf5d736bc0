/*
 * Stores Serializable objects as files in the app's cache directory, one file per id, named
 * FILE_PREFIX + id + FILE_TIMESTAMP_SEPARATOR + expiry in milliseconds, so id "abc" expiring at
 * 5000 becomes "ptocache_abc_-_5000". Writes build that name with getCacheFileForWrite, and reads
 * find it again with getCacheFileForIdIfExists. The expiry lives only in the file name and is read
 * back only by clearCacheOfAllItemsExpiringBefore, so reads return items whether or not they have
 * expired. The context must be set before any call, because every method takes its directory from
 * it.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Date;

@EBean
public class Cache {
	
	/**
	 * Set by the subclass's init_, which copies in the Context given to getInstance_ or rebind.
	 */
	@RootContext
	Context context;
	
	final static String FILE_PREFIX = "ptocache_";
	/**
	 * Splits the id from the expiry. An id that itself contains this separator never matches a
	 * lookup or removal by id, because only the text before the first separator is compared.
	 */
	final static String FILE_TIMESTAMP_SEPARATOR = "_-_";
	
	/**
	 * Matches the name whose part before the first separator is FILE_PREFIX + id, so "ab" does not
	 * find "ptocache_abc_-_5000". When several match, the first listed wins.
	 */
	private File getCacheFileForIdIfExists(final String id) {
		final File cacheDir = context.getCacheDir();
		String[] list = cacheDir.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String fileName) {
				final int indexOfSeparator = fileName.indexOf(FILE_TIMESTAMP_SEPARATOR);
				if (indexOfSeparator == -1) return false;
				
				String fileId = fileName.substring(0, indexOfSeparator);
				return fileId.equals(FILE_PREFIX + id);
			}
		});
		
		if (list == null || list.length <= 0) return null;
	
		return new File(cacheDir +"/"+ list[0]);
	}
	
	/**
	 * Builds the path but neither creates nor checks the file. The same id and expiry give the
	 * same name, so a second write overwrites the file, while a different expiry leaves the old
	 * file in place.
	 */
	private File getCacheFileForWrite(String id, Date expiry) {
		if (expiry == null) throw new IllegalArgumentException("No expiry set");
		if (id == null || id.isEmpty()) throw new IllegalArgumentException("No ID set");
		
		final File cacheDir = context.getCacheDir();
		final Long expiryTimestamp = expiry.getTime();
		
		return new File(cacheDir.getPath()+ "/"+ FILE_PREFIX + id + FILE_TIMESTAMP_SEPARATOR + expiryTimestamp);
	}
	
	public void clearCacheOfAllItems() {
		final File cacheDir = context.getCacheDir();
		
		String[] list = cacheDir.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String fileName) {
				// Matches the prefix anywhere in the name and does not require the separator.
				return fileName.contains(FILE_PREFIX);
			}
		});
		
		for (String file : list) {
			File deadFile = new File(cacheDir +"/"+ file);
			deadFile.delete();
		}
	}
	
	/**
	 * Uses the same whole-id match as lookup, so items whose ids only contain this id are kept.
	 */
	public void clearCacheOfAllItemsWithId(final String id) {
		final File cacheDir = context.getCacheDir();
		
		String[] list = cacheDir.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String fileName) {
				if (!fileName.contains(FILE_PREFIX)) return false;
				
				final int indexOfSeparator = fileName.indexOf(FILE_TIMESTAMP_SEPARATOR);
				if (indexOfSeparator == -1) return false;
				
				String fileId = fileName.substring(0, indexOfSeparator);
				return fileId.equals(FILE_PREFIX + id);
			}
		});
		
		for (String file : list) {
			File deadFile = new File(cacheDir +"/"+ file);
			deadFile.delete();
		}
	}
	
	/**
	 * Deletes each file whose expiry is at or before the given time, so a file ending in 5000 is
	 * deleted when expiry is 5000. Names whose timestamp part is not a whole number are kept.
	 */
	public void clearCacheOfAllItemsExpiringBefore(final Date expiry) {
		final File cacheDir = context.getCacheDir();
		
		String[] list = cacheDir.list(new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String fileName) {
				if (!fileName.contains(FILE_PREFIX)) return false;
				
				final int indexOfSeparator = fileName.indexOf(FILE_TIMESTAMP_SEPARATOR);
				if (indexOfSeparator == -1) return false;
				
				String fileTimestamp = fileName.substring(indexOfSeparator + FILE_TIMESTAMP_SEPARATOR.length(), fileName.length());
				
				Long fileTimestampLong;
				try {
					fileTimestampLong = new Long( fileTimestamp );
				} catch (NumberFormatException e) {
					return false;
				}
				
				final Long expiryTimestamp = expiry.getTime();
				return fileTimestampLong != null && fileTimestampLong <= expiryTimestamp;
			}
		});
		
		for (String file : list) {
			File deadFile = new File(cacheDir +"/"+ file);
			deadFile.delete();
		}
	}
	
	public Object getCacheItemForId(String id) {
		
		Object savedObject = null;
		if (id == null || id.isEmpty()) throw new IllegalArgumentException("Bad ID");
		
		File cacheFile = getCacheFileForIdIfExists(id);
		// A missing or unreadable file gives null without opening anything, and each read failure
		// caught below also leaves null.
		if (cacheFile == null || !cacheFile.canRead()) return savedObject;
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(cacheFile);
			ObjectInputStream ois = new ObjectInputStream(fis);
			savedObject = ois.readObject();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			savedObject = null;
		} catch (StreamCorruptedException e) {
			// corruption in the cache
			e.printStackTrace();
		} catch (IOException e) {
			// Device corruption, or device/sdcard unmounted
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally { 
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return savedObject;
	}
	
	/**
	 * Failures to open or write are only printed, so the caller gets no sign that nothing was
	 * stored.
	 */
	public void putCacheItemForId(String id, Serializable item, Date expiry) {
		
		if (id == null || id.isEmpty()) throw new IllegalArgumentException("Bad ID");
		if (item == null) throw new IllegalArgumentException("Null object");
	
		File cacheFile = getCacheFileForWrite(id, expiry);
		
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		
		try {
			fos = new FileOutputStream(cacheFile);
			oos = new ObjectOutputStream(fos);
			
			oos.writeObject(item);
			// Forces the written bytes to storage before the stream is closed.
			fos.getFD().sync();
			
		} catch (FileNotFoundException e) {
			// may occur if sdcard unmounted
			e.printStackTrace();
		} catch (IOException e) {
			// Internal storage corruption or a full flash would be reported here
			e.printStackTrace();
		} finally {
			// Closing the object stream also closes the file stream underneath; without one the
			// file stream is closed alone.
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException ioe) {
					// ignored
				}
			} else if (fos != null) {
				try {
					fos.close();
				} catch (IOException ioe) {
					// ignored
				}
			}
		}
	}
	
	public void replaceCacheItemForId(String id, Serializable item, Date expiry) {
		// Removing first matters: put leaves files with the same id but another expiry, and lookup
		// would then return whichever file is listed first.
		clearCacheOfAllItemsWithId(id);
		putCacheItemForId(id, item, expiry);
	}

}
