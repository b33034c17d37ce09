/*
 * Keeps a local SQLite record of issues, of each issue's EPUB or PDF format state, and of the
 * article list of EPUB issues. A single instance comes from getInstance and must be opened with
 * init before isInitialized turns true; clear closes it again. Methods that take a table lock,
 * apart from close, check isInitialized and do nothing when it is false. Each table has its own
 * lock object, and nested locks are always taken in the order issue, format, article. The Async
 * variants queue the same work on the database task queue and notify an optional listener
 * afterwards.
 */
package pl.melterel.template;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import pl.melterel.template.IssueManager.EPubFormat;
import pl.melterel.template.IssueManager.IssueFormat;
import pl.melterel.template.IssueManager.PdfFormat;

public class FilesDatabase {

	private static final String TAG = "FilesDatabase";

	private static final String DATABASE_NAME = "files.db";
	/**
	 * Schema version handed to SQLiteOpenHelper; every step from 1 up to this number is run
	 * through upgradeToVersion, so raising it needs a matching branch there.
	 */
	private static final int DATABASE_VERSION = 9;
	
	/**
	 * Process-wide instance created lazily by getInstance and dropped by clear; isInitialized
	 * reads it statically.
	 */
	private static FilesDatabase db;

	/**
	 * Non-null only between init and close, which is exactly what isInitialized tests.
	 */
	private DatabaseHelper mDatabaseHelper;
	/**
	 * Writable handle obtained once in init and used by every query outside the helper.
	 */
	private SQLiteDatabase mDb;
	/**
	 * One lock per table. Every nested acquisition in this class follows the order issue, format,
	 * article, the same order close uses.
	 */
	private final Object IssueTableLock = new Object();
	private final Object IssueFormatLock = new Object();
	private final Object ArticleTableLock = new Object();

	
	// Issue table
	private static final String ISSUE_TABLE = "ISSUE";
	/**
	 * is_guid, is_modtime, is_prevfileok, is_zipfileok and is_thumbsrendered come from the base
	 * table; the other columns are added by upgrade steps 3 to 9.
	 */
	private static final String IS_GUID = "is_guid";
	private static final String IS_MODTIME = "is_modtime";
	private static final String IS_PREVFILEOK = "is_prevfileok";
	/**
	 * is_zipfileok, is_pdffileok, is_thumbsrendered, is_moddate and is_last_index are read only by
	 * migrateDataToVersion9, and both issue writers store zero or empty text in them.
	 */
	private static final String IS_ZIPFILEOK = "is_zipfileok";
	private static final String IS_PDFFILEOK = "is_pdffileok";
	private static final String IS_THUMBSRENDERED = "is_thumbsrendered";
	private static final String IS_HASCOVER = "is_hascover";
	private static final String IS_PRICE = "is_price";
	private static final String IS_DATE = "is_date";
	private static final String IS_DATE_STR = "is_date_str";
	private static final String IS_NAME = "is_name";
	private static final String IS_DESC = "is_desc";
	private static final String IS_ICURL = "is_icurl";
	private static final String IS_SUBSCRIBED = "is_subscribed";
	private static final String IS_PRODUCTID = "is_productid";
	private static final String IS_MODDATE = "is_moddate";
	private static final String IS_LAST_INDEX = "is_last_index";
	private static final String IS_PREVURL = "is_prevurl";
	
	/**
	 * Added in version 9 together with ISSUE_FORMAT; is_hash holds the getDbHash value that
	 * addIssues compares against to detect changes.
	 */
	private static final String IS_STORE_PRICE = "is_store_price";
	private static final String IS_SERVER_PREVURL = "is_server_prevurl";
	private static final String IS_HASH = "is_hash";

	// Issue format table
	private static final String ISSUE_FORMAT_TABLE = "ISSUE_FORMAT";
	/**
	 * ISSUE_FORMAT holds one row per issue guid and format name; rows with isf_downloaded = 1 are
	 * the ones getDownloadedIssues returns and addIssues never prunes.
	 */
	private static final String ISF_GUID = "isf_guid";
	private static final String ISF_FORMAT = "isf_format";
	private static final String ISF_MOD_DATE = "isf_mod_date";
	private static final String ISF_SERVER_MOD_DATE = "isf_server_mod_date";
	private static final String ISF_DOWNLOADED = "isf_downloaded";
	private static final String ISF_THUMBS_RENDERED = "isf_thumbs_rendered";
	private static final String ISF_LAST_INDEX = "isf_last_index";
	private static final String ISF_HASH = "isf_hash";
	
	// Article table
	private static final String ARTICLE_TABLE = "ARTICLE";
	/**
	 * Article column names are public so code outside this class can address rows by name; the
	 * table key is issue guid plus index.
	 */
	public static final String AR_ISGUID = "ar_isguid";
	public static final String AR_HREF = "ar_href";
	public static final String AR_PATH = "ar_path";
	public static final String AR_INDEX = "ar_index";
	public static final String AR_TITLE = "ar_title";
	public static final String AR_SECTION = "ar_section";
	public static final String AR_URL = "ar_url";
	public static final String AR_ID = "ar_id";
	
	/**
	 * Two-way mapping between Format values and the text stored in isf_format. The maps are static
	 * but filled by the constructor, so translations only work once getInstance has built the
	 * instance.
	 */
	private static HashMap<Format, String> formatDbName = new HashMap<Format, String>();
	private static HashMap<String, Format> formatFromDbName = new HashMap<String, Format>();
	
	
	/**
	 * Private so instances come only from getInstance; it fills the static format maps, putting
	 * the same two pairs again if the singleton is rebuilt after clear.
	 */
	private FilesDatabase() {
		formatDbName.put(Format.fmtEPub, "EPUB");
		formatDbName.put(Format.fmtPdf, "PDF");

		formatFromDbName.put("EPUB", Format.fmtEPub);
		formatFromDbName.put("PDF", Format.fmtPdf);
	}
	
	/**
	 * Opens the database on the first call and is a no-op while the helper is set.
	 * getWritableDatabase runs DatabaseHelper.onCreate or onUpgrade when the file is new or older
	 * than DATABASE_VERSION.
	 */
	public void init() {
		if (!isInitialized()) {
			mDatabaseHelper = new DatabaseHelper(CustomApplication.getContext());
			mDb = mDatabaseHelper.getWritableDatabase();
		}
	}
	
	/**
	 * Takes all three table locks so no locked operation is mid-query while the helper closes;
	 * clearing mDatabaseHelper makes isInitialized false for every later call.
	 */
	private void close() {
		synchronized (IssueTableLock) {
			synchronized (IssueFormatLock) {
				synchronized (ArticleTableLock) {
					mDatabaseHelper.close();
					mDatabaseHelper = null;
				}
			}
		}
	}
	
	/**
	 * True only after getInstance and init have both run, and false again after clear.
	 */
	public static boolean isInitialized() {
		return db != null && db.mDatabaseHelper != null;
	}
	
	/**
	 * Synchronized on the class so concurrent first calls create one instance; the database is not
	 * opened here.
	 */
	public synchronized static FilesDatabase getInstance() {
		if (db == null) {
			db = new FilesDatabase();
		}
		return db;
	}
	
	/**
	 * Does nothing unless initialized; otherwise closes and drops the instance, so the next
	 * getInstance builds a fresh one that needs init again.
	 */
	public synchronized static void clear() {
		if (isInitialized()) {
			db.close();
			db = null;
		}
	}
	
	/**
	 * Row values for a first insert: the preview path, preview flag and cover flag start empty or
	 * zero regardless of im, while server-provided fields and the hash come from im. Clearing cv
	 * first keeps a reused ContentValues from carrying values of a previous issue.
	 */
	private ContentValues getIssueValuesForNew(IssueManager im, ContentValues cv) {
		Log.d(TAG, String.format("getIssueValues(%s)", im));
		
		cv.clear();
		
		cv.put(IS_GUID, im.guid);
		cv.put(IS_MODTIME, "");
		cv.put(IS_PREVURL, "");
		cv.put(IS_SERVER_PREVURL, im.serverPrevUrl);
		cv.put(IS_PREVFILEOK, 0);
		cv.put(IS_ZIPFILEOK, 0);
		cv.put(IS_PDFFILEOK, 0);
		cv.put(IS_THUMBSRENDERED, 0);
		cv.put(IS_HASCOVER, 0);
		cv.put(IS_PRICE, im.price);
		cv.put(IS_STORE_PRICE, im.storePrice);
		cv.put(IS_DATE, im.date);
		cv.put(IS_DATE_STR, im.dateStr);
		cv.put(IS_NAME, im.issName);
		cv.put(IS_DESC, im.issDesc);
		cv.put(IS_ICURL, im.icUrl);
		cv.put(IS_SUBSCRIBED, im.isSubscribed ? 1 : 0);
		cv.put(IS_PRODUCTID, im.productId);
		cv.put(IS_MODDATE, "");
		cv.put(IS_LAST_INDEX, 0);
		cv.put(IS_HASH, im.getDbHash());
		
		return cv;
	}
	
	/**
	 * Same columns as getIssueValuesForNew, but preview path, preview flag and cover flag are
	 * taken from im, so they survive an update only if im already holds the stored values, as
	 * addIssues arranges.
	 */
	private ContentValues getIssueValues(IssueManager im, ContentValues cv) {
		Log.d(TAG, String.format("getIssueValues(%s)", im));
		
		cv.clear();
		
		cv.put(IS_GUID, im.guid);
		cv.put(IS_MODTIME, "");
		cv.put(IS_PREVURL, im.prevUrl);
		cv.put(IS_SERVER_PREVURL, im.serverPrevUrl);
		cv.put(IS_PREVFILEOK, im.prevFileOK ? 1 : 0);
		cv.put(IS_ZIPFILEOK, 0);
		cv.put(IS_PDFFILEOK, 0);
		cv.put(IS_THUMBSRENDERED, 0);
		cv.put(IS_HASCOVER, im.hasCover ? 1 : 0);
		cv.put(IS_PRICE, im.price);
		cv.put(IS_STORE_PRICE, im.storePrice);
		cv.put(IS_DATE, im.date);
		cv.put(IS_DATE_STR, im.dateStr);
		cv.put(IS_NAME, im.issName);
		cv.put(IS_DESC, im.issDesc);
		cv.put(IS_ICURL, im.icUrl);
		cv.put(IS_SUBSCRIBED, im.isSubscribed ? 1 : 0);
		cv.put(IS_PRODUCTID, im.productId);
		cv.put(IS_MODDATE, "");
		cv.put(IS_LAST_INDEX, 0);
		cv.put(IS_HASH, im.getDbHash());
		
		return cv;
	}
	
	/**
	 * Copies the columns the in-memory issue keeps from the cursor's current row; hash and legacy
	 * per-file columns are not read. The cursor must already be on a row, and any flag value other
	 * than 1 reads as false.
	 */
	private void getIssueFromCursor(IssueManager im, Cursor c) {
		
		Log.d(TAG, "getIssueFromCursor()");
		
		im.guid = c.getString(c.getColumnIndex(IS_GUID));
		im.date = c.getString(c.getColumnIndex(IS_DATE));
		im.dateStr = c.getString(c.getColumnIndex(IS_DATE_STR));
		im.issName = c.getString(c.getColumnIndex(IS_NAME));
		im.issDesc = c.getString(c.getColumnIndex(IS_DESC));
		im.icUrl = c.getString(c.getColumnIndex(IS_ICURL));
		im.isSubscribed = c.getInt(c.getColumnIndex(IS_SUBSCRIBED)) == 1;
		im.productId = c.getString(c.getColumnIndex(IS_PRODUCTID));
		im.prevUrl = c.getString(c.getColumnIndex(IS_PREVURL));
		im.serverPrevUrl = c.getString(c.getColumnIndex(IS_SERVER_PREVURL));
		im.prevFileOK = c.getInt(c.getColumnIndex(IS_PREVFILEOK)) == 1;
		im.hasCover = c.getInt(c.getColumnIndex(IS_HASCOVER)) == 1;
		im.price = c.getString(c.getColumnIndex(IS_PRICE));
		im.storePrice = c.getString(c.getColumnIndex(IS_STORE_PRICE));
	}
	
	/**
	 * Keyed by the owning issue's guid and the stored format name, so isf.im must be set; cv is
	 * cleared first so it can be reused across formats.
	 */
	private ContentValues getIssueFormatValues(IssueFormat isf, ContentValues cv) {
		Log.d(TAG, String.format("getIssueFormatValues(%s)", isf));
		
		cv.clear();

		cv.put(ISF_GUID, isf.im.guid);
		cv.put(ISF_FORMAT, formatDbName.get(isf.format));
		cv.put(ISF_MOD_DATE, isf.modDate);
		cv.put(ISF_SERVER_MOD_DATE, isf.serverModDate);
		cv.put(ISF_DOWNLOADED, isf.downloaded ? 1 : 0);
		cv.put(ISF_THUMBS_RENDERED, isf.thumbsRendered ? 1 : 0);
		cv.put(ISF_LAST_INDEX, isf.lastIndex);
		cv.put(ISF_HASH, isf.getDbHash());
		
		return cv;
	}
	
	/**
	 * Builds a format attached to im from the current row: an EPUB row gives EPubFormat, any other
	 * or unknown name gives PdfFormat. init runs before the stored fields are copied, so the row's
	 * values are what remain afterwards.
	 */
	private IssueFormat getIssueFormatFromCursor(IssueManager im, Cursor c) {
	
		Log.d(TAG, String.format("getIssueFormatFromCursor(%s)", im));
		
		IssueFormat isf = null;
		
		Format format = formatFromDbName.get(c.getString(c.getColumnIndex(ISF_FORMAT)));
		
		if (format == Format.fmtEPub) {
			isf = new EPubFormat(im);
		}
		else {
			isf = new PdfFormat(im);
		}
		
		isf.init();
		
		isf.modDate = c.getString(c.getColumnIndex(ISF_MOD_DATE));
		isf.serverModDate = c.getString(c.getColumnIndex(ISF_SERVER_MOD_DATE));
		isf.downloaded = c.getInt(c.getColumnIndex(ISF_DOWNLOADED)) == 1;
		isf.thumbsRendered = c.getInt(c.getColumnIndex(ISF_THUMBS_RENDERED)) == 1;
		isf.lastIndex = c.getInt(c.getColumnIndex(ISF_LAST_INDEX));

		return isf;
	}

	/**
	 * Detached variant with no owning issue and no init call, used by addIssues only to compare a
	 * stored row against an incoming format through dbEquals.
	 */
	private IssueFormat getIssueFormatFromCursor(Cursor c) {
		
		Log.d(TAG, "getIssueFormatFromCursor()");

		IssueFormat isf = null;
		
		Format format = formatFromDbName.get(c.getString(c.getColumnIndex(ISF_FORMAT)));
		
		if (format == Format.fmtEPub) {
			isf = new EPubFormat();
		}
		else {
			isf = new PdfFormat();
		}

		isf.modDate = c.getString(c.getColumnIndex(ISF_MOD_DATE));
		isf.serverModDate = c.getString(c.getColumnIndex(ISF_SERVER_MOD_DATE));
		isf.downloaded = c.getInt(c.getColumnIndex(ISF_DOWNLOADED)) == 1;
		isf.thumbsRendered = c.getInt(c.getColumnIndex(ISF_THUMBS_RENDERED)) == 1;
		isf.lastIndex = c.getInt(c.getColumnIndex(ISF_LAST_INDEX));
		
		return isf;
	}

	/**
	 * Looks up one issue by guid and returns null when no row matches. Takes no lock and does not
	 * check isInitialized.
	 */
	public IssueManager getIssueFromDb(String guid) {
		
		Log.d(TAG, String.format("getIssueFromDb(%s)", guid));
		
		IssueManager im = null;
		
		Cursor c = mDb.query(ISSUE_TABLE, null, IS_GUID + " = ?", new String[] { guid }, null, null, null);
		
		if (c.moveToFirst()) {
			im = new IssueManager();
			getIssueFromCursor(im, c);
		}
		
		c.close();
		
		return im;
	}

	/**
	 * Finds the row for im.guid and the format's stored name, returning null when absent; no lock
	 * or initialization check of its own.
	 */
	public IssueFormat getIssueFormatFromDb(IssueManager im, Format format) {
		
		Log.d(TAG, String.format("getIssueFormatFromDb(%s, %s)", im, format));
		
		IssueFormat isf = null;
		
		String formatName = formatDbName.get(format);
		
		Cursor c = mDb.query(ISSUE_FORMAT_TABLE, null, String.format("%s = ? and %s = ?", ISF_GUID, ISF_FORMAT), new String[] { im.guid, formatName }, null, null, null);
		
		if (c.moveToFirst()) {
			isf = getIssueFormatFromCursor(im, c);
		}
		
		c.close();
		
		return isf;
	}
	
	/**
	 * Plain insert with fresh-issue values; a guid already stored makes the insert fail against
	 * the primary key.
	 */
	public void insertIssueToDb(IssueManager im) {

		Log.d(TAG, String.format("insertIssueToDb(%s)", im));
		
		final ContentValues cv = new ContentValues();
		
		getIssueValuesForNew(im, cv);
		
		mDb.insert(ISSUE_TABLE, null, cv);
	}
	
	/**
	 * Rewrites every issue column from im, zeroing the legacy per-file columns; affects no rows if
	 * the guid is not stored.
	 */
	public void updateIssueToDb(IssueManager im) {
		
		Log.d(TAG, String.format("updateIssueToDb(%s)", im));
		
		final ContentValues cv = new ContentValues();
		
		getIssueValues(im, cv);
		
		mDb.update(ISSUE_TABLE, cv, String.format("%s = ?", IS_GUID), new String[] { im.guid });
	}

	/**
	 * Inserts a new format row; saveIssueFormat and addIssues check that the (guid, format) pair
	 * is not stored before calling this.
	 */
	public void insertIssueFormatToDb(IssueFormat isf) {

		Log.d(TAG, String.format("insertIssueFormatToDb(%s)", isf));

		final ContentValues cv = new ContentValues();
		
		getIssueFormatValues(isf, cv);
		
		mDb.insert(ISSUE_FORMAT_TABLE, null, cv);
	}
	
	/**
	 * Matches the row by the owning issue's guid and the format's stored name, the pair that forms
	 * the table key.
	 */
	public void updateIssueFormatToDb(IssueFormat isf) {
		
		Log.d(TAG, String.format("updateIssueFormatToDb(%s)", isf));
		
		final ContentValues cv = new ContentValues();

		getIssueFormatValues(isf, cv);
		
		String guid = isf.im.guid;
		String format = formatDbName.get(isf.format);
		
		mDb.update(ISSUE_FORMAT_TABLE, cv, String.format("%s = ? and %s = ?", ISF_GUID, ISF_FORMAT), new String[] { guid, format });
	}
	
	/**
	 * Merges a server issue list into ISSUE and ISSUE_FORMAT under both locks. Stored issues not
	 * in the list stay untouched, listed ones are updated only when changed, and new ones are
	 * inserted. Example: list {A, B}, stored {A, C}: A is compared and maybe rewritten, C is kept,
	 * B is inserted.
	 */
	public void addIssues(ArrayList<IssueManager> issues) {
		
		Log.d(TAG, String.format("addIssues(%d)", issues.size()));

		synchronized (IssueTableLock) {
			synchronized (IssueFormatLock) {
				if (isInitialized()) {
					ContentValues cv = new ContentValues();
					
					// Guid index of the input; a guid listed twice keeps its last entry. Matched
					// entries are removed while scanning, so whatever remains afterwards has no
					// stored row.
					Hashtable<String, IssueManager> issuesHash = new Hashtable<String, IssueManager>();
					
					for (IssueManager im : issues) {
						issuesHash.put(im.guid, im);
					}
					
					String where = String.format("%s = ?", IS_GUID);
					String[] args = new String[1];
					
					Cursor issueCursor = mDb.query(ISSUE_TABLE, null, null, null, null, null, null);
					
					while (issueCursor.moveToNext()) {
						String guid = issueCursor.getString(issueCursor.getColumnIndex(IS_GUID));
						
						IssueManager im = issuesHash.get(guid);
						
						// State held only in the row is copied into the incoming object before
						// comparing, so getIssueValues writes it back instead of resetting it.
						if (im != null) {
							im.hasCover = issueCursor.getInt(issueCursor.getColumnIndex(IS_HASCOVER)) == 1;
							
							im.storePrice = issueCursor.getString(issueCursor.getColumnIndex(IS_STORE_PRICE));
							im.prevUrl = issueCursor.getString(issueCursor.getColumnIndex(IS_PREVURL));
							im.prevFileOK = issueCursor.getInt(issueCursor.getColumnIndex(IS_PREVFILEOK)) == 1;

							int dbHash = issueCursor.getInt(issueCursor.getColumnIndex(IS_HASH));
							
							IssueManager dbIm = new IssueManager();
							getIssueFromCursor(dbIm, issueCursor);
							
							// dbIm is built from the same row, so it carries the fields just
							// copied; an update happens only when the stored hash or the stored
							// values differ from the incoming issue.
							boolean modify = dbHash != im.getDbHash() || !im.dbEquals(dbIm);
							
							if (modify) {
								getIssueValues(im, cv);
								args[0] = im.guid;
								mDb.update(ISSUE_TABLE, cv, where, args);
							}
							
							issuesHash.remove(im.guid);
						}
					}

					issueCursor.close();
					
					// Entries still in the map had no stored row.
					for (IssueManager im : issuesHash.values()) {
						insertIssueToDb(im);
					}
					
					// Keyed as format name, underscore, guid, matching the key built from each
					// stored row below. Example: an issue with guid g and both formats adds EPUB_g
					// and PDF_g.
					Hashtable<String, IssueFormat> formatsHash = new Hashtable<String, IssueFormat>(); 

					for (IssueManager im : issues) {
						if (im.ePubFormat != null) {
							formatsHash.put(formatDbName.get(Format.fmtEPub) + "_" + im.guid, im.ePubFormat);
						}
						
						if (im.pdfFormat != null) {
							formatsHash.put(formatDbName.get(Format.fmtPdf) + "_" + im.guid, im.pdfFormat);
						}
					}
					
					String dbWhere = String.format("%s = ? and %s = ?", ISF_GUID, ISF_FORMAT);
					String[] dbArgs = new String[2];
					
					Cursor formatCursor = mDb.query(ISSUE_FORMAT_TABLE, null, null, null, null, null, null);
					
					while (formatCursor.moveToNext()) {
						String guid = formatCursor.getString(formatCursor.getColumnIndex(ISF_GUID));
						String formatEntry = formatCursor.getString(formatCursor.getColumnIndex(ISF_FORMAT));
						
						String key = formatEntry + "_" + guid;
						
						IssueFormat isf = formatsHash.get(key);
						
						// As for issues, the local mod date, downloaded flag, rendered-thumbs flag
						// and last index come from the row, while serverModDate keeps the incoming
						// value.
						if (isf != null) {
							isf.modDate = formatCursor.getString(formatCursor.getColumnIndex(ISF_MOD_DATE));
							isf.downloaded = formatCursor.getInt(formatCursor.getColumnIndex(ISF_DOWNLOADED)) == 1;
							isf.thumbsRendered = formatCursor.getInt(formatCursor.getColumnIndex(ISF_THUMBS_RENDERED)) == 1;
							isf.lastIndex = formatCursor.getInt(formatCursor.getColumnIndex(ISF_LAST_INDEX));
							
							int dbHash = formatCursor.getInt(formatCursor.getColumnIndex(ISF_HASH));
							
							IssueFormat dbIsf = getIssueFormatFromCursor(formatCursor);
							
							boolean modify = dbHash != isf.getDbHash() || !isf.dbEquals(dbIsf);
							
							if (modify) {
								getIssueFormatValues(isf, cv);
								
								dbArgs[0] = guid;
								dbArgs[1] = formatEntry;
								
								mDb.update(ISSUE_FORMAT_TABLE, cv, dbWhere, dbArgs);
							}
							
							formatsHash.remove(key);
						}
						else {
							// Stored formats absent from the list are dropped only while
							// isf_downloaded is 0. Example: a stored (C, PDF) row with downloaded
							// 1 survives even when C has no PDF in the list.
							mDb.delete(ISSUE_FORMAT_TABLE, String.format("%s = ? and %s = ? and %s = 0", ISF_GUID, ISF_FORMAT, ISF_DOWNLOADED),
									new String[] { guid, formatEntry });
						}
					}
					
					formatCursor.close();
					
					// Remaining keys are formats with no stored row yet.
					for (IssueFormat isf : formatsHash.values()) {
						insertIssueFormatToDb(isf);
					}
				}
			}
			
			Log.d(TAG, String.format("addIssues(%d) /end", issues.size()));
		}
	}
	
	/**
	 * Upsert that keeps stored state: when a row exists, its mod date, downloaded flag, thumbs
	 * flag and last index overwrite the object's before the update. Takes no lock itself.
	 */
	private void addIssueFormat(IssueFormat isf) {
		
		Log.d(TAG, String.format("addIssueFormat(%s)", isf));
		
		IssueFormat dbIsf = getIssueFormatFromDb(isf.im, isf.format);
		
		if (dbIsf != null) {
			isf.modDate = dbIsf.modDate;
			isf.downloaded = dbIsf.downloaded;
			isf.thumbsRendered = dbIsf.thumbsRendered;
			isf.lastIndex = dbIsf.lastIndex;
			updateIssueFormatToDb(isf);
		}
		else {
			insertIssueFormatToDb(isf);
		}
	}
	
	/**
	 * With notDownloadedOnly the row goes only if not downloaded; otherwise it goes regardless,
	 * and removing the EPUB format also deletes every article of that issue, taking
	 * ArticleTableLock inside IssueFormatLock.
	 */
	private void deleteIssueFormatFromDb(IssueManager im, Format format, boolean notDownloadedOnly) {
	
		Log.d(TAG, String.format("deleteIssueFormatFromDb(%s, %s, %s)", im, format, notDownloadedOnly));

		synchronized (IssueFormatLock) {
			if (!isInitialized()) return;
			String guid = im.guid;
			String formatName = formatDbName.get(format);
			
			if (notDownloadedOnly) {
				mDb.delete(ISSUE_FORMAT_TABLE, String.format("%s = ? and %s = ? and %s = 0", ISF_GUID, ISF_FORMAT, ISF_DOWNLOADED),
						new String[] { guid, formatName });
			}
			else {
				mDb.delete(ISSUE_FORMAT_TABLE, String.format("%s = ? and %s = ?", ISF_GUID, ISF_FORMAT),
						new String[] { guid, formatName });
				
				if (format == Format.fmtEPub) {
					synchronized (ArticleTableLock) {
						mDb.delete(ARTICLE_TABLE, String.format("%s = ?", AR_ISGUID),
								new String[] { guid });
					}
				}
			}
		}
	}

	/**
	 * Extends issues with each issue that has a downloaded format row and attaches that format to
	 * it. Example: the list holds A with its EPUB object, so a downloaded (A, EPUB) row reuses
	 * that object unchanged, while a downloaded (D, PDF) row loads D from ISSUE, initialises it
	 * with ctx, builds its PdfFormat from the row and appends D.
	 */
	public void getDownloadedIssues(Context ctx, ArrayList<IssueManager> issues) {
		
		Log.d(TAG, "getDownloadedIssues()");

		synchronized (IssueTableLock) {
			synchronized (IssueFormatLock) {
				if (isInitialized()) {
					// Keys here are guid, underscore, format name, the reverse of addIssues, but
					// built the same way for every lookup within this method.
					Hashtable<String, IssueManager> issueHash = new Hashtable<String, IssueManager>();
					Hashtable<String, IssueFormat> formatHash = new Hashtable<String, IssueFormat>();
					
					for (IssueManager im : issues) {
						issueHash.put(im.guid, im);
						
						if (im.ePubFormat != null) {
							formatHash.put(im.guid + "_" + formatDbName.get(Format.fmtEPub), im.ePubFormat);
						}
						
						if (im.pdfFormat != null) {
							formatHash.put(im.guid + "_" + formatDbName.get(Format.fmtPdf), im.pdfFormat);
						}
					}
					
					Cursor c = mDb.rawQuery(String.format("select * from %s where %s = 1", ISSUE_FORMAT_TABLE, ISF_DOWNLOADED), null);
					
					while (c.moveToNext()) {
						String guid = c.getString(c.getColumnIndex(ISF_GUID));
						
						IssueFormat isf = formatHash.get(guid + "_" + c.getString(c.getColumnIndex(ISF_FORMAT)));
						IssueManager im = null;
						
						// No in-memory object exists for this format, so its issue is found in the
						// list or loaded, and the format is built from the row.
						if (isf == null) {
							im = issueHash.get(guid);
							
							if (im == null) {
								im = getIssueFromDb(guid);
								im.init(ctx, null);
							}
							
							isf = getIssueFormatFromCursor(im, c);
						}
						else {
							im = isf.im;
						}
						
						// Attaching runs in both branches: a reused object is put back on its
						// issue and a new one replaces whatever the issue held for that format.
						if (isf.format == Format.fmtEPub) {
							im.ePubFormat = (EPubFormat)isf;
						}
						else {
							im.pdfFormat = (PdfFormat)isf;
						}

						// Keeps the list free of duplicates when one issue has both formats
						// downloaded.
						if (!issueHash.containsKey(guid)) {
							issues.add(im);
							issueHash.put(guid, im);
						}
					}
					
					c.close();
				}
			}
		}
		
		Log.d(TAG, "getDownloadedIssues() /end");
	}
	
	/**
	 * Upsert without merging: an existing row is overwritten in every column from isf, otherwise a
	 * row is inserted. The existence check and the write happen under one hold of IssueFormatLock.
	 */
	public void saveIssueFormat(final IssueFormat isf) {
		synchronized (IssueFormatLock) {
			if (!isInitialized()) return;
			IssueFormat dbIsf = getIssueFormatFromDb(isf.im, isf.format);
			
			if (dbIsf != null) {
				updateIssueFormatToDb(isf);
			}
			else {
				insertIssueFormatToDb(isf);
			}
		}
	}
	
	/**
	 * Runs saveIssueFormat on the database task queue; the listener, if given, is called in
	 * onPostExecute after the write.
	 */
	public void saveIssueFormatAsync(final IssueFormat isf, final TaskListener listener) {

		QueueAsyncTask task = new QueueAsyncTask() {
			protected Void doInBackground(Void... params) {
				saveIssueFormat(isf);
				return null;
			};
			
			protected void onPostExecute(Void result) {
				if (listener != null) {
					listener.onFinished();
				}
				
				super.onPostExecute(result);
			}
		};
		
		AsyncTaskQueue.getDatabaseInstance().addTask(task, false);
	}
	
	/**
	 * Overwrites isf's stored fields, including serverModDate, with the row's values; isf is left
	 * unchanged when there is no row or the database is closed.
	 */
	public void loadIssueFormat(IssueFormat isf) {
		synchronized (IssueFormatLock) {
			if (!isInitialized()) return;
			IssueFormat dbIsf = getIssueFormatFromDb(isf.im, isf.format);
			
			if (dbIsf != null) {
				isf.modDate = dbIsf.modDate;
				isf.serverModDate = dbIsf.serverModDate;
				isf.downloaded = dbIsf.downloaded;
				isf.thumbsRendered = dbIsf.thumbsRendered;
				isf.lastIndex = dbIsf.lastIndex;
			}
		}
	}
	
	/**
	 * Queued form of loadIssueFormat; the listener runs after the read, so it sees the loaded
	 * fields.
	 */
	public void loadIssueFormatAsync(final IssueFormat isf, final TaskListener listener) {

		QueueAsyncTask task = new QueueAsyncTask() {
			protected Void doInBackground(Void... params) {
				loadIssueFormat(isf);
				return null;
			};
			
			protected void onPostExecute(Void result) {
				if (listener != null) {
					listener.onFinished();
				}
				
				super.onPostExecute(result);
			}
		};
		
		AsyncTaskQueue.getDatabaseInstance().addTask(task, false);
	}
	
	/**
	 * Replaces im's fields with the stored row's when one exists; the guid assignment keeps the
	 * same value, since the row was matched by it.
	 */
	public void loadIssue(IssueManager im) {
		
		synchronized (IssueTableLock) {
			if (!isInitialized()) return;
			
			IssueManager dbIm = getIssueFromDb(im.guid);
			
			if (dbIm != null) {
				im.guid = dbIm.guid;
				im.date = dbIm.date;
				im.dateStr = dbIm.dateStr;
				im.issName = dbIm.issName;
				im.issDesc = dbIm.issDesc;
				im.icUrl = dbIm.icUrl;
				im.isSubscribed = dbIm.isSubscribed;
				im.productId = dbIm.productId;
				im.prevUrl = dbIm.prevUrl;
				im.serverPrevUrl = dbIm.serverPrevUrl;
				im.prevFileOK = dbIm.prevFileOK;
				im.hasCover = dbIm.hasCover;
				im.price = dbIm.price;
				im.storePrice = dbIm.storePrice;
			}
		}
	}
	
	/**
	 * Queued form of loadIssue with an optional completion listener.
	 */
	public void loadIssueAsync(final IssueManager im, final TaskListener listener) {

		QueueAsyncTask task = new QueueAsyncTask() {
			protected Void doInBackground(Void... params) {
				loadIssue(im);
				return null;
			};
			
			protected void onPostExecute(Void result) {
				if (listener != null) {
					listener.onFinished();
				}
				
				super.onPostExecute(result);
			}
		};
		
		AsyncTaskQueue.getDatabaseInstance().addTask(task, false);
	}
	
	/**
	 * Refreshes each listed issue that has a stored row in one pass over the whole table;
	 * unmatched issues and unlisted rows are left alone. Takes no lock.
	 */
	private void loadIssues(ArrayList<IssueManager> issues) {
		
		Log.d(TAG, "loadIssues()");
		if (!isInitialized()) return;
		
		Hashtable<String, IssueManager> issuesHash = new Hashtable<String, IssueManager>();
		for (IssueManager im : issues) {
			issuesHash.put(im.guid, im);
		}

		Cursor cu = mDb.query(ISSUE_TABLE, null, null, null, null, null, null);
		
		while (cu.moveToNext()) {
			IssueManager im = issuesHash.get(cu.getString(cu.getColumnIndex(IS_GUID)));
			
			if (im != null) {
				getIssueFromCursor(im, cu);
			}
		}
		
		cu.close();
	}
	
	/**
	 * Queued form of loadIssues.
	 */
	public void loadIssuesAsync(final ArrayList<IssueManager> issues, final TaskListener listener) {
		
		Log.d(TAG, "loadIssuesAsync()");
		
		QueueAsyncTask task = new QueueAsyncTask() {
			protected Void doInBackground(Void... params) {
				loadIssues(issues);
				return null;
			};

			protected void onPostExecute(Void result) {
				if (listener != null) {
					listener.onFinished();
				}
				
				super.onPostExecute(result);
			}
		};
		
		AsyncTaskQueue.getDatabaseInstance().addTask(task, false);
	}
	
	/**
	 * Linear scan by guid equality; true on the first match, false for an empty list.
	 */
	private boolean issueInList(ArrayList<IssueManager> issues, String guid) {
		for (IssueManager im : issues) {
			if (im.guid.equals(guid)) return true;
		}
		
		return false;
	}
	
	/**
	 * Writes the issue through updateIssueToDb under IssueTableLock on the task queue; an issue
	 * with no stored row is not inserted.
	 */
	public void saveIssueAsync(final IssueManager im, final TaskListener listener) {
		
		Log.d(TAG, "saveIssueAsync()");
		
		QueueAsyncTask task = new QueueAsyncTask() {
			protected Void doInBackground(Void... params) {
				
				synchronized (IssueTableLock) {
					if (!FilesDatabase.isInitialized()) return null;
					
					updateIssueToDb(im);
				}
				
				return null;
			};
			
			protected void onPostExecute(Void result) {
				if (listener != null) {
					listener.onFinished();					
				}
				
				super.onPostExecute(result);
			}
		};
		
		AsyncTaskQueue.getDatabaseInstance().addTask(task, false);
	}

	/**
	 * Updates only is_store_price for each issue, leaving other columns and the hash as stored. cv
	 * and args are reused, and each pass overwrites their single entry, so no value carries over
	 * between issues.
	 */
	public void saveStorePrices(ArrayList<IssueManager> issues) {
		
		Log.d(TAG, "saveStorePrices()");
		
		synchronized (IssueTableLock) {
			if (isInitialized()) {
				final ContentValues cv = new ContentValues();
				
				final String where = String.format("%s = ?", IS_GUID);
				final String[] args = new String[1];
				
				for (IssueManager im : issues) {
					cv.put(IS_STORE_PRICE, im.storePrice);
					
					args[0] = im.guid;
					
					mDb.update(ISSUE_TABLE, cv, where, args);
				}
			}
		}
		
		Log.d(TAG, "saveStorePrices() /end");
	}
	
	/**
	 * Queued form of saveStorePrices.
	 */
	public void saveStorePricesAsync(final ArrayList<IssueManager> issues, final TaskListener listener) {

		Log.d(TAG, "saveStorePricesAsync()");
		
		QueueAsyncTask task = new QueueAsyncTask() {
			
			@Override
			protected Void doInBackground(Void... params) {
				saveStorePrices(issues);
				return null;
			}
			
			protected void onPostExecute(Void result) {
				if (listener != null) {
					listener.onFinished();
				}
				
				super.onPostExecute(result);
			}
		};
		
		AsyncTaskQueue.getDatabaseInstance().addTask(task, false);
	}

	/**
	 * True when at least one article row exists for the issue; only the index column is fetched
	 * because presence is all that counts. False while closed.
	 */
	public boolean hasArts(IssueManager im) {
		
		Log.d(TAG, String.format("hasArts(%s)", im));
		
		synchronized (ArticleTableLock) {
			boolean hasArts = false;
			
			if (isInitialized()) {
				Cursor c = mDb.query(ARTICLE_TABLE, new String[] {AR_INDEX}, AR_ISGUID + " = ?", new String[] { im.guid }, null, null, null);
				
				hasArts = c.moveToFirst();
				
				c.close();
			}
			
			return hasArts;
		}
	}
	
	/**
	 * Replaces the EPUB format's article list with stored rows in ascending index order, then
	 * refreshes hasCover from ISSUE, which is why IssueTableLock is held as well. im.ePubFormat
	 * must be non-null.
	 */
	public void getArts(IssueManager im) {
		
		Log.d(TAG, String.format("getArts(%s)", im));
		
		synchronized (IssueTableLock) {
			synchronized (ArticleTableLock) {
				if (isInitialized()) {
					im.ePubFormat.getArtList().clear();
					
					Cursor c = mDb.query(ARTICLE_TABLE, null, AR_ISGUID + " = ?", new String[] { im.guid }, null, null, AR_INDEX + " ASC");
					
					while(c.moveToNext()) {
						ArtData ad = new ArtData(im, c);
						im.ePubFormat.getArtList().add(ad);
					}
					
					c.close();
					
					// hasCover keeps its value when the issue row is missing.
					c = mDb.query(ISSUE_TABLE, new String[] { IS_HASCOVER }, IS_GUID + " = ?", new String[] { im.guid }, null, null, null);
					if (c.moveToFirst()) {
						im.hasCover = c.getInt(0) == 1;
					}
					
					c.close();
				}
			}
		}
	}
	
	/**
	 * Replaces every article row of the issue with the current list and stores hasCover in one
	 * transaction: if any step throws, endTransaction runs without setTransactionSuccessful and
	 * all of it is rolled back.
	 */
	public void setArts(IssueManager im) {
		
		Log.d(TAG, String.format("setArts(%s)", im));
		
		if (isInitialized()) {
			synchronized (IssueTableLock) {
				synchronized (ArticleTableLock) {
					
					mDb.beginTransaction();
					
					try {
						mDb.delete(ARTICLE_TABLE, AR_ISGUID + " = ?", new String[] { im.guid });
						
						for (ArtData ad : im.ePubFormat.getArtList()) {
							mDb.insert(ARTICLE_TABLE, null, ad.getValues());
						}
						
						ContentValues cv = new ContentValues();
						cv.put(IS_HASCOVER, im.hasCover ? 1 : 0);
						
						mDb.update(ISSUE_TABLE, cv, IS_GUID + " = ?", new String[] { im.guid });
						
						mDb.setTransactionSuccessful();
					}
					finally {
						mDb.endTransaction();
					}
				}
			}
		}
	}
	
	/**
	 * Removes the format row whether downloaded or not, plus all article rows when it is the EPUB
	 * format.
	 */
	public void deleteIssueFormat(IssueFormat isf) {
		
		Log.d(TAG, String.format("deleteIssueFormat(%s)", isf));
		
		if (isInitialized()) {
			deleteIssueFormatFromDb(isf.im, isf.format, false);
		}
	}
	
	/**
	 * Queued form of deleteIssueFormat.
	 */
	public void deleteIssueFormatAsync(final IssueFormat isf, final TaskListener listener) {
		
		Log.d(TAG, "deleteIssueFormatAsync()");
		
		QueueAsyncTask task = new QueueAsyncTask() {
			@Override
			protected Void doInBackground(Void... params) {
				deleteIssueFormat(isf);
				return null;
			}
			
			protected void onPostExecute(Void result) {
				if (listener != null) {
					listener.onFinished();
				}
				super.onPostExecute(result);
			}
			
		};
		
		AsyncTaskQueue.getDatabaseInstance().addTask(task, false);
	}
	
	/**
	 * Plain holder for a guid and its two legacy file flags.
	 */
	private static class IssueFileEntry {
		public String guid;
		public boolean zipFileOk;
		public boolean pdfFileOk;
	}

	/**
	 * Inner, non-static class so the version 9 migration can call getIssueFormatValues of the
	 * outer instance.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createFilesTable(db);
			onUpgrade(db, 0, DATABASE_VERSION);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			for (int i = oldVersion + 1; i <= newVersion; i++) {
				upgradeToVersion(db, i);
			}
		}
		
		/**
		 * Base schema: ISSUE with its first five columns and ARTICLE keyed by issue guid and
		 * index. Any failure is only logged, and onCreate then continues with the upgrade steps.
		 */
		private void createFilesTable(SQLiteDatabase db) {
		
			Log.d(TAG, "createFilesTable()");
			
			try {
				db.execSQL("CREATE TABLE " + ISSUE_TABLE + "(" +
							IS_GUID + " TEXT PRIMARY KEY, " +
							IS_MODTIME + " TEXT, " +
							IS_PREVFILEOK + " TEXT, " +
							IS_ZIPFILEOK + " INTEGER, " +
							IS_THUMBSRENDERED + " INTEGER" + ")");

				db.execSQL("CREATE UNIQUE INDEX idx_issue_primary ON " + ISSUE_TABLE + "(" + IS_GUID + ")");
				
				db.execSQL("CREATE TABLE " + ARTICLE_TABLE + "(" + 
							AR_ISGUID + " TEXT, " +
							AR_HREF + " TEXT, " +
							AR_PATH + " TEXT, " +
							AR_INDEX + " INTEGER, " +
							AR_TITLE + " TEXT, " +
							AR_SECTION + " TEXT, " +
							AR_URL + " TEXT, " +
							AR_ID + " TEXT, " +
							"PRIMARY KEY (" + AR_ISGUID + ", " + AR_INDEX + ")" + ")" );
				db.execSQL("CREATE UNIQUE INDEX idx_article_primary ON " + ARTICLE_TABLE + "(" + AR_ISGUID + ", " + AR_INDEX + ")");
				db.execSQL("CREATE INDEX idx_article_isguid ON " + ARTICLE_TABLE + "(" + AR_ISGUID + ")");
			}
			catch (Exception e) {
				Log.d(TAG, String.format("createFilesTable() /Exception: %s", e.getMessage()));
			}
		}
		
		/**
		 * One branch per version; versions 1 and 2 have none and do nothing. Later steps rely on
		 * earlier ones, since step 9 copies columns added in 3 and 6 and reads ones added in 4, 7
		 * and 8.
		 */
		private void upgradeToVersion(SQLiteDatabase db, int version) {
			
			Log.d(TAG, String.format("upgradeToVersion(%d)", version));
			
			if (version == 3) {
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_PREVURL + " TEXT DEFAULT ''");
			}
			else if (version == 4) {
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_PDFFILEOK + " INTEGER DEFAULT 0");
			}
			else if (version == 5) {
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_HASCOVER + " INTEGER DEFAULT 0");
			}
			else if (version == 6) {
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_PRICE + " TEXT DEFAULT ''");
			}
			else if (version == 7) {
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_DATE + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_DATE_STR + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_NAME + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_DESC + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_ICURL + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_SUBSCRIBED + " INTEGER DEFAULT 0");
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_PRODUCTID + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_MODDATE + " TEXT DEFAULT ''");
			}
			else if (version == 8) {
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_LAST_INDEX + " INTEGER DEFAULT 0");
			}
			else if (version == 9) {
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_STORE_PRICE + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_SERVER_PREVURL + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_HASH + " INTEGER DEFAULT 0");
				
				// ISSUE_FORMAT is created with its (guid, format) key before the migration fills
				// it.
				db.execSQL("CREATE TABLE " + ISSUE_FORMAT_TABLE + "(" +
						ISF_GUID + " TEXT, " +
						ISF_FORMAT + " TEXT, " +
						ISF_SERVER_MOD_DATE + " TEXT, " +
						ISF_MOD_DATE + " TEXT, " +
						ISF_DOWNLOADED + " INTEGER, " +
						ISF_THUMBS_RENDERED + " INTEGER, " +
						ISF_LAST_INDEX + " INTEGER, " +
						ISF_HASH + " INTEGER, " +
						"PRIMARY KEY (" + ISF_GUID + ", " + ISF_FORMAT + ")" + ")" );
				db.execSQL("CREATE UNIQUE INDEX idx_issue_format_primary ON " + ISSUE_FORMAT_TABLE + "(" + ISF_GUID + ", " + ISF_FORMAT + ")");
				db.execSQL("CREATE INDEX idx_issue_format_isf_guid ON " + ISSUE_FORMAT_TABLE + "(" + ISF_GUID + ")");
				
				migrateDataToVersion9(db);
			}
		}
		
		/**
		 * Works on the db passed to the helper, because mDb is not assigned until
		 * getWritableDatabase returns.
		 */
		private void migrateDataToVersion9(SQLiteDatabase db) {
			Log.d(TAG, "migrateDataToVersion9()");

			// przepisujemy do is_server_prevurl is_prevurl i -||- do is_store_price
			db.execSQL(String.format("update %s set %s = %s, %s = %s",
					ISSUE_TABLE, IS_SERVER_PREVURL, IS_PREVURL, IS_STORE_PRICE, IS_PRICE));

			// przenosimy do issue_format download
			Cursor c = db.query(ISSUE_TABLE, null, null, null, null, null, null);
			
			// At most one format row per issue: the zip flag gives EPUB, else the pdf flag gives
			// PDF, else none; an issue with both flags gets only EPUB.
			while (c.moveToNext()) {
				String guid = c.getString(c.getColumnIndex(IS_GUID));
				
				IssueManager im = new IssueManager();
				im.guid = guid;
				
				boolean zipFileOk = c.getInt(c.getColumnIndex(IS_ZIPFILEOK)) == 1;
				boolean pdfFileOk = c.getInt(c.getColumnIndex(IS_PDFFILEOK)) == 1;
				
				String modDate = c.getString(c.getColumnIndex(IS_MODDATE));
				
				boolean thumbsRendered = c.getInt(c.getColumnIndex(IS_THUMBSRENDERED)) == 1;
				int lastIndex = c.getInt(c.getColumnIndex(IS_LAST_INDEX));
				
				IssueFormat fmt = null;
				
				if (zipFileOk) {
					fmt = new EPubFormat(im);
				}
				else if (pdfFileOk) {
					fmt = new PdfFormat(im);
				}
				
				if (fmt != null) {
					// The single legacy mod date seeds both local and server dates, and the row is
					// marked downloaded because only issues with a file flag reach this point.
					fmt.modDate = Utils.dateToUTC(modDate);
					fmt.serverModDate = Utils.dateToUTC(modDate);
					fmt.downloaded = true;
					fmt.thumbsRendered = thumbsRendered;
					fmt.lastIndex = lastIndex;

					ContentValues cv = new ContentValues();
					
					// getIssueFormatValues reads fmt.im.guid, which is why a minimal IssueManager
					// holding only the guid was built.
					getIssueFormatValues(fmt, cv);
					
					db.insert(ISSUE_FORMAT_TABLE, null, cv);
				}
			}
			
			c.close();
		}
	}
}
