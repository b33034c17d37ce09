/*
 * Manages one issue on disk. It keeps the issue's metadata and folder, downloads and parses the
 * issue-changes XML that gives each format's content URL, and drives the EPUB and PDF formats
 * through download, processing and thumbnail generation. IssueManager combines the two formats'
 * statuses into one IssueStatus and pushes it to registered listeners and to ProdManager.
 * IssueFormat.getIssueAsync chains the steps: reload stored state, fetch and parse ic.xml,
 * download the data file, run the subclass's processDataFileAsync, then generate thumbnails and
 * set ready. init must run before any method that builds a path, because it sets issueDir and
 * creates the folders. Thumbnail generation is serialized across every format instance through a
 * static flag and a waiting list.
 */
package pl.melterel.template;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import com.android.billingclient.api.SkuDetails;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IssueManager {
    private static final String TAG = "IssueManager";
    private static final String epubName = "content.epub";
    private static final String pdfName = "content.pdf";
    private static final String icName = "ic.xml";
	
    public static IssueManager current;
    
    public volatile String guid = "";
    /**
     * Also names this issue's folder under the issues directory, so it must be set before init;
     * toString shows it too.
     */
    public volatile String date = "";
    /**
     * Starts null, unlike the other strings, so it must be assigned before getDbHash or dbEquals
     * dereference it.
     */
    public volatile String dateStr;
    public volatile String issName = "";
    public volatile String issDesc = "";
    public volatile String icUrl = "";
    public volatile boolean prevFileOK;
    /**
     * When false, computeStatus returns stNotPurchased whatever state the formats are in.
     */
    public volatile boolean isSubscribed;
    public volatile String productId = "";
    public volatile boolean hasCover;
    public volatile EPubFormat ePubFormat;
    public volatile PdfFormat pdfFormat;
    public volatile IssueStatus currentStatus;
    public volatile String prevUrl = "";
    public volatile String serverPrevUrl = "";
    public volatile SkuDetails skuDetails;
    public volatile String price = "";
    public volatile String storePrice = "";
    
    /**
     * Null until init; every path getter here and in the formats builds on it.
     */
    private volatile File issueDir;
    private volatile File issuePrevDir;
    private Resources resources;
    private volatile IcParser icParser;
    /**
     * Non-null only while the ic.xml download is queued or running; each outcome clears it, and
     * cancelLoading uses it to choose what to cancel.
     */
    private QueueAsyncTask issueChangesLoadingTask;
    /**
     * The file at prevData.getPath() sits in issueDir and is the one loose file that delete()
     * keeps.
     */
    private volatile IssuePrevData prevData = new IssuePrevData(this);
    private IssueListProvider listProvider = new IssueListProvider(this);
    private ArrayList<IssueListDataListener> listeners = new ArrayList<>();
    /**
     * Last percentage passed to notifyProgress; listeners are told only when it changes.
     */
    private int progress;
    
    /**
     * Creates the issue folder first and its issueprev subfolder second, because File.mkdir does
     * not create missing parents; an existing folder makes mkdir return false, which is ignored.
     * The formats are initialized last because their init builds paths from issueDir.
     */
    public void init(Context context, TaskListener mainListener) {
    	Log.d(TAG, "init()");
    	issueDir = new File(ProdManager.getInstance().getIssuesDir() + "/" + date);
    	issueDir.mkdir();
    	issuePrevDir = new File(issueDir.getPath() + "/issueprev");
    	issuePrevDir.mkdir();
    	resources = context.getResources();
    	if (ePubFormat != null) {
    		ePubFormat.init();
    	}
    	if (pdfFormat != null) {
    		pdfFormat.init();
    	}
    }
    
    /**
     * Queues a GET of icUrl into issueDir/ic.xml on the load queue. Every callback clears
     * issueChangesLoadingTask before forwarding. Any download error reaches the caller as code 6
     * with the connect-error text, so the original code and message are dropped.
     */
    public void loadIssueChangesAsync(final TaskListener listener) {
    	Log.d(TAG, "loadIssueChangesAsync()");
    	FileLoadTask loadIssueChanges = new FileLoadTask("GET", icUrl, getIssueChangesPath(), null, true);
    	loadIssueChanges.setFileLoadTaskListener(new TaskListener(listener) {

			@Override
			public void onFinished() {
				issueChangesLoadingTask = null;
				if (listener != null) {
					listener.onFinished();
				}
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				issueChangesLoadingTask = null;
				if (listener != null) {
					listener.onError(6, resources.getString(R.string.error_connect));
				}
			}

			@Override
			public void onCanceled() {
				issueChangesLoadingTask = null;
				notifyCanceled();
				if (listener != null) {
					listener.onCanceled();
				}
			}

		});
    	AsyncTaskQueue.getLoadInstance().addTask(loadIssueChanges, false);
    	issueChangesLoadingTask = loadIssueChanges;
	}
    
    /**
     * Parses ic.xml on an AsyncTask background thread and hands the parser to the listener on the
     * UI thread. Any parser-configuration, SAX or IO exception makes the background step return
     * false, and the listener then gets code 7 with the issue-change and bad-answer texts joined
     * by a newline.
     */
    public void processIssueChangesAsync(final TypedTaskListener<IcParser> listener) {
    	Log.d(TAG, "processIssueChangesAsync()");
    	new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					SAXParserFactory factory = SAXParserFactory.newInstance();
					SAXParser parser = factory.newSAXParser();
					// A fresh parser per call, so values from an earlier parse never carry over;
					// the field keeps the latest one.
					icParser = new IcParser();
					parser.parse(new File(getIssueChangesPath()), icParser);
				} catch (ParserConfigurationException | SAXException | IOException e) {
					Log.d(TAG, String.format("processIssueChangesAsync() /Exception: %s", e.toString()));
					return false;
				}
				return true;
			}
			
			@Override
			protected void onPostExecute(Boolean success) {
				if (listener != null) {
					if (success) {
						listener.onFinished(icParser);
					} else {
						String errorMessage = resources.getString(R.string.error_issue_change) + "\n" + resources.getString(R.string.server_bad_answer);
						listener.onError(7, errorMessage);
					}
				}
			}
			
		}.execute();
    }
    
    /**
     * While the ic.xml download is pending, only that task is cancelled. Otherwise each existing
     * format's data-file download is cancelled.
     */
    public void cancelLoading() {
    	Log.d(TAG, "cancelLoading()");
    	if (issueChangesLoadingTask != null) {
    		issueChangesLoadingTask.cancel();
    	} else {
    		if (ePubFormat != null) {
    			ePubFormat.cancelLoading();
    		}
    		if (pdfFormat != null) {
    			pdfFormat.cancelLoading();
    		}
    	}
    }
    
    /**
     * Stops thumbnail generation in each existing format through its ThumbManager.
     */
    public void cancelGenerating() {
    	Log.d(TAG, "cancelGenerating()");
    	if (ePubFormat != null) {
    		ePubFormat.cancelGenerating();    		
    	}
    	if (pdfFormat != null) {
    		pdfFormat.cancelGenerating();    		
    	}
    }
    
    public void cancelAll() {
    	Log.d(TAG, "cancelAll()");
    	cancelLoading();
    	cancelGenerating();
    }
    
    public void loadPreviewAsync(final TaskListener listener) {
    	Log.d(TAG, "loadPreviewAsync()");
    	prevData.getPreviewAsync(listener);
    }

    private String getIssueChangesPath() {
    	return issueDir.getPath() + "/" + icName;
    }
    
    /**
     * Clears the EPUB format first and the PDF format from its completion callback, so the
     * caller's listener hears one onFinished at the end of the chain. With only a PDF format, that
     * format's clear is called directly with the listener.
     */
    public void clearAsync(final TaskListener listener) {
    	if (ePubFormat != null) {
    		ePubFormat.clearAsync(new TaskListener() {
    			
    			@Override
    			public void onFinished() {
    				if (pdfFormat != null) {
    					pdfFormat.clearAsync(listener);	
    				} else if (listener != null) {
    					listener.onFinished();
    				}
    			}
    		});
		} else if (pdfFormat != null) {
			pdfFormat.clearAsync(listener);
		}
    }
    
    /**
     * Each format's deletePrev removes its preview folder and saves thumbsRendered as false.
     */
    public void deleteThumbs() {
    	Log.d(TAG, "deleteThumbs()");
    	if (ePubFormat != null) {
    		ePubFormat.deletePrev();
    	}
    	if (pdfFormat != null) {
    		pdfFormat.deletePrev();
    	}
    }
    
    /**
     * Runs synchronously on the caller's thread. Format data goes first, then the issueprev
     * folder, then every plain file left in issueDir except the preview file owned by prevData.
     * Subfolders are not removed by the loop.
     */
    public void delete() {
    	Log.d(TAG, "delete()");
    	if (ePubFormat != null) {
    		ePubFormat.delete();
    	}
    	if (pdfFormat != null) {
    		pdfFormat.delete();
    	}
    	Utils.deleteDir(issuePrevDir, true);
    	File[] files = issueDir.listFiles();
    	for (File file : files) {
    		if (file.isFile() && !file.getPath().equals(prevData.getPath())) {
    			file.delete();
    		}
    	}
    }
    
    /**
     * Runs delete() on the helper queue's background thread. The listener is called in
     * onPostExecute, on the UI thread, before the base class's own post-execute step.
     */
    public void deleteAsync(final TaskListener listener) {
    	Log.d(TAG, "deleteAsync()");
    	QueueAsyncTask deleteIssue = new QueueAsyncTask() {

			@Override
			protected Void doInBackground(Void... args) {
				delete();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (listener != null) {
					listener.onFinished();
				}
				super.onPostExecute(result);
			}
		};
		AsyncTaskQueue.getHelperInstance().addTask(deleteIssue, false);
    }
    
    public void deleteIssuePrev() {
    	Log.d(TAG, "deleteIssuePrev()");
		Utils.deleteDir(getIssuePrevDir(), true);
    }
    
    public void deleteIssuePrevAsync(final TaskListener listener) {
    	Log.d(TAG, "deleteIssuePrevAsync()");
		QueueAsyncTask deleteIssuePrev = new QueueAsyncTask() {

			@Override
			protected Void doInBackground(Void... args) {
				deleteIssuePrev();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if (listener != null) {
					listener.onFinished();
				}
				super.onPostExecute(result);
			}
		};
		AsyncTaskQueue.getHelperInstance().addTask(deleteIssuePrev, false);
    }
    
    /**
     * Posted to ProdManager's handler, so the comparison, the field write and the listener
     * callbacks all happen there. Only a real change is saved to FilesDatabase and announced;
     * repeating the same value does nothing.
     */
    public void updateSubscribed(final boolean isSubscribed) {
    	ProdManager.getInstance().getHandler().post(new Runnable() {
    		
			@Override
			public void run() {
				if (IssueManager.this.isSubscribed != isSubscribed) {
					IssueManager.this.isSubscribed = isSubscribed;
					FilesDatabase.getInstance().saveIssueAsync(IssueManager.this, null);
					notifyStatusChanged();
				}
			}

		});
    }
    
    public IssueStatus getStatus() {
    	return currentStatus;
    }
    
    public File getIssueDir() {
    	return issueDir;
    }
    
    public File getIssuePrevDir() {
    	return issuePrevDir;
    }
    
    @Override
    public String toString() {
    	return String.format("IssueManager[%s]", date);
    }
    
    public Resources getResources() {
		return resources;
	}

	public IssuePrevData getPrevData() {
		return prevData;
	}
    
	public IssueListProvider getListProvider() {
		return listProvider;
	}
	
    /**
     * Any status other than stDownloading, including idle ones, yields the preparing text.
     */
    public String getPhase() {
    	return getResources().getString(currentStatus == IssueStatus.stDownloading ? R.string.phaseDownloading : R.string.phasePreparing);    	
    }
    
    public int getProgress() {
    	return progress;
    }
    
    public void addListener(IssueListDataListener listener) {
    	listeners.add(listener);
    }
    
    public void removeListener(IssueListDataListener listener) {
    	listeners.remove(listener);
    }

	/**
	 * Recomputes the aggregate from the formats' current statuses, tells local listeners first and
	 * ProdManager second.
	 */
	public void notifyStatusChanged() {
		currentStatus = computeStatus();
		for (IssueListDataListener listener : listeners) {
			listener.onStatusChanged();
		}
		ProdManager.getInstance().notifyStatusChanged(this, currentStatus);
    }
    
    /**
     * Each format re-derives its status from its ready and downloaded flags, and the aggregate is
     * recomputed, without notifying anyone.
     */
    public void computeCurrentStatus() {
    	if (ePubFormat != null) {
    		ePubFormat.computeCurrentStatus();
    	}
    	if (pdfFormat != null) {
    		pdfFormat.computeCurrentStatus();
    	}
    	currentStatus = computeStatus();
    }
    
    /**
     * Checked in priority order: not subscribed, any format downloading, any preparing, both
     * formats present, any downloaded, else purchased. Example: subscribed with EPUB fstReady and
     * PDF fstDownloading gives stDownloading. Subscribed with both formats idle gives
     * stMultiFormat even if neither is downloaded. Subscribed with only a PDF at fstDownloaded
     * gives stDowloaded. A missing format counts as fstNoData.
     */
    public IssueStatus computeStatus() {
    	IssueFormatStatus epubStatus = ePubFormat != null ? ePubFormat.getStatus() : IssueFormatStatus.fstNoData;
    	IssueFormatStatus pdfStatus = pdfFormat != null ? pdfFormat.getStatus() : IssueFormatStatus.fstNoData;
    	return isSubscribed 
    			? (epubStatus == IssueFormatStatus.fstDownloading || pdfStatus == IssueFormatStatus.fstDownloading)
    				? IssueStatus.stDownloading
    				: (epubStatus == IssueFormatStatus.fstPreparing || pdfStatus == IssueFormatStatus.fstPreparing)
    					? IssueStatus.stPreparing
    					: (ePubFormat != null && pdfFormat != null)
    						? IssueStatus.stMultiFormat
    						: (epubStatus == IssueFormatStatus.fstDownloaded || pdfStatus == IssueFormatStatus.fstDownloaded)
    							? IssueStatus.stDowloaded
    							: IssueStatus.stPurchased
    			: IssueStatus.stNotPurchased;
    }
    
    /**
     * Also true when neither format exists.
     */
    public boolean hasSingleFormat() {
    	return ePubFormat == null || pdfFormat == null;
    }
    
    /**
     * Prefers EPUB; returns null when both formats are absent.
     */
    public IssueFormat getOnlyIssueFormat() {
    	return  ePubFormat != null
    			? ePubFormat
    			: pdfFormat;
    }

	public void notifyProgress(int progress) {
		if (progress != this.progress) {
			this.progress = progress;
			for (IssueListDataListener listener : listeners) {
				listener.onProgressChanged();
			}
		}
	}
	
	/**
	 * XOR of the hash codes of the same nine fields that dbEquals compares, so two managers that
	 * are dbEquals always give the same value.
	 */
	public int getDbHash() {
		return serverPrevUrl.hashCode()
				^ price.hashCode()
				^ date.hashCode() 
				^ dateStr.hashCode() 
				^ issName.hashCode()
				^ issDesc.hashCode()
				^ icUrl.hashCode()
				^ Boolean.valueOf(isSubscribed).hashCode()
				^ productId.hashCode();
	}

	public boolean dbEquals(IssueManager issueManager) {
		return serverPrevUrl.equals(issueManager.serverPrevUrl)
				&& price.equals(issueManager.price)
				&& date.equals(issueManager.date)
				&& dateStr.equals(issueManager.dateStr)
				&& issName.equals(issueManager.issName)
				&& issDesc.equals(issueManager.issDesc)
				&& icUrl.equals(issueManager.icUrl)
				&& isSubscribed == issueManager.isSubscribed
				&& productId.equals(issueManager.productId);
	}

	public void notifyCanceled() {
	}
	
	/**
	 * Shared logic for one downloadable format of an issue: persistence through FilesDatabase, the
	 * download, process and thumbnail chain, and status tracking. Subclasses supply the data file
	 * location, processing and deletion.
	 */
	public static abstract class IssueFormat {
    	private static final String TAG = "IssueFormat";
    	/**
    	 * Static, so shared by every format of every issue. Formats that ask for thumbnails while
    	 * another generation runs wait here in FIFO order.
    	 */
    	protected static ArrayList<GeneratingQueueItem> waitingForThumbGen = new ArrayList<>();
    	/**
    	 * True while any format's ThumbManager is generating. It is set and cleared only in
    	 * generateAsync's callbacks.
    	 */
    	protected static boolean generatingThumbs;
    	
    	public volatile Format format;
    	public volatile String modDate = "";
    	public volatile String serverModDate = "";
    	public volatile int lastIndex;
    	public volatile boolean thumbsRendered;
    	public volatile boolean ready;
    	public volatile boolean downloaded;
    	public volatile boolean update;
    	public IssueManager im;
    	/**
    	 * Holds the positions 0 to n-1 of the processed content (articles or pages), filled by
    	 * processDataFileAsync.
    	 */
    	protected volatile ArrayList<Integer> indexList = new ArrayList<>();
    	/**
    	 * Starts at fstNoData; changes go through fireIfStatusChanged so the issue is told about
    	 * them.
    	 */
    	protected volatile IssueFormatStatus currentStatus = IssueFormatStatus.fstNoData;
    	protected volatile ThumbManager thumbs;
    	/**
    	 * Set to the running data-file download, and cleared when it finishes, fails or is
    	 * cancelled; cancelLoading uses it.
    	 */
    	protected volatile QueueAsyncTask dataFileLoadingTask;
    	
    	/**
    	 * Leaves im, format and thumbs null; thumbs is only created by the constructors that take
    	 * an IssueManager.
    	 */
    	public IssueFormat() {
    	}
    	
    	public IssueFormat(IssueManager issueManager, Format format, String serverModDate) {
    		this(issueManager, format);
    		this.serverModDate = serverModDate;
    	}
    	
    	public IssueFormat(IssueManager issueManager, Format format) {
    		this.im = issueManager;
    		this.format = format;
    		thumbs = new ThumbManager(this);
    	}

    	public void init() {
    	}
    	
    	@Override
    	public String toString() {
    		return String.format("IssueFormat[%s][%s]", im, format);
    	}

    	public void load() {
    		Log.d(TAG, String.format("loadAsync(%s)", this));
			FilesDatabase.getInstance().loadIssueFormat(this);
    	}
    	
    	public void loadAsync(final TaskListener listener) {
    		Log.d(TAG, String.format("loadAsync(%s)", this));
    		FilesDatabase.getInstance().loadIssueFormatAsync(this, listener);
    	}
    	
    	public void save() {
    		Log.d(TAG, String.format("save(%s)", this));
			FilesDatabase.getInstance().saveIssueFormat(this);
    	}
    	
    	public void saveAsync(final TaskListener listener) {
    		Log.d(TAG, String.format("saveAsync(%s)", this));
			FilesDatabase.getInstance().saveIssueFormatAsync(this, listener);
    	}

    	/**
    	 * If ready, finishes at once. Otherwise it reloads stored state, then takes one of two
    	 * paths. A downloaded format is processed, then thumbnails are generated only if none were
    	 * rendered. A format not yet downloaded is fetched, processed and then always gets
    	 * thumbnails. ready becomes true only at the end of a successful path. Every error resets
    	 * the status to the default derived from the flags before it is forwarded.
    	 */
    	public void getIssueAsync(final WebView wvRender, final TaskListener listener) {
    		Log.d(TAG, "getIssueAsync()");
			if (ready) {
				if (listener != null) {
					listener.onFinished();
				}
			} else {
				loadAsync(new TaskListener() {
					
					@Override
					public void onFinished() {
						if (downloaded) {
							processDataFileAsync(wvRender, new TaskListener() {
								
								@Override
								public void onFinished() {
                                    if (thumbsRendered) {
                                        ready = true;
                                        if (listener != null) {
                                            listener.onFinished();
                                        }
                                    } else {
                                        generateAsync(wvRender, new TaskListener() {

                                            @Override
                                            public void onFinished() {
                                                ready = true;
                                                if (listener != null) {
                                                    listener.onFinished();
                                                }
                                            }

                                            @Override
                                            public void onError(int errorCode, String errorMessage) {
                                                changeStatus(IssueFormatStatus.fstDefault);
                                                if (listener != null) {
                                                    listener.onError(errorCode, errorMessage);
                                                }
                                            }

                                            @Override
                                            public void onCanceled() {
                                                if (listener != null) {
                                                    listener.onCanceled();
                                                }
                                            }

                                        });
                                    }
								}
								
								@Override
								public void onError(int errorCode, String errorMessage) {
									changeStatus(IssueFormatStatus.fstDefault);
									if (listener != null) {
										listener.onError(errorCode, errorMessage);
									}
								}
							});
						} else {
							// Shows downloading at once, before getDataFileAsync checks the
							// network. Its own change to the same status is then a no-op, because
							// fireIfStatusChanged only notifies on a real change.
							changeStatus(IssueFormatStatus.fstDownloading);
							getDataFileAsync(wvRender, new TaskListener() {
								
								@Override
								public void onFinished() {
									processDataFileAsync(wvRender, new TaskListener() {
										
										@Override
										public void onFinished() {
                                            generateAsync(wvRender, new TaskListener(listener) {

                                                @Override
                                                public void onFinished() {
                                                    ready = true;
                                                    if (listener != null) {
                                                        listener.onFinished();
                                                    }
                                                }

                                                @Override
                                                public void onError(int errorCode, String errorMessage) {
                                                    changeStatus(IssueFormatStatus.fstDefault);
                                                    if (listener != null) {
                                                        listener.onError(errorCode, errorMessage);
                                                    }
                                                }
                                            });
										}
										
										@Override
										public void onError(int errorCode, String errorMessage) {
											changeStatus(IssueFormatStatus.fstDefault);
											if (listener != null) {
												listener.onError(errorCode, errorMessage);
											}
										}
									});
								}
								
								@Override
								public void onError(int errorCode, String errorMessage) {
									changeStatus(IssueFormatStatus.fstDefault);
									if (listener != null) {
										listener.onError(errorCode, errorMessage);
									}
								}

								@Override
								public void onCanceled() {
									changeStatus(IssueFormatStatus.fstDefault);
									if (listener != null) {
										listener.onCanceled();
									}
								}
								
							});
						}
					}
					
				});
			}
		}
    	
    	/**
    	 * Must fill indexList for the downloaded content and then call the listener on success or
    	 * failure.
    	 */
    	public abstract void processDataFileAsync(WebView wvRender, TaskListener listener);
    	
    	/**
    	 * Without a connection the listener gets code 25 and no status change is made here;
    	 * getIssueAsync's error handler resets it. With a connection the chain is: set
    	 * downloading, reset progress, fetch ic.xml, parse it, then start the download of this
    	 * format's file.
    	 */
    	private void getDataFileAsync(final WebView wvRender, final TaskListener listener) {
    		Log.d(TAG, String.format("getDataFile(%s)", format.toString()));
    		if (Utils.hasConnection(wvRender.getContext())) {
				changeStatusAsync(IssueFormatStatus.fstDownloading, new TaskListener() {
					
					@Override
					public void onFinished() {
						im.notifyProgress(0);
						im.loadIssueChangesAsync(new TaskListener() {
							
							@Override
							public void onFinished() {
								im.processIssueChangesAsync(new TypedTaskListener<IcParser>() {
									
									@Override
									public void onFinished(IcParser icParser) {
										// True only for a format whose own URL is present in the
										// parsed file.
										boolean hasContent = (format == Format.fmtEPub && icParser.getEpubUrl() != null)
												|| (format == Format.fmtPdf && icParser.getPdfUrl() != null);
										// If the parsed file lacks this format's URL, the format's
										// record is deleted, its slot on the manager is nulled,
										// the aggregate status is recomputed and error 12 is
										// reported. The final else branch is reached only for a
										// format that is neither EPUB nor PDF, since each of those
										// cases is taken by an earlier branch.
										if (format == Format.fmtEPub && icParser.getEpubUrl() == null) {
											FilesDatabase.getInstance().deleteIssueFormatAsync(im.ePubFormat, new TaskListener() {
												
												@Override
												public void onFinished() {
													im.ePubFormat = null;
													im.notifyStatusChanged();
													if (listener != null) {
														listener.onError(12, im.getResources().getString(R.string.error_no_content));
													}
												}
											});
										} else if (format == Format.fmtPdf && icParser.getPdfUrl() == null) {
											FilesDatabase.getInstance().deleteIssueFormatAsync(im.pdfFormat, new TaskListener() {
												
												@Override
												public void onFinished() {
													im.pdfFormat = null;
													im.notifyStatusChanged();
													if (listener != null) {
														listener.onError(12, im.getResources().getString(R.string.error_no_content));
													}
												}
											});
										} else if (hasContent) {
											loadDataFileAsync(icParser, new TaskListener(listener) {
												
												@Override
												public void onFinished() {
													if (listener != null) {
														listener.onFinished();
													}
												}
												
												@Override
												public void onError(int errorCode, String errorMessage) {
													if (listener != null) {
														listener.onError(errorCode, errorMessage);
													}
												}
											});
										} else {
											if (listener != null) {
												listener.onError(12, im.getResources().getString(R.string.error_no_content));
											}
										}
									}
									
									@Override
									public void onError(int errorCode, String errorMessage) {
										if (listener != null) {
											listener.onError(errorCode, errorMessage);
										}
										
									}
								});
							}
							
							@Override
							public void onError(int errorCode, String errorMessage) {
								if (listener != null) {
									listener.onError(errorCode, errorMessage);
								}
							}
							
							@Override
							public void onCanceled() {
								if (listener != null) {
									listener.onCanceled();
								}
							}
						});
					}
					
					@Override
					public void onError(int errorCode, String errorMessage) {
						if (listener != null) {
							listener.onError(errorCode, errorMessage);
						}
					}
				});
    		} else {
    			if (listener != null) {
    				listener.onError(25, wvRender.getContext().getString(R.string.error_no_network));
    			}
    		}
		}
    	
    	/**
    	 * Starts the download of this format's file, using the URL and size read from the parsed
    	 * ic.xml.
    	 */
    	public abstract void loadDataFileAsync(IcParser icParser, TaskListener listener);
    	
    	public void computeCurrentStatus() {
    		currentStatus = computeDefaultStatus();
    	}
    	
    	/**
    	 * fstDefault is a sentinel meaning: derive the status from the in-memory flags. Any other
    	 * value is applied as given. Runs synchronously.
    	 */
    	public void changeStatus(IssueFormatStatus status) {
			if (status == IssueFormatStatus.fstDefault) {
				fireIfStatusChanged(computeDefaultStatus(), null);
			} else {
				fireIfStatusChanged(status, null);
			}
		}
    	
    	/**
    	 * For fstDefault the stored flags are reloaded from FilesDatabase first, so the derived
    	 * status reflects saved state. In both cases the listener is called after the status has
    	 * been applied.
    	 */
    	public void changeStatusAsync(final IssueFormatStatus status, final TaskListener listener) {
			if (status == IssueFormatStatus.fstDefault) {
				computeDefaultStatusAsync(new TypedTaskListener<IssueFormatStatus>() {
					
					@Override
					public void onFinished(IssueFormatStatus result) {
						fireIfStatusChanged(result, listener);
					}
				});
			} else {
				fireIfStatusChanged(status, listener);
			}
		}
		
    	/**
    	 * Notifies the manager only on a real change, but always calls the listener, so chained
    	 * callbacks continue even when the status is unchanged.
    	 */
    	private void fireIfStatusChanged(IssueFormatStatus status, TaskListener listener) {
			if (status != currentStatus) {
				currentStatus = status;
				im.notifyStatusChanged();
			}
			if (listener != null) {
				listener.onFinished();
			}
		}
    	
    	/**
    	 * ready takes precedence over downloaded; neither flag gives fstNoData.
    	 */
    	private IssueFormatStatus computeDefaultStatus() {
			return ready 
					? IssueFormatStatus.fstReady 
					: downloaded ? IssueFormatStatus.fstDownloaded : IssueFormatStatus.fstNoData;
		}
    	
    	private void computeDefaultStatusAsync(final TypedTaskListener<IssueFormatStatus> listener) {
			loadAsync(new TaskListener() {
				
				@Override
				public void onFinished() {
					IssueFormatStatus result = computeDefaultStatus();
					if (listener != null) {
						listener.onFinished(result);
					}
				}
			});
		}

		/**
		 * Marks the file as downloaded and copies serverModDate into modDate, so hasUpdate stays
		 * false until the server reports a newer date. After the save completes, progress is set
		 * to 100 and then the caller is told.
		 */
		protected void endLoadingDataFile(final TaskListener listener) {
			dataFileLoadingTask = null;
			downloaded = true;
			modDate = serverModDate;
			saveAsync(new TaskListener() {
				
				@Override
				public void onFinished() {
					im.notifyProgress(100);
					if (listener != null) {
						listener.onFinished();
					}
				}
				
			});
		}
		
    	/**
    	 * size becomes the task's maximum progress, so the percentages below are measured against
    	 * the size announced in ic.xml.
    	 */
    	public void doLoadDataFileAsync(String url, String dest, int size, final TaskListener listener) {
			Log.d(TAG, String.format("doLoadDataFileAsync(%s, %s, %d)", url, dest, size));
			FileLoadTask loadDataFile = new FileLoadTask("GET", url, dest, null, true);
			loadDataFile.setMaxProgress(size);
			loadDataFile.setFileLoadTaskListener(new TaskListener(listener) {

				@Override
				public void onFinished() {
					endLoadingDataFile(listener);
				}

				@Override
				public void onError(int errorCode, String errorMessage) {
					// A failed download leaves the status alone; getIssueAsync's error handler
					// resets it.
					dataFileLoadingTask = null;
					im.notifyProgress(0);
					if (listener != null) {
						listener.onError(errorCode, errorMessage);
					}
				}
				
				@Override
				public void onProgress(int position, int maxProgres) {
					// The multiplication is done in long to avoid int overflow. Example: position
					// 30,000,000 of 60,000,000 gives 100 × 30,000,000 = 3,000,000,000, which is
					// above the int limit of 2,147,483,647. In long it is 3,000,000,000 /
					// 60,000,000 = 50.
					im.notifyProgress((int)(100L * (long)position / (long)maxProgres));
					if (listener != null) {
						listener.onProgress(position, maxProgres);
					}
				}
				
				@Override
				public void onCanceled() {
					dataFileLoadingTask = null;
					im.notifyProgress(0);
					// The status is re-derived from the stored flags before the cancel is passed
					// on, so a cancelled download falls back to downloaded or no data.
					changeStatusAsync(IssueFormatStatus.fstDefault, new TaskListener() {
						
						@Override
						public void onFinished() {
							if (listener != null) {
								listener.onCanceled();
							}
						}
					});
				}
			});
			AsyncTaskQueue.getLoadInstance().addTask(loadDataFile, false);
			dataFileLoadingTask = loadDataFile;
		}

    	public void cancelLoading() {
    		Log.d(TAG, "cancelLoading()");
    		if (dataFileLoadingTask != null) {
    			dataFileLoadingTask.cancel();
    		}
    	}
    	
    	public void cancelGenerating() {
    		Log.d(TAG, "cancelGenerating()");
    		thumbs.cancel();
    	}
    	
    	public void cancelAll() {
    		Log.d(TAG, "cancelAll()");
    		cancelLoading();
    		cancelGenerating();
    	}

		/**
		 * Drops only in-memory state; downloaded files and thumbnails stay on disk.
		 */
		public void clear() {
			Log.d(TAG, "clear()");
			indexList.clear();
			ready = false;
		}
		
    	public void clearAsync(final TaskListener listener) {
    		Log.d(TAG, "clearAsync()");
			clear();
			changeStatusAsync(IssueFormatStatus.fstDefault, listener);
		}
    	
    	/**
    	 * The dates are compared as strings, so this relies on both being in a form whose lexical
    	 * order follows time order. An update is reported only for a format that is downloaded or
    	 * ready.
    	 */
    	public boolean hasUpdate() {
    		return (currentStatus == IssueFormatStatus.fstDownloaded || currentStatus == IssueFormatStatus.fstReady) && modDate.compareTo(serverModDate) < 0;
    	}
		
    	public abstract void deleteAsync(TaskListener listener);
    	public abstract void deletePrev();
    	public abstract void deletePrevAsync(final TaskListener listener);
    	
		/**
		 * Sets the status to preparing first. If another generation is running anywhere, this
		 * request is queued and keeps the preparing status. Success and error both end the same
		 * way: thumbsRendered is set, so a failed render is not retried by getIssueAsync. State is
		 * saved, the status is reset, the static flag is released and the next waiting request is
		 * started, in that order, before the listener. A cancel also resets and cancels every
		 * waiting request.
		 */
		public void generateAsync(final WebView wvRender, final TaskListener listener) {
			changeStatusAsync(IssueFormatStatus.fstPreparing, new TaskListener() {
				
				@Override
				public void onFinished() {
					im.notifyProgress(0);
					if (!generatingThumbs) {
						generatingThumbs = true;
						thumbs.generateAsync(wvRender, new TaskListener() {
							
							@Override
							public void onFinished() {
								thumbsRendered = true;
								saveAsync(new TaskListener() {
									
									@Override
									public void onFinished() {
										im.notifyProgress(0);
										changeStatus(IssueFormatStatus.fstDefault);
										generatingThumbs = false;
										startNextWaitingGeneration();
										if (listener != null) {
											listener.onFinished();
										}
									}
								});
							}
							
							@Override
							public void onError(int errorCode, String errorMessage) {
								thumbsRendered = true;
								saveAsync(new TaskListener() {
									
									@Override
									public void onFinished() {
										im.notifyProgress(0);
										changeStatus(IssueFormatStatus.fstDefault);
										generatingThumbs = false;
										startNextWaitingGeneration();
										if (listener != null) {
											listener.onFinished();
										}
									}
								});
							}
							
							@Override
							public void onCanceled() {
								im.notifyProgress(0);
								changeStatus(IssueFormatStatus.fstDefault);
								generatingThumbs = false;
								// Waiting requests are cancelled together with the running one, so
								// nothing restarts after a user cancel.
								for (GeneratingQueueItem item : waitingForThumbGen) {
									item.issueFormat.changeStatus(IssueFormatStatus.fstDefault);
									if (item.listener != null) {
										item.listener.onCanceled();
									}
								}
								waitingForThumbGen.clear();
								if (listener != null) {
									listener.onCanceled();
								}
							}
						});
					} else {
						waitingForThumbGen.add(new GeneratingQueueItem(IssueFormat.this, wvRender, listener));
					}
				}
			});
		}
		
		/**
		 * Takes the oldest waiting request; its generateAsync checks the static flag again before
		 * starting.
		 */
		public void startNextWaitingGeneration() {
			if (waitingForThumbGen.size() > 0) {
				GeneratingQueueItem item = waitingForThumbGen.remove(0);
				item.issueFormat.generateAsync(item.renderView, item.listener);
			}
		}

		public ArrayList<Integer> getIndexList() {
			return indexList;
		}

		public abstract boolean thumbsGeneratingEnabled();
    	
		public ThumbSource getThumbs() {
			return thumbs;
		}

		/**
		 * Resets the persisted flags and saves them before the record is deleted from
		 * FilesDatabase. Subclasses remove their files and then call this.
		 */
		public void delete() {
			ready = false;
			downloaded = false;
			thumbsRendered = false;
			modDate = "";
			lastIndex = 0;
			save();
			FilesDatabase.getInstance().deleteIssueFormat(this);
		}

		public IssueFormatStatus getStatus() {
			return currentStatus;
		}
		
		/**
		 * Only serverModDate is compared, matching dbEquals below.
		 */
		public int getDbHash() {
			return serverModDate.hashCode();
		}

		public boolean dbEquals(IssueFormat issueFormat) {
			return serverModDate.equals(issueFormat.serverModDate);
		}
		
	}

	/**
	 * EPUB format: the downloaded archive is unzipped into the epub folder, container.xml leads to
	 * the OPF file, and the OPF spine gives the ordered article list.
	 */
	public static class EPubFormat extends IssueFormat {
		private static final String TAG = "EPubFormat";
		
		private volatile File artPrevDir;
		private volatile File epubDir;
		private ContainerParser containerParser;
		private OpfParser opfParser;
		
		private ArrayList<ArtData> artList = new ArrayList<>();

		public EPubFormat() {
		}
		
		public EPubFormat(IssueManager im) {
			super(im, Format.fmtEPub);
		}
		
		/**
		 * Relies on im.init having set issueDir; creates the article-preview and extraction
		 * folders inside it.
		 */
		@Override
		public void init() {
			super.init();
			artPrevDir = new File(im.issueDir.getPath() + "/artprev");
	    	artPrevDir.mkdir();
	    	epubDir = new File(im.issueDir.getPath() + "/epub");
	    	epubDir.mkdir();
		}
		
		private String getEPubPath() {
			return im.issueDir.getPath() + "/" + epubName;
		}
		
		@Override
		public void deletePrev() {
			Log.d(TAG, "deleteThumbs()");
			Utils.deleteDir(artPrevDir, true);
			thumbsRendered = false;
			save();
		}
		
		@Override
		public void deletePrevAsync(final TaskListener listener) {
			Log.d(TAG, "deletePrevAsync()");
			QueueAsyncTask deletePrev = new QueueAsyncTask() {

				@Override
				protected Void doInBackground(Void... args) {
					deletePrev();
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					if (listener != null) {
						listener.onFinished();
					}
					super.onPostExecute(result);
				}
			};
			AsyncTaskQueue.getHelperInstance().addTask(deletePrev, false);
		}

		/**
		 * Thumbnail size comes from the render view's current width and height. On the background
		 * thread, if FilesDatabase has no articles for this issue, old previews are deleted, the
		 * archive is unzipped, and container.xml and then the OPF are parsed. The resulting
		 * articles and cover flag are then stored. Otherwise the stored articles are read through
		 * FilesDatabase.getArts. A failed unzip or parse gives error 9.
		 */
		@Override
		public void processDataFileAsync(WebView wvRender, final TaskListener listener) {
			Log.d(TAG, "processDataFileAsync()");
			thumbs.setSize(new PointF(wvRender.getWidth(), wvRender.getHeight()));
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... args) {
					if (!FilesDatabase.getInstance().hasArts(im)) {
						deletePrev();
						if (Utils.extractZip(getEPubPath(), epubDir.getPath())) {
							try {
							    parseContainer();
							    parseOpf();
							    artList = opfParser.getArtList();
							    im.hasCover = opfParser.hasCover();
								FilesDatabase.getInstance().setArts(im);
							} catch (ParserConfigurationException | SAXException | IOException e) {
								Log.d(TAG, String.format("processEPubAsync() /Exception: %s", e.toString()));
								return false;
							}
						} else {
							return false;
						}
					} else {
						FilesDatabase.getInstance().getArts(im);
					}
				    // One index per article, 0 to n-1, in spine order.
				    indexList.clear();
				    for (int i = 0; i < artList.size(); i++) {
				    	indexList.add(i);
				    }
					return true;
				}
				
				@Override
				protected void onPostExecute(Boolean success) {
					if (listener != null) {
						if (success) {
							listener.onFinished();
						} else {
							listener.onError(9, im.getResources().getString(R.string.error_data_file));
						}
					}
				}
				
			}.execute();
		}
		
	    /**
	     * Must run before parseOpf, which reads the OPF location from the containerParser set
	     * here.
	     */
	    private void parseContainer() throws ParserConfigurationException, SAXException, IOException {
	    	Log.d(TAG, "parseContainer()");
	    	String containerPath = epubDir.getPath() + "/META-INF/container.xml";
		    
	        SAXParserFactory factory = SAXParserFactory.newInstance();
		    SAXParser parser = factory.newSAXParser();
		    containerParser = new ContainerParser();
		    parser.parse(new File(containerPath), containerParser);
		}
		
		private void parseOpf() throws ParserConfigurationException, SAXException, IOException {
			Log.d(TAG, "parseOpf()");
	        SAXParserFactory factory = SAXParserFactory.newInstance();
		    SAXParser parser = factory.newSAXParser();
		    opfParser = new OpfParser();
		    String opfPath = containerParser.getOpfPath();
		    // Rejects an OPF whose resolved path leaves the extraction folder, such as a full-path
		    // of "../x.opf"; the IOException ends processing as a failure.
		    if (!isInsideEpubDir(opfPath)) {
		    	throw new IOException("OPF path outside epub folder: " + opfPath);
		    }
		    parser.parse(new File(opfPath), opfParser);
		}
		
		/**
		 * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
		 * separator stops a sibling folder from matching: with base /d/epub, the target /d/epubX/a
		 * does not start with "/d/epub/". The folder itself is not counted as inside it. Any
		 * IOException counts as outside.
		 */
		private boolean isInsideEpubDir(String path) {
			try {
				String base = epubDir.getCanonicalPath();
				String target = new File(path).getCanonicalPath();
				return target.startsWith(base + File.separator);
			} catch (IOException e) {
				return false;
			}
		}
		
		@Override
		public void loadDataFileAsync(IcParser icParser, TaskListener listener) {
			Log.d(TAG, "loadDataFileAsync()");
			doLoadDataFileAsync(icParser.getEpubUrl(), getEPubPath(), icParser.getEpubSize(), listener);
		}
		
		@Override
		public void clear() {
			Log.d(TAG, "clear()");
			artList.clear();
			super.clear();
		}
		
		/**
		 * Files are removed before super.delete resets the flags and deletes the database record.
		 */
		@Override
		public void delete() {
			Log.d(TAG, "deleteAsync()");
			Utils.deleteDir(artPrevDir, true);
			Utils.deleteDir(epubDir, true);
			new File(getEPubPath()).delete();
			super.delete();
		}
		
		/**
		 * After deleting on the helper queue, the status is set to fstNoData on the UI thread and
		 * then the listener is called.
		 */
		@Override
		public void deleteAsync(final TaskListener listener) {
			Log.d(TAG, "deleteAsync()");
			QueueAsyncTask deleteEpubFormat = new QueueAsyncTask() {

				@Override
				protected Void doInBackground(Void... args) {
					delete();
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					changeStatus(IssueFormatStatus.fstNoData);
					if (listener != null) {
						listener.onFinished();
					}
					super.onPostExecute(result);
				}
			};
			AsyncTaskQueue.getHelperInstance().addTask(deleteEpubFormat, false);
		}
		
		@Override
		public boolean thumbsGeneratingEnabled() {
			return true;
		}

		public ArrayList<ArtData> getArtList() {
			return artList;
		}

		public int getArtCount() {
			return artList.size();
		}
		
		public File getArtPrevDir() {
			return artPrevDir;
		}

	    /**
	     * Records the full-path of the rootfile entry whose media-type is the OPF package type; if
	     * there are several, the last one wins.
	     */
	    private class ContainerParser extends DefaultHandler {
	        private String opfPath;

	        @Override
	        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
	            if (qName.equals("rootfile")) {
	                if (attributes != null) {
	                    if (attributes.getValue("media-type").equals("application/oebps-package+xml")) {
	                        opfPath = attributes.getValue("full-path");
	                    }
	                }
	            }
	        }
	        
	        public String getOpfPath() {
	        	return epubDir.getPath() + "/" + opfPath;
	        }
	        
	        /**
	         * Everything before the last slash of the OPF path. Example: full-path
	         * "OEBPS/content.opf" gives epubDir + "/OEBPS", the base for article hrefs.
	         */
	        public String getOpfDir() {
	        	return getOpfPath().substring(0, getOpfPath().lastIndexOf("/"));
	        }
	    }
	    
	    /**
	     * Manifest items map each id to an href. Each spine itemref then resolves its idref
	     * through that map into an article with the next index. This means an item must appear
	     * before any itemref that names it.
	     */
	    private class OpfParser extends DefaultHandler {
	    	private HashMap<String, String> manifest = new HashMap<>();
	    	private ArrayList<ArtData> artList = new ArrayList<>();
	    	private int index;
	    	private boolean hasCover;
	    	
	        @Override
	        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
	        	
	        	switch (qName) {
				case "item":
					String id = attributes.getValue("id");
					String href = attributes.getValue("href");
					manifest.put(id, href);
					break;
	        	case "itemref":
					String idref = attributes.getValue("idref");
					String link = manifest.get(idref);
					String title = attributes.getValue("title");
					String section = attributes.getValue("section");
					String url = attributes.getValue("url");
					String artPath = containerParser.getOpfDir() + "/" + link;
					// Throwing SAXException stops the parse, and processDataFileAsync reports it
					// as a failure; an href like "../../x" is caught here.
					if (!isInsideEpubDir(artPath)) {
						throw new SAXException("Article path outside epub folder: " + artPath);
					}
					ArtData artData = new ArtData(im, idref, link, artPath, title, section, url, index);
					artList.add(artData);
	        		index++;
					break;
	        	// A meta element named cover marks the issue as having a cover; its content
	        	// attribute is not read.
	        	case "meta":
	        		String metaName = attributes.getValue("name");
	        		if (metaName != null && metaName.equals("cover")) {
	        			hasCover = true;
	        		}
	        		break;
				}
	        }
	        
			public ArrayList<ArtData> getArtList() {
				return artList;
			}

			public boolean hasCover() {
				return hasCover;
			}
	    }

	}

    /**
     * PDF format: the downloaded file is opened as a PdfDocument, and each page becomes one entry
     * in indexList.
     */
    public static class PdfFormat extends IssueFormat {
    	private static final String TAG = "PdfFormat";
    	
    	public volatile File pagePrevDir;
    	private PdfDocument pdfDoc;

		public PdfFormat() {
		}

		public PdfFormat(IssueManager im) {
			super(im, Format.fmtPdf);
		}

		@Override
		public void init() {
			super.init();
			pagePrevDir = new File(im.issueDir.getPath() + "/pageprev");
    		pagePrevDir.mkdir();
    	}
		
		/**
		 * Runs on the PDF render queue after renew() is called on that queue. The first page's
		 * size becomes the thumbnail size, and one index is added per page. The listener's
		 * onFinished is called from onPostExecute on the UI thread.
		 */
		@Override
		public void processDataFileAsync(WebView wvRender, final TaskListener listener) {
			Log.d(TAG, "processDataFileAsync()");
			QueueAsyncTask processPdf = new QueueAsyncTask() {

				@Override
				protected Void doInBackground(Void... args) {
					pdfDoc = new PdfDocument(getPdfPath(), null);
					thumbs.setSize(pdfDoc.getPageSize(0));
					int pageCount = pdfDoc.getPageCount();
					indexList.clear();
					for (int i = 0; i < pageCount; i++) {
				    	indexList.add(i);
				    }
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					if (listener != null) {
						listener.onFinished();
					}
					super.onPostExecute(result);
				}
				
			};
			AsyncTaskQueue.getPdfRenderInstance().renew();
			AsyncTaskQueue.getPdfRenderInstance().addTask(processPdf, false);
		}

		@Override
		public void loadDataFileAsync(IcParser icParser, TaskListener listener) {
			Log.d(TAG, "loadDataFileAsync()");
			doLoadDataFileAsync(icParser.getPdfUrl(), getPdfPath(), icParser.getPdfSize(), listener);
		}

		private String getPdfPath() {
			return im.issueDir.getPath() + "/" + pdfName;
		}

		/**
		 * Closes and drops the open document so a later processDataFileAsync opens it again.
		 */
		@Override
		public void clear() {
			Log.d(TAG, "clear()");
			if (pdfDoc != null) {
				pdfDoc.close();
				pdfDoc = null;
			}
			super.clear();
		}
		
		@Override
		public void clearAsync(final TaskListener listener) {
			Log.d(TAG, "clearAsync()");
			super.clearAsync(listener);
		}

		@Override
		public void deletePrev() {
			Log.d(TAG, "deleteThumbs()");
			Utils.deleteDir(pagePrevDir, true);
			thumbsRendered = false;
			save();
		}
		
		@Override
		public void deletePrevAsync(final TaskListener listener) {
			Log.d(TAG, "deletePrevAsync()");
			QueueAsyncTask deletePrev = new QueueAsyncTask() {

				@Override
				protected Void doInBackground(Void... args) {
					deletePrev();
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					if (listener != null) {
						listener.onFinished();
					}
					super.onPostExecute(result);
				}
			};
			AsyncTaskQueue.getHelperInstance().addTask(deletePrev, false);
		}

		@Override
		public void delete() {
			Log.d(TAG, "delete()");
			Utils.deleteDir(pagePrevDir, true);
			new File(getPdfPath()).delete();
			super.delete();
		}

		/**
		 * After deleting on the helper queue, the status is set to fstNoData on the UI thread and
		 * then the listener is called.
		 */
		@Override
		public void deleteAsync(final TaskListener listener) {
			Log.d(TAG, "deleteAsync()");
			QueueAsyncTask deletePdf = new QueueAsyncTask() {

				@Override
				protected Void doInBackground(Void... args) {
					delete();
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					changeStatus(IssueFormatStatus.fstNoData);
					if (listener != null) {
						listener.onFinished();
					}
					super.onPostExecute(result);
				}
			};
			AsyncTaskQueue.getHelperInstance().addTask(deletePdf, false);
		}
		
		public PdfDocument getDocument() {
			return pdfDoc;
		}

		public File getPagePrevDir() {
			return pagePrevDir;
		}

		@Override
		public boolean thumbsGeneratingEnabled() {
			return true;
		}
		
    }

	/**
	 * SAX handler for ic.xml. Text is collected per element and stored when the element closes;
	 * unknown elements are ignored. The start of any element clears the buffer, so only leaf text
	 * is kept. Sizes are parsed as int and dates pass through Utils.dateToUTC. A field whose
	 * element is absent stays null or 0, and getDataFileAsync treats a null URL as no content.
	 */
	public class IcParser extends DefaultHandler {
        private StringBuilder valBuild = new StringBuilder(300);
        private String epubUrl;
        private int epubSize;
        private String epubModDate;
        private String pdfUrl;
        private int pdfSize;
        private String pdfModDate;
		
		@Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            valBuild.setLength(0);
        }
		
		@Override
        public void characters(char[] ch, int start, int length) throws SAXException {
			valBuild.append(ch, start, length);
        }
        
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
        	String value = valBuild.toString().trim();
        	switch (qName) {
			case "eu":
				epubUrl = value;
				break;
			case "es":
				epubSize = Integer.valueOf(value);
				break;
			case "emd":
				epubModDate = Utils.dateToUTC(value);
				break;
			case "pdu":
				pdfUrl = value;
				break;
			case "pds":
				pdfSize = Integer.valueOf(value);
				break;
			case "pdmd":
				pdfModDate = Utils.dateToUTC(value);
				break;
			}
        }

		public String getEpubUrl() {
			return epubUrl;
		}

		public int getEpubSize() {
			return epubSize;
		}

		public String getEpubModDate() {
			return epubModDate;
		}

		public String getPdfUrl() {
			return pdfUrl;
		}

		public int getPdfSize() {
			return pdfSize;
		}

		public String getPdfModDate() {
			return pdfModDate;
		}
	}


	/**
	 * Holds the arguments of a deferred generateAsync call so startNextWaitingGeneration can
	 * replay it later.
	 */
	private static class GeneratingQueueItem {

		public IssueFormat issueFormat;
		public WebView renderView;
		public TaskListener listener;
	
		public GeneratingQueueItem(IssueFormat issueFormat, WebView renderView, TaskListener listener) {
			this.issueFormat = issueFormat;
			this.renderView = renderView;
			this.listener = listener;
		}
	}
	
}
