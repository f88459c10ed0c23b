/*
 * Answers string-keyed "core:" requests through Query, QueryString and QueryBytes, routing them to
 * file and asset access, bitmap decoding, background HTTP downloads and uploads, and backup or
 * restore of the app's files folder through the system folder picker. Downloads and uploads run as
 * AsyncTasks held in slot lists: the caller gets a slot index, polls progress until it reaches
 * mProgressGranularity, then collects the bytes, which frees the slot. Backup and restore block
 * the calling thread: StartWaiting sets mWaiting, OpenFilePicker launches the picker, and Wait
 * polls until onActivityResult calls FinishWaiting. A full-screen progress overlay then advances
 * one step per copied file. SetActivity has to run first, because most paths dereference mActivity
 * or mAssets.
 */
package SelviTo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

@Keep
public class RaptCoreServices
{
	/**
	 * Volatile because Wait spins on it in one thread while FinishWaiting, called from
	 * onActivityResult, clears it in another; without it the loop might not see the change.
	 */
	public volatile boolean			mWaiting = false;
	/**
	 * Reset to 0 by StartWaiting, set to 1 by onActivityResult when a usable folder was picked,
	 * and forced back to 0 by any failed file copy during backup or restore; callers read it
	 * through core:getresult.
	 */
	public int						mWaitingResult = 0;
	public String					mCommandLine = "";
	public int						mProgressMax = 0;
	public ProgressBar				mProgressBar = null;
	/**
	 * Null means the overlay is not built yet or has been torn down; ShowProgressBar polls it from
	 * the calling thread while the UI thread fills it in.
	 */
	public volatile LinearLayout	mProgressBarView = null;
	/**
	 * Hands the label text to the UI-thread runnable in ShowProgressBar, which clears it after
	 * use.
	 */
	public String					mProgressBarText;
	public String					mVersion;
	/**
	 * Full scale for every progress value: 10000 means finished, 5000 means half done.
	 */
	public static final int		mProgressGranularity = 10000;
	/**
	 * Folder chosen in the picker, set only by onActivityResult and later by DoLocalRestore when
	 * it steps into a "files" subfolder; null after a cancel or when no backup was found.
	 */
	public DocumentFile			mFilePickerResult = null;
	public Activity				mActivity;
	public AssetManager			mAssets;
	/**
	 * Size of the most recent bitmap packed by QueryBytes, returned by core:lastimagewidth and
	 * core:lastimageheight.
	 */
	public int                     mLastBitmapWidth = 0;
	public int                     mLastBitmapHeight = 0;
	/**
	 * The list index is the handle given to callers; a null entry is a free slot that the next
	 * start call reuses.
	 */
	public ArrayList<DownloadTask> mDownloadList=new ArrayList<DownloadTask>();
	public ArrayList<UploadTask>   mUploadList=new ArrayList<UploadTask>();

	//////////////////////////////////////////////////////////////////////////
	public void Out(String logentry)
	{
		// Every diagnostic in this class goes through here, at verbose level under a single tag
		// with an "RAPT>" prefix.
		Log.v("::CALLAREX","RAPT>" + logentry);
	}

	//////////////////////////////////////////////////////////////////////////
	class UploadTask extends AsyncTask<String, Integer, String>
	{
		/**
		 * Posts mUpData as a multipart/form-data body to the URL passed to execute, gathers the
		 * server's reply in mResult and exposes progress from 0 to mProgressGranularity.
		 */
		public Context aContext = null;
		public ByteArrayOutputStream mResult;
		/**
		 * Has to be set before execute; StartUpload assigns it just before starting the task.
		 */
		public byte []mUpData;
		public int progress=0;

		public UploadTask(Context context)
		{
			aContext = context;
			mResult=new ByteArrayOutputStream();
		}

		@Override
		public String doInBackground(String... urls)
		{
			String crlf = "\r\n";
			String boundaryBase = "---------------------------";
			// The boundary string is 35 characters: 27 dashes plus "boundary".
			String boundary=boundaryBase + "boundary";

			String metaDataName = "metadata";
			String postFileName = "upload_file";
			String postFileName1 = "file.dat";
			String postContentType = "application/octet-stream";
			String postContentTransfer = "binary";
			String requestContentType = "multipart/form-data; boundary=" + boundary;
			String requestUserAgent = "Rapt-Network-Agent/1.0";
			String contentDept = "--";
			// Closing multipart delimiter written after the file data
			String closing = crlf + contentDept + boundary + contentDept + crlf;

			HttpURLConnection urlConnection=null;
			BufferedInputStream input = null;
			String error = null;

			progress=0;

			try
			{
				/**
				 * Connect to the server using HttpURLConnection
				 */
				URL url = new URL(urls[0]);
				urlConnection = (HttpURLConnection) url.openConnection();
				// Connect and read each give up after 10 seconds; a timeout lands in the catch
				// block below.
				urlConnection.setConnectTimeout(10000);
				urlConnection.setReadTimeout(10000);
				urlConnection.setUseCaches(false);
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("User-Agent", requestUserAgent);
				urlConnection.setRequestProperty("Connection", "Keep-Alive");
				urlConnection.setRequestProperty("Cache-Control", "no-cache");
				urlConnection.setRequestProperty("Content-Type", requestContentType);

				/**
				 * Construct the request headers
				 */
				String head = contentDept + boundary + crlf;
				// First part is a form field named "metadata" with an empty value: one CRLF ends
				// the part line, one ends the headers, one ends the empty body.
				head = head + "Content-Disposition: form-data; name=\"" + metaDataName + "\"" + crlf + crlf + crlf;
				head = head + contentDept + boundary + crlf;
				// Second part carries the data as form field "upload_file" with file name
				// "file.dat"; its own Content-Length line counts the data plus the closing
				// delimiter.
				head = head + "Content-Disposition: form-data; name=\"" + postFileName + "\";" + " filename=\"" + postFileName1 + "\"" + crlf
					+ "Content-Type: " + postContentType + crlf + "Content-Transfer-Encoding: " + postContentTransfer + crlf;
				// The closing delimiter is 2+2+35+2+2 = 43 characters, so 5000 bytes of data give
				// contentLen 5043.
				long contentLen = mUpData.length + closing.length();
				head = head + "Content-Length: " + contentLen + crlf;
				head = head + crlf;

				// Fixed-length streaming needs the exact number of bytes that will be written;
				// writeBytes emits one byte per char, so head.length() equals its byte count.
				long totalLength = contentLen + head.length();
				urlConnection.setRequestProperty("Content-length", "" + totalLength);
				// The cast limits a single upload to what fits in an int.
				urlConnection.setFixedLengthStreamingMode((int) totalLength);
				urlConnection.connect();

				/**
				 * Sending the data using DataOutputStream
				 */
				DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
				outputStream.writeBytes(head);
				outputStream.flush();

				/**
				 * Now attach the data body
				 */
				byte[] buffer = new byte[1024];
				int dataLen;
				int progLen=0;

				// Feeding the array through a 1024-byte buffer lets progress advance between
				// chunks instead of jumping at the end.
				InputStream dataStream = new BufferedInputStream(new ByteArrayInputStream(mUpData));

				while ((dataLen = dataStream.read(buffer)) != -1)
				{
					outputStream.write(buffer, 0, dataLen);
					outputStream.flush();
					
					progLen += dataLen;
					// With contentLen 5043, after 1024 bytes progress is 1024/5043*10000 = 2030;
					// after all 5000 it is 9914. The cap at 9999 keeps full scale reserved for
					// completion.
					progress = Math.min( mProgressGranularity - 1, (int) ((float) progLen / contentLen * mProgressGranularity) );
				}

				outputStream.writeBytes(closing);
				outputStream.flush();
				outputStream.close();

				/**
				 * Now read the response from server
				 */
				input = new BufferedInputStream(urlConnection.getInputStream());

				// The whole reply is buffered in mResult; progress reaches full scale only after
				// it has been read.
				while ((dataLen = input.read(buffer)) != -1)
				{
					mResult.write(buffer, 0, dataLen);
				}
				progress = mProgressGranularity;
			}
			catch (Exception e)
			{
				// A failure still ends at full scale so pollers stop waiting; mResult is emptied,
				// so GetUpload then returns an empty array, and the text is returned as the task
				// result.
				progress = mProgressGranularity;
				Out("Upload Exception: " + e.toString());
				Out("Double check res/xml/network_security_config!");
				mResult.reset();
				error = e.toString();
			}
			finally
			{
				if (urlConnection != null)
				{
					urlConnection.disconnect();
				}
				// Runs on every path, so finishing, successfully or not, is signalled by progress
				// equal to mProgressGranularity.
				progress = mProgressGranularity;
			}
			return error;
		}
	}

	//////////////////////////////////////////////////////////////////////////
	class DownloadTask extends AsyncTask<String, Integer, String>
	{
		/**
		 * Downloads the URL passed to execute into buffer, with the same progress scale and
		 * end-of-task signal as UploadTask.
		 */
		public Context aContext = null;
		public ByteArrayOutputStream buffer;
		public int progress=0;

		public DownloadTask(Context context)
		{
			aContext = context;
			buffer=new ByteArrayOutputStream();
		}

		@Override
		public String doInBackground(String... sUrl)
		{
			InputStream input = null;
			HttpURLConnection connection = null;
			try
			{
				URL url = new URL(sUrl[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// Any status other than 200 empties the buffer and returns the status line; the
				// finally block still runs and closes the connection.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					buffer.reset();
					progress=mProgressGranularity;
					return "Server returned HTTP " + connection.getResponseCode() + " "+ connection.getResponseMessage();
				}

				// getContentLength gives -1 when the server sends no length; progress then stays
				// at 0 until the finally block sets full scale.
				int fileLength = connection.getContentLength();
				input = connection.getInputStream();
				byte data[] = new byte[4096];
				int total = 0;
				int count;
				
				while ((count = input.read(data)) != -1)
				{
					buffer.write(data, 0, count);
					total += count;
					if (fileLength > 0)
					{
						// With a length of 8192, after one 4096-byte read progress is
						// 4096/8192*10000 = 5000.
						progress=(int)((float)total / fileLength * mProgressGranularity);
					}
				}
			}
			catch (Exception e)
			{
				Out("Download exception = " + e.toString());
				Out("Double check res/xml/network_security_config!");
				// Clearing the buffer makes GetDownload return an empty array for a failed
				// transfer.
				buffer.reset();
				return e.toString();
			}
			finally
			{
				try
				{
					if (input != null) {
						input.close();
					}
				}
				catch (IOException ignored)
				{

				}
				if (connection != null)
				{
					connection.disconnect();
				}
				// Full scale here is what GetDownloadProgress reports as finished, on success and
				// on failure alike.
				progress=mProgressGranularity;
			}
			return null;
		}
	}

	//////////////////////////////////////////////////////////////////////////
	public void SetActivity(Activity theActivity)
	{
		// Stores the activity and its AssetManager; asset queries use mAssets, and UI, picker and
		// storage paths use mActivity.
		mActivity = theActivity;
		mAssets = mActivity.getAssets();
	}

	//////////////////////////////////////////////////////////////////////////
	public void FinishWaiting()
	{
		mWaiting = false;
	}

	//////////////////////////////////////////////////////////////////////////
	public void FinishWaiting(int result)
	{
		mWaiting = false;
		mWaitingResult = result;
	}

	//////////////////////////////////////////////////////////////////////////
	public void StartWaiting()
	{
		// Has to run before the picker is opened: if onActivityResult called FinishWaiting first,
		// this would set mWaiting again and Wait would spin with nobody left to clear it.
		mWaiting = true;
		mWaitingResult = 0;
	}

	//////////////////////////////////////////////////////////////////////////
	public void copyDirectory(File sourceLocation, File targetLocation) throws IOException 
	{
		// Mirrors a directory tree recursively, creating target folders as needed; single files go
		// to copyFile.
		if (sourceLocation.isDirectory()) 
		{
			if (!targetLocation.exists())
			{
				targetLocation.mkdirs();
			}

			String[] children = sourceLocation.list();
			for (int i=0; i< children.length; i++)
			{
				copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
			}
		}
		else
		{
			// copyFile logs and swallows its own errors, so one failed file does not stop the rest
			// of the copy.
			copyFile(sourceLocation,targetLocation);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	public void copyFile(File sourceFile,File destFile)
	{
		// try-with-resources closes both streams; FileOutputStream truncates an existing
		// destination, so it is overwritten.
		try (InputStream in = new FileInputStream(sourceFile);
			OutputStream out = new FileOutputStream(destFile))
		{
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
		}
		catch (Exception e)
		{
			Out("CopyFile [" + sourceFile.toString() + "] to [" + destFile.toString() + "] --> " + e);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	public void BackupDirectory(File sourceLocation, DocumentFile targetLocation)
	{
		// Copies a local tree into a document-tree folder: subdirectories get a matching document
		// directory, and each file becomes a new document inside the current target.
		if (sourceLocation.isDirectory()) 
		{
			String[] children = sourceLocation.list();

			// list() and listFiles() both enumerate the same directory; the loop takes its count
			// from one and its names from the other.
			File[] temp_files = sourceLocation.listFiles();

			for (int i=0; i< temp_files.length; i++)
			{
				Out("Backup: " + children[i].toString());

				File file = new File(sourceLocation, children[i]);
				DocumentFile inTarget = targetLocation;
				
				if (file.isDirectory())
				{
					// For a plain file inTarget stays the current folder, and the recursive call
					// takes the else branch that creates the file there.
					inTarget = targetLocation.createDirectory(children[i]);
				}
					
				BackupDirectory(new File(sourceLocation, children[i]), inTarget);
			}
		}
		else
		{
			// Files are stored with a generic binary MIME type under their original name.
			DocumentFile newFile = targetLocation.createFile("application/octet-stream", sourceLocation.getName());

			try (InputStream in = new FileInputStream(sourceLocation.getAbsolutePath());
				OutputStream out = mActivity.getContentResolver().openOutputStream(newFile.getUri()))
			{
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
				out.flush();
			}
			catch (Exception e)
			{
				// A failed file makes core:getresult report the backup as failed.
				Out("FAIL " + sourceLocation + "  --> " + e);
				mWaitingResult = 0;
			}

			// One step per file, matching the total from CountFiles that DoLocalBackup gives
			// setMax; mProgressBar has to be set by ShowProgressBar before this runs.
			mProgressBar.incrementProgressBy(1);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	public int CountFiles(File sourceLocation)
	{
		// Counts regular files at any depth, not folders: a folder holding a.txt, c.txt and
		// sub/b.txt gives 3. A path that is not a directory gives 0.
		int result = 0;
		
		if (sourceLocation.isDirectory()) 
		{
			File[] files = sourceLocation.listFiles();

			// listFiles returns null for an unreadable directory, which then counts as empty.
			if (files != null)
			{
				for (File checkme : files)
				{
					if (checkme.isFile())
						result++;
					else if (checkme.isDirectory())
					{
						result += CountFiles(checkme);
					}
				}
			}
		}

		return result;
	}

	//////////////////////////////////////////////////////////////////////////
	public int CountFiles(DocumentFile sourceLocation)
	{
		// Same count over a document tree; DoLocalRestore uses it to size the progress bar.
		int result = 0;
		
		DocumentFile[] files = sourceLocation.listFiles();

		if (files != null)
		{
			for (DocumentFile checkme : files)
			{
				if (checkme.isFile())
					result++;
				else if (checkme.isDirectory())
				{
					result += CountFiles(checkme);
				}
			}
		}

		return result;
	}

	//////////////////////////////////////////////////////////////////////////
	public void DeleteBackup(DocumentFile me)
	{
		// Deletes depth first, children before their folder, and finally the folder itself.
		DocumentFile[] files = me.listFiles();

		if (files != null)
		{
			for (DocumentFile checkme : files)
			{
				if (checkme.isDirectory())
					DeleteBackup(checkme);
				else
				{
					checkme.delete();
				}
			}
		}
		me.delete();
	}

	//////////////////////////////////////////////////////////////////////////
	public DocumentFile DoesBackupExist(DocumentFile targetLocation)
	{
		// For package name a.b.game this looks for a directory named "game.backup"; a file with
		// that name does not match.
		String doublecheck = getApplicationName() + ".backup";
		DocumentFile[] files = targetLocation.listFiles();

		for (DocumentFile checkme : files)
		{
			if (checkme.isDirectory())
			{
			   if (checkme.getName().equals(doublecheck))
				   return checkme;
			}
		}
		return null;
	}
	
	//////////////////////////////////////////////////////////////////////////
	public void RestoreDirectory(DocumentFile original, DocumentFile sourceLocation, String targetLocation)
	{
		// Copies every file in a document tree into a local folder, keeping each file's path
		// relative to original, which stays the same root through the recursion.
		DocumentFile[] files = sourceLocation.listFiles();
		
		if (files != null)
		{
			for (DocumentFile checkme : files)
			{
				if (checkme.isDirectory()) 
					RestoreDirectory(original, checkme, targetLocation);
				else
				{
					String accessPath = checkme.getUri().getPath();
					// If original's URI path is P and a file's is P + "/sub/a.txt", the relative
					// path is "/sub/a.txt" and the file goes to targetLocation + "/sub/a.txt".
					String relativePath = accessPath.substring(original.getUri().getPath().length());
					
					if (relativePath == null) continue;
					
					String fullresultPath = targetLocation + relativePath;
					File fullresult = new File(fullresultPath);

					// Parent folders are created first because the delete step before a restore
					// removes the whole sandbox.
					fullresult.getParentFile().mkdirs();

					Out("mkdir: " + fullresult.getParentFile().toString());

					try (OutputStream out = new FileOutputStream(fullresult.getAbsolutePath());
						InputStream in = mActivity.getContentResolver().openInputStream(checkme.getUri()))
					{
						// Transfer bytes from in to out
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0)
						{
							out.write(buf, 0, len);
						}
						out.flush();
						
						Out("Restored " + fullresultPath);
						// Progress moves only for files copied successfully.
						mProgressBar.incrementProgressBy(1);
					}
					catch (Exception e)
					{
						Out("FAIL " + fullresultPath + "  --> " + e);
						// A failed file marks the whole restore as failed for core:getresult.
						mWaitingResult = 0;
					}
					
				}
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////
	public void _DeleteDirectory(File theDirectory)
	{
		// Children are deleted first because File.delete removes only empty directories; a plain
		// file is deleted directly.
		if (theDirectory.isDirectory())
		{
			for (File file : theDirectory.listFiles())
			{
				_DeleteDirectory(file);
			}
		}
		theDirectory.delete();                
	}

	//////////////////////////////////////////////////////////////////////////
	public void DoLocalBackup()
	{
		// Blocks until the picker returns through onActivityResult; mFilePickerResult is then null
		// if the user cancelled.
		StartWaiting();
		OpenFilePicker(new Uri.Builder().build(), 2000);
		Wait();

		if (mFilePickerResult == null)
			return;

		mProgressMax = 10;
		
		ShowProgressBar("Backing up files...");

		// The request string is also passed as parms; QueryString returns the app's internal files
		// folder for it.
		String sandbox = QueryString("core:getsandboxfolder", "core:getsandboxfolder");

		File sourceLocation = new File(sandbox);
		// The real file count replaces the placeholder maximum, so the bar ends full when every
		// file has been copied.
		mProgressMax = CountFiles(sourceLocation);
		mProgressBar.setMax(mProgressMax);

		// An old "<app>.backup" folder is deleted first and a fresh one created, so files missing
		// from the sandbox do not linger in the backup.
		DocumentFile existing = mFilePickerResult.findFile(getApplicationName() + ".backup");
		if (existing != null)
		{
			DeleteBackup(existing);
		}
		BackupDirectory(sourceLocation, mFilePickerResult.createDirectory(getApplicationName() + ".backup"));

		// The no-argument form keeps mWaitingResult: 1 from onActivityResult unless a file copy
		// reset it to 0.
		FinishWaiting();

		// The view goes into a final local because the fields are nulled right after and the
		// runnable executes later on the UI thread.
		final View progressView = mProgressBarView;
		mActivity.runOnUiThread(new Runnable() { public void run() { progressView.setVisibility(View.INVISIBLE); } });
		mProgressBar = null;
		mProgressBarView = null;
	}

	//////////////////////////////////////////////////////////////////////////
	public void DoLocalRestore()
	{
		// onActivityResult with request 2001 leaves mFilePickerResult pointing at the
		// "<app>.backup" folder, or null if none was found.
		StartWaiting();
		OpenFilePicker(new Uri.Builder().build(), 2001);
		Wait();

		if (mFilePickerResult == null)
			return;

		String sandbox = QueryString("core:getsandboxfolder", "core:getsandboxfolder");

		// Children are listed and counted on the backup root, before any step into a "files"
		// subfolder.
		DocumentFile[] files = mFilePickerResult.listFiles();

		mProgressMax = 10;
		
		ShowProgressBar("Restoring files...");

		// We need to step-into the "files" directory
		mProgressMax = CountFiles(mFilePickerResult);
		mProgressBar.setMax(mProgressMax);
		if (files != null)
		{
			for (DocumentFile checkme : files)
			{
				if (checkme.isDirectory())
				{
					// If the backup holds a "files" folder, restoring starts from it, so its
					// contents land directly in the sandbox.
					if (checkme.getName().contentEquals("files"))
					{
						mFilePickerResult = checkme;
						break;
					}
				}
			}
		}

		// Delete the entire sandbox before restoring
		DeleteDirectory(sandbox);
		// Passing the same folder twice makes it the root from which relative paths are measured.
		RestoreDirectory(mFilePickerResult, mFilePickerResult, sandbox);

		FinishWaiting();

		final View progressView = mProgressBarView;
		mActivity.runOnUiThread(new Runnable() { public void run() { progressView.setVisibility(View.INVISIBLE); } });
		mProgressBar = null;
		mProgressBarView = null;
	}
	
	//////////////////////////////////////////////////////////////////////////
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Cleared first so that a cancelled or failed pick leaves null for DoLocalBackup and
		// DoLocalRestore to detect.
		mFilePickerResult = null;
		int result = 0;

		// Request code 2000 comes from DoLocalBackup; 2001, handled below, comes from
		// DoLocalRestore.
		if (requestCode == 2000 && resultCode == Activity.RESULT_OK)
		{
			mFilePickerResult = DocumentFile.fromTreeUri(mActivity.getApplicationContext(), data.getData());
			result = 1;
		}

		if (requestCode == 2001 && resultCode == Activity.RESULT_OK)
		{
			DocumentFile pick = DocumentFile.fromTreeUri(mActivity.getApplicationContext(), data.getData());
			QueryString("core:getsandboxfolder", "core:getsandboxfolder");

			// For a restore the picked folder counts only if it contains the backup directory;
			// otherwise the user is told and the result stays 0.
			DocumentFile doBackupExist = DoesBackupExist(pick);
			if (doBackupExist != null)
			{
				mFilePickerResult = doBackupExist;
				result = 1;
			}
			else
			{
				AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
				dialog.setTitle("No Backup!");
				dialog.setMessage("Could not find \"" + getApplicationName() + ".backup\" at this location!");
				dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
		// Releases Wait in the blocked backup or restore thread, with 1 for a usable folder and 0
		// otherwise.
		FinishWaiting(result);
	}


	//////////////////////////////////////////////////////////////////////////
	public void OpenFilePicker(Uri here, int request)
	{
		// Asks the system picker for a folder; the two extras are hints to the picker, and the
		// choice comes back through onActivityResult under the given request code.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

		intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
		intent.putExtra("android.content.extra.FANCY", true);
		mActivity.startActivityForResult(intent, request);
	}

	//////////////////////////////////////////////////////////////////////////
	public String getApplicationName()
	{
		// Keeps the text after the last dot: "a.b.game" gives "game". A name with no dot makes
		// lastIndexOf -1 and returns the whole name.
		String me = mActivity.getPackageName();
		int prefix = me.lastIndexOf('.');
		return me.substring(prefix + 1).trim();
	}

	//////////////////////////////////////////////////////////////////////////
	public void WriteFile(String filename, byte []contents)
	{
		// Parent folders are made from the text before the last "/", so "/x/y/save.bin" creates
		// "/x/y" before writing.
		try
		{
			(new File(filename.substring(0, filename.lastIndexOf("/")))).mkdirs();

			File outputfile = new File(filename);

			if (!outputfile.exists())
			{
				outputfile.createNewFile();
			}

			// FileOutputStream starts at the beginning, replacing any earlier contents.
			FileOutputStream f = new FileOutputStream(outputfile);

			f.write(contents);

			f.close();
		}
		catch (Exception e)
		{
			Out(e.getMessage());
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	public byte []ReadFile(String filename)
	{
		File testfile = new File(filename);
		
		if (!testfile.exists()) return null;
		
		// Missing, empty and unreadable files give null. The data is read with a single read call.
		int size = (int) testfile.length();
		if (size == 0) return null;
		
		byte []data = new byte[size];
		
		try (BufferedInputStream f = new BufferedInputStream(new FileInputStream(testfile)))
		{
			f.read(data, 0, data.length);
		}
		catch (IOException e) 
		{
			return null;
		}
		return data;
	}

	//////////////////////////////////////////////////////////////////////////
	public byte []ReadPartialFile(String filename, int max_bytes)
	{
		File testfile = new File(filename);
		
		if (!testfile.exists()) return null;
		
		// Same as ReadFile but reads at most max_bytes: a 1000-byte file with max_bytes 256 gives
		// a 256-byte array.
		int size = (int) testfile.length();
		if (size == 0) return null;
		
		byte []data = new byte[Math.min(max_bytes, size)];
		
		try (BufferedInputStream f = new BufferedInputStream(new FileInputStream(testfile)))
		{
			f.read(data, 0, data.length);
		}
		catch (IOException e) 
		{
			return null;
		}
		return data;
	}

	//////////////////////////////////////////////////////////////////////////
	public boolean DoesFileExist(String filepath)
	{
		File testfile = new File(filepath);
		
		if (testfile.exists())
		{
			return true;
		}
		return false;
	}
	
	//////////////////////////////////////////////////////////////////////////
	public boolean IsDirectory(String dirpath)
	{
		File testfile = new File(dirpath);
		return testfile.isDirectory();
	}
	
	//////////////////////////////////////////////////////////////////////////
	public void MakeDirectory(String filepath)
	{
		File testfile = new File(filepath);
		testfile.mkdirs();
	}
	
	//////////////////////////////////////////////////////////////////////////
	public void DeleteFile(String filepath)
	{
		File testfile = new File(filepath);
		
		// A missing file is ignored; the result of delete is not checked.
		if (!testfile.exists()) return;

		testfile.delete();
	}

	//////////////////////////////////////////////////////////////////////////
	public void DeleteDirectory(String dirpath)
	{
		File testfile = new File(dirpath);
		_DeleteDirectory(testfile);
	}

	//////////////////////////////////////////////////////////////////////////
	public void RenameFile(String oldpath, String newpath)
	{
		File testfile = new File(oldpath);
		
		// Does nothing when the source is missing; whether renameTo succeeded is not reported.
		if (!testfile.exists()) return;
		
		File result = new File(newpath);
		
		testfile.renameTo(result);
	}
	
	//////////////////////////////////////////////////////////////////////////
	public byte []QueryBytes(String request, String parms)
	{
		// Decodes an image file into raw pixels followed by its width and height, as the byte
		// layout below shows.
		if (request.startsWith("core:loadimage:"))
		{
			// parms is split on ":" and the path is the third field, so
			// "core:loadimage:/d/pic.png" yields "/d/pic.png"; a path holding a colon is cut at
			// it.
			String[] p = parms.split(":");
			File theFile = new File(p[2]);
			FileInputStream f = null;
			try
			{
				f = new FileInputStream(theFile);

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Keeps color channels unmultiplied by alpha, in 32-bit ARGB.
				options.inPremultiplied = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;

				Bitmap b = BitmapFactory.decodeStream(f, null, options);

				f.close();

				if (b != null)
				{
					// Fewer than 4 bytes per pixel means the decoder picked a smaller format, so
					// the bitmap is converted before packing.
					if (b.getRowBytes() < b.getWidth() * 4)
					{
						Out("Warning!  Making ARGB_8888 copy of " + p[2]);
						b = b.copy(Bitmap.Config.ARGB_8888, true);
					}

					// A 2x3 bitmap with 8 row bytes packs 24 pixel bytes, then width at offset 24
					// and height at 28, 32 bytes in all.
					int bufsize  = b.getRowBytes() * b.getHeight();
					ByteBuffer buf = ByteBuffer.allocate(bufsize + 8);
					b.copyPixelsToBuffer(buf);
					buf.position(bufsize);

					// Byte order is switched only after the pixels are copied, so it affects just
					// the two trailing ints.
					buf.order(ByteOrder.LITTLE_ENDIAN);

					buf.putInt(b.getWidth());
					buf.putInt(b.getHeight());

					mLastBitmapWidth = b.getWidth();
					mLastBitmapHeight = b.getHeight();
					
					return buf.array();
				}

				// Without a bitmap this branch returns nothing, so control falls through the
				// remaining checks to the unhandled log and null.
				Out("Bitmap returned NULL for " + request);
			}
			catch (IOException e)
			{
				Out("Open Image(file) Exception: " + e);
			}
		}

		if (request.startsWith("core:loadasset:"))
		{
			// The file type is judged from the end of request, but the asset name is the third ":"
			// field of parms.
			String[] p = parms.split(":");
			Bitmap b = null;

			// Images are decoded as 32-bit ARGB bitmaps
			if (request.endsWith(".png") ||
				request.endsWith(".jpg") ||
				request.endsWith(".gif"))
			{
				try
				{
					InputStream theFile = mAssets.open(p[2]);
					
					BitmapFactory.Options options = new BitmapFactory.Options();

					try
					{
						// Probes for the inPremultiplied field by reflection; if it is absent the
						// decode goes ahead with the default.
						options.getClass().getField("inPremultiplied");

						options.inPremultiplied = false;
					}
					catch (Exception e)
					{
						Out("BitmapLoad: inPremultiplied is not available...");
					}
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;

					b = BitmapFactory.decodeStream(theFile, null, options);

					theFile.close();

					if (b == null)
					{
						Out("Bitmap returned null for " + request);
						return null;
					}

					if (b.getRowBytes() < b.getWidth() * 4)
					{
						Out("Warning!  Making ARGB_8888 copy of " + p[2]);
						b = b.copy(Bitmap.Config.ARGB_8888, true);
					}

					// Pack the pixels followed by width and height into a single byte array

					int bufsize  = b.getRowBytes() * b.getHeight();
					ByteBuffer buf = ByteBuffer.allocate(bufsize + 8);
					b.copyPixelsToBuffer(buf);
					buf.position(bufsize);

					buf.order(ByteOrder.LITTLE_ENDIAN);

					buf.putInt(b.getWidth());
					buf.putInt(b.getHeight());

					mLastBitmapWidth = b.getWidth();
					mLastBitmapHeight = b.getHeight();

					return buf.array();
				}
				catch (IOException e)
				{
					Out("Open Image Exception: " + e);
					return null;
				}
			}
			else
			{
				try
				{
					InputStream theFile = mAssets.open(p[2]);

					// The asset's whole length is taken from available(), and an empty asset gives
					// null.
					int length = theFile.available();
					if (length == 0) return null;

					byte []data = new byte[length];

					theFile.read(data);
					theFile.close();
					return data;
				}
				catch (IOException e)
				{
					Out("Open Asset Exception: " + e);
					return null;
				} 
			}
		}

		// ------------------------------------------------------------
		if (request.startsWith("core:getdownload:"))
		{
			// parms has to start with the same 17-character prefix "core:getdownload:"; the rest
			// is the slot index.
			int argindex = Integer.parseInt(parms.substring(17));
			return GetDownload(argindex);
		}

		// ------------------------------------------------------------
		if (request.startsWith("core:getupload:"))
		{
			int argindex = Integer.parseInt(parms.substring(15));
			return GetUpload(argindex);
		}

		Out("Unhandled CORE QueryBytes = " + request );
		return null;
	}
	
	//////////////////////////////////////////////////////////////////////////
	public int Query(String request, String parms)
	{
		// Logs every request, then checks prefixes in order and returns the first match.
		Out("QUERY: " + request);

		if (request.equals("core:lastimagewidth"))
		{
			return mLastBitmapWidth;
		}
		if (request.equals("core:lastimageheight"))
		{
			return mLastBitmapHeight;
		}
		if (request.equals("core:sdk"))
		{
			return android.os.Build.VERSION.SDK_INT;
		}

		// parms carries the 14-character prefix "core:download:" before the URL; the result is the
		// new slot index.
		if (request.startsWith("core:download:"))
		{
			String url = parms.substring(14);
			return StartDownload(url);
		}

		if (request.startsWith("core:downloadprogress:"))
		{
			// Skips the 22-character prefix "core:downloadprogress:" to reach the slot index.
			int argindex = Integer.parseInt(parms.substring(22));
			return GetDownloadProgress(argindex);
		}

		if (request.startsWith("core:uploadprogress:"))
		{
			// Skips the 20-character prefix "core:uploadprogress:" to reach the slot index.
			int argindex = Integer.parseInt(parms.substring(20));
			return GetUploadProgress(argindex);
		}

		if (request.startsWith("core:assetexists:"))
		{
			String[] p = parms.split(":");
			InputStream theFile = null;
			try
			{
				// Existence is tested by opening the asset: 1 if it opens, 0 on any IOException.
				theFile = mAssets.open(p[2]);
				theFile.close();
				return 1;
			}
			catch (IOException e)
			{
				return 0;
			}
		}

		if (request.startsWith("core:assetlen:"))
		{
			String[] p = parms.split(":");
			InputStream theFile = null;
			try
			{
				theFile = mAssets.open(p[2]);
				// Length is read through available() on the open stream; a missing asset gives 0.
				int len = theFile.available();
				theFile.close();
				return len;
			}
			catch (IOException e)
			{
				return 0;
			}
		}
		
		if (request.equals("core:outofbattery"))
		{
			BatteryManager bm = (BatteryManager)mActivity.getApplicationContext().getSystemService(Context.BATTERY_SERVICE);
			// Reports 1 only when the capacity reading is below 1 percent.
			int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
			if (batLevel < 1)
			{
				return 1;
			}
			return 0;
		}
		
		if (request.equals("core:localbackup"))
		{
			// Blocks until the whole backup finishes and returns 1 either way; success is read
			// through core:getresult.
			DoLocalBackup();
			return 1;
		}
		
		if (request.equals("core:localrestore"))
		{
			DoLocalRestore();
			return 1;
		}
		
		if (request.equals("core:iswaiting"))
		{
			// Lets callers poll the picker handshake instead of blocking.
			if (mWaiting) return 1;
			return 0;
		}
		
		if (request.equals("core:getresult"))
		{
			return mWaitingResult;
		}

		if (request.startsWith("core:legacystorage"))
		{
			// Moves data from the external app folder into the internal files folder, once unless
			// forced.
			String main = mActivity.getFilesDir().getAbsolutePath();
			String ext = null;
			try
			{
				// No external folder, whether unmounted or refused, makes the request return 0.
				if ("mounted".equals(android.os.Environment.getExternalStorageState()))
				{
					ext = mActivity.getExternalFilesDir(null).getAbsolutePath();
				}
			}
			catch (Exception e)
			{
				Out("No permission to access external storage, missing android.permission.WRITE_EXTERNAL_STORAGE");
			}

			if (ext == null)
			{
				return 0;
			}

			// "core:legacystorage:force" skips the check for the marker file left by an earlier
			// move.
			if (request.equals("core:legacystorage:force") || ! DoesFileExist(ext + "/legacy_system/moved.txt"))
			{
				if (DoesFileExist(ext + "/sandbox/settings.txt"))
				{
					// Copies the whole external app folder, so "sandbox/settings.txt" ends up
					// under the internal folder at the same relative path.
					File src = new File(ext + "/");
					File dest = new File(main + "/");

					try
					{
						copyDirectory(src, dest);

						// These four bytes are the marker file's contents; only the file's
						// existence is checked later.
						byte []result = new byte[4];
						result[0] = 64;
						result[1] = 65;
						result[2] = 66;
						result[3] = 67;
						WriteFile(ext + "/legacy_system/moved.txt", result);
						Out("Copied legacy data storage to new data storage...");
					} 
					catch (IOException e)
					{
						e.printStackTrace();
					}
					// Returns 1 once legacy data was found, even if the copy threw an IOException.
					return 1;
				}
			}
			else
			{
				Out("LEGACY FILES EXIST, BUT WERE ALREADY MOVED");
				// 2 means legacy data was found earlier and already moved; 0 below means nothing
				// to move.
				return 2;
			}
			return 0;
		}

		Out("Unhandled CORE query: " + request );
		return 0;
	}
	
	//////////////////////////////////////////////////////////////////////////
	public String QueryString(String request, String parms)
	{
		if (request.startsWith("core:enumassets:"))
		{
			// The folder is the third ":" field of parms; the result is its entries joined by "!",
			// or "" on any error.
			String[] p = parms.split(":");

			try
			{
				String []x;
				// A trailing "/" is dropped before listing, so "img/" and "img" list the same
				// folder.
				if (p[2].substring(p[2].length() - 1).equals("/"))
				{
					x = mAssets.list(p[2].substring(0, p[2].length() - 1));
				}
				else
				{
					x = mAssets.list(p[2]);
				}

				String result = "";
				for (int i = 0; i < x.length; i++)
				{
					// Entries a.png and b.png give "a.png!b.png"; an empty folder gives "".
					if (i > 0) result = result + "!";
					result = result + x[i];
				}
				return result;
			}
			catch (Exception e)
			{
				return "";
			}
		}

		if (request.startsWith("core:commandline"))
		{
			return mCommandLine;
		}

		if (request.startsWith("core:getcachefolder"))
		{
			File where = mActivity.getCacheDir();
			return where.getAbsolutePath();
		}

		// The sandbox is the app's internal files folder, which backup reads from and restore
		// rebuilds.
		if (request.startsWith("core:getsandboxfolder"))
		{
			File where = mActivity.getFilesDir();
			return where.getAbsolutePath();
		}

		if (request.startsWith("core:getlegacysandbox"))
		{
			String where = null;
			try
			{
				if ("mounted".equals(android.os.Environment.getExternalStorageState()))
				{
					where = mActivity.getExternalFilesDir(null).getAbsolutePath();
				}
			}
			catch (Exception e)
			{
				Out("No permission to access external storage, missing android.permission.WRITE_EXTERNAL_STORAGE");
			}

			if (where == null)
			{
				return "";
			}
			return where;
		}

		if (request.startsWith("core:getnobackupfolder"))
		{
			// Below that SDK level this request matches nothing further and ends as unhandled with
			// "".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				File where = mActivity.getNoBackupFilesDir();
				return where.getAbsolutePath();
			}
		}
		
		if (request.startsWith("core:version"))
		{
			return mVersion;
		}

		Out("Unhandled CORE QueryString = " + request );
		return "";
	}

	//////////////////////////////////////////////////////////////////////////
	public void ShowProgressBar(String msgtext)
	{
		// Nulling both fields first lets the loop at the end wait for the new overlay rather than
		// an old one.
		mProgressBar = null;
		mProgressBarView = null;

		mProgressBarText = msgtext;

		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Builds a white full-screen vertical layout with a label over a horizontal bar,
				// added to the activity's content view.
				LinearLayout mProgressBarViewX = new LinearLayout( mActivity.getApplicationContext() );
				mProgressBarViewX.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				mProgressBarViewX.setBackgroundColor(Color.WHITE);
				mProgressBarViewX.setOrientation(LinearLayout.VERTICAL);
				mProgressBarViewX.setGravity(Gravity.CENTER);

				ProgressBar mProgressBar = new ProgressBar(mActivity.getApplicationContext(), null, android.R.attr.progressBarStyleHorizontal);

				// Bar size and margins are raw pixels.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(300, 25);
				lp.leftMargin = 20;
				lp.rightMargin = 20;
				lp.gravity = Gravity.CENTER;
				mProgressBar.setLayoutParams(lp);
				TextView tvProgressLabel = new TextView(mActivity.getApplicationContext());
				RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(300, 50);
				llp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				llp.addRule(RelativeLayout.ABOVE, mProgressBar.getId());
				tvProgressLabel.setLayoutParams(llp);
				tvProgressLabel.setText(mProgressBarText);
				tvProgressLabel.setTextColor(Color.BLACK);
				tvProgressLabel.setGravity(Gravity.CENTER);
				tvProgressLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				mProgressBarViewX.addView(tvProgressLabel);
				mProgressBarViewX.addView(mProgressBar);

				ViewGroup vg = mActivity.findViewById(android.R.id.content);
				vg.addView(mProgressBarViewX);

				// The local ProgressBar shadows the field, so the field is set through
				// RaptCoreServices.this. It is set before the view that the waiting thread polls.
				RaptCoreServices.this.mProgressBar = mProgressBar;
				mProgressBarView = mProgressBarViewX;
				mProgressBarText = null;
			}
		});

		// Blocks the calling thread, checking every 100 ms, until the UI thread has added the
		// overlay and set the fields.
		while (mProgressBarView == null)
		{
			Sleep();
		}
	}

	//////////////////////////////////////////////////////////////////////////
	public int StartDownload(String url)
	{
		// Reuses the first free slot or appends one: with slots [A, null, C] the new task takes
		// index 1, with [A, C] it takes 2.
		DownloadTask downloadTask = new DownloadTask(mActivity);

		int index = -1;
		for (int i = 0; i < mDownloadList.size(); i++)
		{
			if (mDownloadList.get(i) == null)
			{
				index = i;
				mDownloadList.set(index, downloadTask);
				break;
			}
		}

		if (index == -1)
		{
			mDownloadList.add(downloadTask);
			index = mDownloadList.size() - 1;
		}

		downloadTask.execute(url);
		return index;
	}

	public int GetDownloadProgress(int index)
	{
		// Unknown or freed slots report full scale, so a poller does not loop forever on a bad
		// handle.
		if ((index < 0) || (index >= mDownloadList.size())) return mProgressGranularity;

		DownloadTask dt = mDownloadList.get(index);

		if (dt == null) return mProgressGranularity;

		return dt.progress;
	}

	public byte []GetDownload(int index)
	{
		if ((index < 0) || (index >= mDownloadList.size())) return null;

		DownloadTask dt = mDownloadList.get(index);

		if (dt == null) return null;

		// Returns whatever the buffer holds at this moment and frees the slot, so callers wait for
		// full progress first.
		byte []result = dt.buffer.toByteArray();
    	mDownloadList.set(index, null);
		return result;
	}

	public int StartUpload(String url, byte []upData)
	{
		// Slots are picked as in StartDownload; the data is attached before execute because
		// doInBackground reads it.
		UploadTask uploadTask = new UploadTask(mActivity);

		int index = -1;
		for (int i = 0; i < mUploadList.size(); i++)
		{
			if (mUploadList.get(i) == null)
			{
				index = i;
				mUploadList.set(index, uploadTask);
				break;
			}
		}

		if (index == -1)
		{
			mUploadList.add(uploadTask);
			index = mUploadList.size() - 1;
		}

		uploadTask.mUpData = upData;
		uploadTask.execute(url);
		return index;
	}

	public int GetUploadProgress(int index)
	{
		// Unknown or freed slots report full scale, as for downloads.
		if ((index < 0) || (index >= mUploadList.size())) return mProgressGranularity;

		UploadTask dt = mUploadList.get(index);

		if (dt == null) return mProgressGranularity;

		return dt.progress;
	}

	public byte []GetUpload(int index)
	{
		if ((index < 0) || (index >= mUploadList.size())) return null;

		UploadTask ut = mUploadList.get(index);

		if (ut == null) return null;

		// Returns the server's reply, or an empty array after a failure, and frees the slot for
		// reuse.
		byte []result = ut.mResult.toByteArray();
    	mUploadList.set(index, null);
		return result;
	}

	public void Pause()
	{
	}
	
	public void Resume()
	{
	}
	
	public void Shutdown()
	{
	}
	
	//////////////////////////////////////////////////////////////////////////
	public void Sleep()
	{
		try
		{
			// Polling step used by ShowProgressBar; an interrupt just ends this one sleep early.
			Thread.sleep(100);
	    }
		catch (Exception e)
	    {
	    }
	}

	//////////////////////////////////////////////////////////////////////////
	public void Wait()
	{
		// Spins in 100 ms steps until FinishWaiting clears mWaiting; interrupts are ignored and
		// the loop resumes.
		while (mWaiting)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{
			}
		}
	}
}
