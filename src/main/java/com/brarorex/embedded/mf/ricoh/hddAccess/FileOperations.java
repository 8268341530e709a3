/*
 * Reads, writes and deletes files under a per-package folder on the HDD mount, while holding
 * panel-sleep, power-mode and offline locks during the access. Each of these operations first
 * opens access, which takes the locks on the first open and counts it in processCount. It then
 * does its work under the shared ReentrantLock while counted in activeProcesses. Finally it closes
 * access, which drops the locks only once both counters are zero. startBulkTransaction and
 * endBulkTransaction add an outer open and close, so a run of operations keeps the locks held
 * throughout. createInstance must run before getInstance.
 */
package com.brarorex.embedded.mf.ricoh.hddAccess;

import android.content.Context;

import com.brarorex.embedded.mf.ricoh.exception.FileOperationsException;
import com.brarorex.embedded.mf.ricoh.panel.LockBroadcast;
import com.brarorex.embedded.mf.ricoh.panel.PanelBroadcast;
import com.brarorex.embedded.mf.ricoh.panel.PowerBroadcast;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileOperations{
	private static FileOperations instance;
	/**
	 * On the emulator, writeFile stores data here instead of on disk, and readFileAsString returns
	 * it.
	 */
	public static String configData;
	private static final String HDD_PATH = "/mnt/hdd/";
	private static final Logger logger = LoggerFactory.getLogger(FileOperations.class);
	/**
	 * Caches a successful check or creation of the working directory, so later calls skip the
	 * filesystem.
	 */
	private boolean workingDirectoryCreated;
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * True while the three locks are held; openFileSystemAccess sets it and closeFileSystemAccess
	 * clears it.
	 */
	private boolean initialised = false;
	private final Context context;
	/**
	 * Opens not yet matched by a close, including an outer bulk transaction.
	 */
	private int processCount = 0;
	/**
	 * Read, write or delete calls currently inside their locked section.
	 */
	private int activeProcesses = 0;
	private static final String FILE_OPERATIONS_LOCK_ID = "fileOperations";

	private FileOperations(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Only the first call builds the instance; later calls keep it, whatever context they pass.
	 */
	public static void createInstance(Context context) {
		if (instance == null) {
			instance = new FileOperations(context.getApplicationContext());
		}
	}

	public static FileOperations getInstance() {
		if (instance == null) {
			throw new RuntimeException("Instance not created");
		}
		return instance;
	}

	/**
	 * readFile hands this callback an open UTF-8 reader, closes the reader afterwards, and returns
	 * the callback's result.
	 */
	interface FileConsumer<T> {
		T consume(BufferedReader reader) throws IOException;
	}

	/**
	 * Releases all three locks taken in openFileSystemAccess; it runs both after a failed start
	 * and when the last user closes.
	 */
	private static void unLockAll(Context context)
	{
		PanelBroadcast.unlockPanelSleep(context, FILE_OPERATIONS_LOCK_ID);
		LockBroadcast.unlockOffline(context);
		PowerBroadcast.getInstance(context).unlockPowerMode(FILE_OPERATIONS_LOCK_ID);
	}

	/**
	 * Adds an outer open that stays counted until endBulkTransaction, so operations in between do
	 * not release and retake the locks; returns whether the locks were obtained.
	 */
	public boolean startBulkTransaction()
	{
		openFileSystemAccess();
		return initialised;
	}

	private String getWorkingDirectory() {
		return HDD_PATH + context.getPackageName();
	}

	/**
	 * Example: getFullPath("logs", "a.txt") gives HDD_PATH plus the package name plus
	 * "/logs/a.txt"; with no parts it gives the working directory.
	 */
	public String getFullPath(String... parts) {
		StringBuilder sb = new StringBuilder(getWorkingDirectory());

		for (String part : parts) {
			sb.append("/").append(part);
		}

		return sb.toString();
	}

	private boolean createWorkingDirectory() {

		// the app package HDD directory needs to exist before
		// any file can be saved to it

		if (workingDirectoryCreated) {
			return true;
		}

		File directory = new File(getWorkingDirectory());

		// Assigns the existence check to the flag, so an existing directory is cached as created
		// without calling mkdirs.
		if (workingDirectoryCreated = directory.exists()) {
			return workingDirectoryCreated;
		}

		workingDirectoryCreated = directory.mkdirs();

		if (workingDirectoryCreated) {
			logger.debug("Save file directory created. {}", getWorkingDirectory());
		} else {
			logger.debug("Save file directory create failed. {}", getWorkingDirectory());
		}

		return workingDirectoryCreated;
	}

	private void openFileSystemAccess()
	{
		try {
			// If the lock is not obtained within 5 seconds, nothing changes, processCount
			// included.
			if ( lock.tryLock(5, TimeUnit.SECONDS)) {
				logger.debug("Open file system started");
				try {
					//Must use Panel lock between process to stop machine going to sleep
					if (!initialised)
					{
						PanelBroadcast.lockPanelSleep(context, FILE_OPERATIONS_LOCK_ID);
						// The offline broadcast is sent only once the power mode is locked, and
						// initialised becomes its result.
						boolean powerLocked = PowerBroadcast.getInstance(context).lockPowerMode(FILE_OPERATIONS_LOCK_ID);
						if (powerLocked) {
							LockBroadcast lb = new LockBroadcast(context);
							initialised = lb.sendBroadcast();
						}
						// close releases the locks only after a successful start, so a failed one
						// releases them here.
						if (!initialised) {
							unLockAll(context);
						}

					}
					// Counted even when initialisation failed, so the caller's matching close
					// keeps the count balanced.
					processCount++;
					logger.debug("File system opened successfully");

				} finally {
					lock.unlock();
				}

			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up can still see it.
			Thread.currentThread().interrupt();
			logger.debug("Failed to acquire reentrant lock");
		}
	}

	/**
	 * Creates nested directories under the working directory and returns the full path; an
	 * existing directory is returned as is.
	 */
	public String createDirectory(String path) throws FileOperationsException {
		if (!createWorkingDirectory()) {
			logger.error("Failed creating default directory");
			throw new FileOperationsException("Failed creating default directory");
		}
		String fullPath = getFullPath(path);

		File directory = new File(fullPath);

		if (!directory.exists()) {
			if (!directory.mkdirs()) {
				throw new FileOperationsException("Failed to create directory: " + path);
			}
		}
		return fullPath;
	}

	public boolean exists(String filePath, String fileName) {
		String fullPath = getFullPath(filePath);

		// A null fileName checks the folder itself.
		File file = fileName == null ? new File(fullPath) : new File(fullPath, fileName);
		return file.exists();
	}

	/**
	 * Returns the names of regular files only, skipping subdirectories; a missing path or
	 * non-directory gives an empty list. It does not open access.
	 */
	public List<String> listFileNames(String folderPath) {
		String fullPath = getFullPath(folderPath);

		File directory = new File(fullPath);
		List<String> fileList = new ArrayList<>();

		if (directory.exists() && directory.isDirectory()) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile()) {
						fileList.add(file.getName());
					}
				}
			}
		}
		return fileList;
	}
	public List<File> listFiles(String folderPath) {
		String fullPath = getFullPath(folderPath);

		File directory = new File(fullPath);
		List<File> fileList = new ArrayList<>();

		if (directory.exists() && directory.isDirectory()) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile()) {
						fileList.add(file);
					}
				}
			}
		}
		return fileList;
	}

	public void writeFile(String path, String data) throws FileOperationsException {
		// On the emulator, the data is kept in memory only, with no locks and no disk.
		if(MFApplication.getController().isEmulator())
		{
			configData = data;
			return;
		}
		logger.debug("Writing file {}", path);
		FileOutputStream fos = null;
		BufferedWriter bw = null ;
		// Opening counts this call in processCount; the close in the outer finally undoes it.
		openFileSystemAccess();
		lock.lock();
		try {
			activeProcesses++;
			if (!initialised) {
				logger.error("Init failed in write");
				throw new FileOperationsException("File init failed");
			} else {
				if (!createWorkingDirectory()) {
					logger.error("Failed creating default directory");
					throw new FileOperationsException("Failed creating default directory");
				}
				try {
					File cfgFile = new File(getWorkingDirectory(), path);
					if (!cfgFile.exists()) {
						logger.debug("File doesn't exist, creating...");
						if (!cfgFile.createNewFile()) {
							logger.error("Failed to create file: {}", cfgFile.getAbsolutePath());
							throw new FileOperationsException("Cannot create file");
						}
					} else {
						logger.debug("File exists, checking write permissions...");
						if (!cfgFile.canWrite()) {
							logger.error("File cannot be written to: {}", cfgFile.getAbsolutePath());
							throw new FileOperationsException("File is present permission error editing file");
						}
					}
					// FileOutputStream truncates the file, so data replaces the old content rather
					// than appending to it.
					fos = new FileOutputStream(cfgFile);
					bw = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8));
					bw.write(data);
					bw.flush();
					// Forces the bytes to the storage device before returning, so the content
					// survives a power loss right after.
					fos.getFD().sync();
					logger.debug("Wrote to File {} data{}", cfgFile.getPath(), data);
					bw.close();
				}
				catch(IOException e)
				{
					logger.debug("saveToFile  exception: {}", e.getMessage());
					throw new FileOperationsException("Save to file error");
				}
				finally
				{
					logger.debug("SaveToFile finally executed");
					if (bw != null) {
						try {
							bw.close();
						} catch (IOException e) {
							logger.error("Error closing writer{}", e.getMessage());
						}
					}
					if ( fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							logger.debug("Error closing output stream{}", e.getMessage());
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Every failure, including the FileOperationsExceptions thrown above, is wrapped again
			// here with the prefix "File write exception: ".
			throw new FileOperationsException("File write exception: " + e.getMessage());
		}
		finally
		{
			activeProcesses--;
			lock.unlock();
			// Closes only after unlocking; closeFileSystemAccess takes the lock itself.
			closeFileSystemAccess(context);
		}
	}

	public <T> T readFile(String fileName, String filePath,
			FileConsumer<T> consumer) throws FileOperationsException {
		openFileSystemAccess();
		logger.debug("Reading file {}", fileName);
		lock.lock();
		try {
			logger.debug("Process lock acquired");
			activeProcesses++;
			if (!initialised) {
				throw new FileOperationsException("File init failed");
			}
			try {
				File file = new File(
						filePath == null ? getWorkingDirectory() : filePath, fileName);
				if (file.exists()) {
					try (FileInputStream fis = new FileInputStream(file);
							InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
							BufferedReader br = new BufferedReader(isr)) {
						return consumer.consume(br);
					}
				}
				else
				{
					logger.error("No file exist {}", file.getAbsolutePath());
				}
			}
			catch(Exception e)
			{
				// Errors from opening or consuming the file are logged and swallowed, so readFile
				// returns null, as it does for a missing file; only an init failure is thrown.
				logger.error("ReadFile exception",e);
			}
			finally {
				logger.debug("readFile finally executed");
			}
		}
		finally{
			activeProcesses--;
			lock.unlock();
			logger.debug("Process lock released");
			closeFileSystemAccess(context);
		}

		return null;
	}	
	
	public String readFileAsString(String configFile) throws FileOperationsException {
		// Returns whatever writeFile last stored, which is null before any write.
		if(MFApplication.getController().isEmulator())
		{
			return configData;
		}
		// Lines are joined with no separator, so a file holding "a" and "b" on two lines yields
		// "ab".
		return readFile(configFile, null, br -> {
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			return sb.toString();
		});
	}
	
	public List<String> readFileAsList(String filePath, String fileName) throws FileOperationsException{
		return readFile(fileName, filePath, br -> {
			List<String> lines = new ArrayList<>();
			String line;
			while ((line = br.readLine()) != null) {
				lines.add(line);
			}

			return lines;
		});
	}
	
	
	public boolean deleteFile(String filePath, String fileName)
	{
		boolean isDeleted = false;
		openFileSystemAccess();
		lock.lock();
		try
		{
			logger.debug("Deleting file {}", fileName);
			activeProcesses++;
			if(!initialised)
			{
				// Returning here still runs the finally block, so the counters and the open are
				// undone.
				return false;
			}
			else if(!exists(filePath,fileName)) {
				logger.debug("Nothing to delete file doesn't exist {}", fileName);
				// A missing file counts as deleted, so the result is true.
				isDeleted = true;
			}
			else {
				File fileToDelete = new File(getFullPath(filePath), fileName);
				isDeleted = fileToDelete.delete();
			}
		}
		catch(Exception e)
		{
			logger.error("Unable to delete file");
		}
		finally
		{
			activeProcesses--;
			lock.unlock();
			closeFileSystemAccess(context);
		}
		return isDeleted;
	}
	
	private void closeFileSystemAccess(Context context)
	{
		try {
			lock.lock();
			logger.debug("Close lock acquired");
			// Stops a close with no matching open from driving the count negative.
			if (processCount > 0) {
				processCount--;
			}
			logger.debug("Process count={} Active process={} Initialized ={}", processCount, activeProcesses,
					initialised);
			// Example: a bulk start makes processCount 1; a write opens to 2 and closes back to 1
			// with the locks kept; endBulkTransaction brings it to 0 and releases them.
			if (processCount == 0  && activeProcesses == 0 && initialised) {
				unLockAll(context);
				initialised = false;
			}
		} catch (Exception e) {
			logger.error("Error in closeFileSystemAccess", e);
		}
		finally {
			lock.unlock();
		}
	}
	public void endBulkTransaction()
	{
		closeFileSystemAccess(context);
	}
}
