/*
 * Holds one article of an issue and moves it between memory and the database. One constructor
 * takes the fields directly, the other reads a FilesDatabase row, and getValues turns the article
 * back into a row. The IssueManager is kept to stamp rows with its guid. The cursor constructor
 * does not read that guid back, since the caller supplies the manager. containsText reads the
 * article file from path again on every call.
 */
package pl.melterel.template;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One article of an ePub issue, from the OPF spine or from a row of FilesDatabase's ARTICLE table.
 */
public class ArtData {
    private IssueManager im;
    private String id;
    private String href;
    private String path;
    private String title;
    private String section;
    private String url;
    private int index;

    public ArtData(IssueManager im, String id, String href, String path, String title, String section,
                   String url, int index) {
        this.im = im;
        this.id = id;
        this.href = href;
        this.path = path;
        this.title = title;
        this.section = section;
        this.url = url;
        this.index = index;
    }

    /**
     * The cursor must be positioned on a row that holds every AR_ column read here; getColumnIndex
     * gives -1 for a missing one.
     */
    public ArtData(IssueManager im, Cursor c) {
        this.im = im;
        id = c.getString(c.getColumnIndex(FilesDatabase.AR_ID));
        href = c.getString(c.getColumnIndex(FilesDatabase.AR_HREF));
        path = c.getString(c.getColumnIndex(FilesDatabase.AR_PATH));
        title = c.getString(c.getColumnIndex(FilesDatabase.AR_TITLE));
        section = c.getString(c.getColumnIndex(FilesDatabase.AR_SECTION));
        url = c.getString(c.getColumnIndex(FilesDatabase.AR_URL));
        index = c.getInt(c.getColumnIndex(FilesDatabase.AR_INDEX));
    }

    public ContentValues getValues() {
        ContentValues cv = new ContentValues();
        // The issue's guid is the only value in the row that the article does not hold itself.
        cv.put(FilesDatabase.AR_ISGUID, im.guid);
        cv.put(FilesDatabase.AR_HREF, href);
        cv.put(FilesDatabase.AR_PATH, path);
        cv.put(FilesDatabase.AR_INDEX, index);
        cv.put(FilesDatabase.AR_TITLE, title);
        cv.put(FilesDatabase.AR_SECTION, section);
        cv.put(FilesDatabase.AR_URL, url);
        cv.put(FilesDatabase.AR_ID, id);
        return cv;
    }

    public String getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Case-insensitive search in the article's text without its tags. An empty text is never found.
     */
    public boolean containsText(String text) {
        if (text.length() == 0)
            return false;
        String content = Utils.removeTags(Utils.getTextFromFile(path));
        // Both sides are lowercased with the default locale, so "World" finds "hello world".
        return content.toLowerCase().contains(text.toLowerCase());
    }
}
