/*
 * Adapts an IssueManager to IssueListData. Each getter reads the manager's fields or methods
 * directly, and listener and preview calls are passed on to the manager and its preview data.
 * Per-format queries go through getFormat: a missing format gives fstNoData or no update rather
 * than an error.
 */
package pl.melterel.template;

/**
 * IssueListData over one IssueManager. Reads the manager on every call, so it always shows the
 * current state.
 */
public class IssueListProvider implements IssueListData {
    private IssueManager im;

    public IssueListProvider(IssueManager im) {
        this.im = im;
    }

    @Override
    public String getGuid() {
        return im.guid;
    }

    @Override
    public String getName() {
        return im.issName;
    }

    @Override
    public String getDate() {
        // The formatted date string wins; the raw date is used only when no formatted one is set.
        return im.dateStr != null ? im.dateStr : im.date;
    }

    @Override
    public String getDescription() {
        return im.issDesc;
    }

    /**
     * The store's price when the store gave one, else the server's.
     */
    @Override
    public String getPrice() {
        return im.storePrice != null && im.storePrice.length() > 0 ? im.storePrice : im.price;
    }

    @Override
    public IssueStatus getStatus() {
        return im.getStatus();
    }

    private IssueManager.IssueFormat getFormat(Format format) {
        // Any value other than fmtEPub, including null, selects the PDF format.
        return format == Format.fmtEPub ? im.ePubFormat : im.pdfFormat;
    }

    @Override
    public boolean hasFormat(Format format) {
        return getFormat(format) != null;
    }

    @Override
    public IssueFormatStatus getFormatStatus(Format format) {
        IssueManager.IssueFormat fm = getFormat(format);
        return fm != null ? fm.getStatus() : IssueFormatStatus.fstNoData;
    }

    @Override
    public boolean hasUpdate(Format format) {
        IssueManager.IssueFormat fm = getFormat(format);
        return fm != null && fm.hasUpdate();
    }

    @Override
    public boolean hasSingleFormat() {
        return im.hasSingleFormat();
    }

    @Override
    public String getPhase() {
        return im.getPhase();
    }

    @Override
    public int getProgress() {
        return im.getProgress();
    }

    @Override
    public void addListener(IssueListDataListener listener) {
        im.addListener(listener);
    }

    @Override
    public void removeListener(IssueListDataListener listener) {
        im.removeListener(listener);
    }

    @Override
    public void genScaledPreview(int width, int height, GenScaledPreviewListener listener) {
        // getPrevData() is dereferenced without a check, so it must return non-null here.
        im.getPrevData().genScaledPreview(width, height, listener);
    }
}
