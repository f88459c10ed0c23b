/*
 * Stand-in for the phone's storage as the folder picker offers it (no device here): a provider of
 * the documents contract over the external storage folder. A document's id is its path below that
 * folder, so a child's id is its parent's id plus "/name". It extends ContentProvider, not
 * DocumentsProvider, since the host hands DocumentFile's queries to the provider in the pre-O form
 * that DocumentsProvider refuses. Tests register it under AUTHORITY.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageProvider extends ContentProvider
{
	public static final String AUTHORITY = "com.android.externalstorage.documents";
	private static final String[] DOCUMENT_COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
		Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED };

	private File mRoot;

	@Override
	public boolean onCreate()
	{
		mRoot = Environment.getExternalStorageDirectory();
		return true;
	}

	private File getFile(String documentId) throws FileNotFoundException
	{
		File file = new File(mRoot, documentId);
		if (!file.exists())
			throw new FileNotFoundException(documentId);
		return file;
	}

	private void addRow(MatrixCursor cursor, String documentId) throws FileNotFoundException
	{
		File file = getFile(documentId);
		int flags = Document.FLAG_SUPPORTS_DELETE
			| (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
		cursor.newRow()
			.add(Document.COLUMN_DOCUMENT_ID, documentId)
			.add(Document.COLUMN_DISPLAY_NAME, file.getName())
			.add(Document.COLUMN_MIME_TYPE, file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
			.add(Document.COLUMN_FLAGS, flags)
			.add(Document.COLUMN_SIZE, file.length())
			.add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
	}

	/** A document's row, or with a ".../children" uri one row for each child of the document. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
		String documentId = DocumentsContract.getDocumentId(uri);
		try
		{
			if (!"children".equals(uri.getLastPathSegment()))
				addRow(cursor, documentId);
			else
			{
				String[] names = getFile(documentId).list();
				for (String name : names != null ? names : new String[0])
					addRow(cursor, documentId + "/" + name);
			}
		}
		catch (FileNotFoundException e)
		{
			return null;
		}
		return cursor;
	}

	/** Creates or deletes the document that DocumentsContract names in the call's extras. */
	@Override
	public Bundle call(String method, String arg, Bundle extras)
	{
		Uri documentUri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
		String documentId = DocumentsContract.getDocumentId(documentUri);
		Bundle out = new Bundle();
		try
		{
			if (DocumentsContract.METHOD_CREATE_DOCUMENT.equals(method))
			{
				String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
				File file = new File(getFile(documentId), name);
				if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? !file.mkdir() : !file.createNewFile())
					throw new IOException("Could not create " + file);
				out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(documentUri, documentId + "/" + name));
			}
			else if (DocumentsContract.METHOD_DELETE_DOCUMENT.equals(method))
			{
				if (!getFile(documentId).delete())
					throw new IOException("Could not delete " + documentId);
			}
			else
				return super.call(method, arg, extras);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		return out;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		return ParcelFileDescriptor.open(getFile(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
