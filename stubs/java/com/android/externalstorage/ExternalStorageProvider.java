/*
 * Stand-in for the phone's storage as the folder picker offers it (no device here): a documents
 * provider over the external storage folder. A document's id is its path below that folder, so a
 * child's id is its parent's id plus "/name". Tests register it under AUTHORITY.
 */
package com.android.externalstorage;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageProvider extends DocumentsProvider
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

	@Override
	public Cursor queryRoots(String[] projection)
	{
		return new MatrixCursor(projection != null ? projection : new String[] { Root.COLUMN_ROOT_ID });
	}

	@Override
	public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException
	{
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
		addRow(cursor, documentId);
		return cursor;
	}

	@Override
	public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException
	{
		MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
		String[] names = getFile(parentDocumentId).list();
		if (names != null)
		{
			for (String name : names)
				addRow(cursor, parentDocumentId + "/" + name);
		}
		return cursor;
	}

	@Override
	public boolean isChildDocument(String parentDocumentId, String documentId)
	{
		return documentId.startsWith(parentDocumentId + "/");
	}

	@Override
	public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException
	{
		return ParcelFileDescriptor.open(getFile(documentId), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException
	{
		String documentId = parentDocumentId + "/" + displayName;
		File file = new File(getFile(parentDocumentId), displayName);
		try
		{
			if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile())
				throw new FileNotFoundException("Could not create " + documentId);
		}
		catch (IOException e)
		{
			throw new FileNotFoundException(e.toString());
		}
		return documentId;
	}

	@Override
	public void deleteDocument(String documentId) throws FileNotFoundException
	{
		if (!getFile(documentId).delete())
			throw new FileNotFoundException("Could not delete " + documentId);
	}
}
