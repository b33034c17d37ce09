/*
 * Coordinates the app's traffic with a magazine server through one shared manager. The manager
 * holds the device id, storage folders, the parsed connect answer and the issue list, and hands
 * out URLs and data read from them. Public entry points build arrays of LoadStep values and pass
 * them to a SequenceLoader, which runs one step at a time through the Handler created in init().
 * Most steps download an XML file through an AsyncTaskQueue and then parse it with a SAX handler
 * inside an AsyncTask. The connect step must come first, because later steps read their URLs from
 * connectParser and branch on the connected flag.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProdManager {

	private static final String TAG = "ProdManager";
	
	private static final String serverRoot = "http://app.publisher.example/magazineServer";
	private static final String connectUrl = "http://app.publisher.example/magazineServer/Android/User/Connect?application=[app]&version=[ver]&udid=[udid]&content=1";
	/**
	 * Endpoint that loadConnectAsync posts the application, udid and version form fields to; the
	 * answer is saved as connect.xml.
	 */
	private static final String postConnectUrl = "http://app.publisher.example/magazineServer/Android/User/Connect"; 
	
	/**
	 * File names for the saved server answers; the path getters below put all of them in issuesDir
	 * except notify.xml, which goes in filesDir.
	 */
	private static final String connectName = "connect.xml";
	private static final String backupConnectName = "backupConnect.xml";
	private static final String issueListName = "issueList.xml";
	private static final String refreshIssueListName = "refIssueList.xml";
	private static final String purchaseListName = "purchaseList.xml";
	
	private static final String notifyName = "notify.xml";
	
	private static ProdManager manager;
	/**
	 * Creates the instance lazily on the first call and returns the same object until clear() is
	 * called.
	 */
	public static ProdManager getInstance() {
		if (manager == null)
			manager = new ProdManager();
		return manager;
	}
	/**
	 * Drops the shared instance, so the next getInstance() builds a fresh manager whose context is
	 * null until init() runs again.
	 */
	public static void clear()
	{
		manager = null;
	}
	public static boolean isInitialized() {
		// True only after init() has stored a context, not merely after getInstance() has created
		// the object.
		return (manager != null) && (manager.context != null);
	}
	
	private BannerData bannerData;
	private Context context;	
	private File filesDir;
	private File issuesDir;
	private Handler handler;
	private Resources resources;			

	private String appVersion = "1.0";
	
	/**
	 * Set true when the connect POST downloads, and set false when that download fails or
	 * processConnectAsync rejects the answer; the issue-list steps use it to choose between
	 * downloading and reusing the saved file.
	 */
	private boolean connected;
	/**
	 * Holds the last parsed connect answer; it stays null until the first processConnectAsync run
	 * and is replaced, not merged, on each later run.
	 */
	private ConnectParser connectParser;
	/**
	 * Holds a push registration that arrived before any connect answer existed; the
	 * lsSendRegistration step sends it once a notify URL is known.
	 */
	private RegistrationRequest waitingRegistrationRequest;	
	/**
	 * Set to null when the subscription list fails to parse, which makes getPurchaseList() return
	 * null.
	 */
	private PurchaseListParser purchaseListParser;
	
	/**
	 * Replaced wholesale by processIssueListAsync on a background thread; volatile so other
	 * threads read the newest list reference.
	 */
	private volatile ArrayList<IssueManager> issueList;	
	/**
	 * Held weakly, so the manager does not keep the listener reachable; once it has been
	 * collected, status notifications are silently dropped.
	 */
	private WeakReference<IssueStatusChangedListener> issueStatusListener;

	/**
	 * Non-null only while a full load runs; isFullLoading() reads it, and every end callback in
	 * loadFullAsync clears it.
	 */
	private SequenceLoader fullLoader;
	/**
	 * Extra observers of the full load; each is told about the outcome before the caller's own
	 * listener.
	 */
	private ArrayList<ServerTaskListener> fullLoadListeners;	

	/**
	 * Rebuilt from the issue list in the same order on every processIssueListAsync run.
	 */
	private ArrayList<IssueListProvider> issueListProviders;
	
	/**
	 * Creates only the listener lists; the context, handler, folders and resources stay null until
	 * init() runs.
	 */
	private ProdManager() 
	{
		fullLoadListeners = new ArrayList<ServerTaskListener>();
		issueListProviders = new ArrayList<IssueListProvider>();
	}
	
	public void init()
	{		
		// Calls after the first one do nothing, because isInitialized() then sees a stored
		// context.
		Log.d(TAG, "init()");
		
		if (!isInitialized())
		{
			context = CustomApplication.getContext();		
			// The handler is bound to the thread that calls init(); SequenceLoader posts every
			// step and every preview to it.
			handler = new Handler();				
					
			filesDir = context.getApplicationContext().getFilesDir();
			issuesDir = new File(filesDir.getPath() + "/issues");
			// mkdir creates only the final "issues" folder under filesDir, which the platform has
			// already created; an existing folder leaves the result false, and that result is not
			// checked.
			issuesDir.mkdir();
	
			appVersion = Utils.getVersionName(context);
			bannerData = new BannerData(this);
			
			resources = context.getResources();
			
			// Picks the udid from three sources in order: the stored preference, then
			// Utils.getDeviceId(), then ANDROID_ID. The chosen value is stored, so later runs
			// reuse it.
			String udid = AppPref.getInstance().getUdid();
			if (udid.equals(""))
			{
				udid = Utils.getDeviceId();
				if (udid.equals(""))
					udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			
				AppPref.getInstance().setUdid(udid);  
			}
			
			Log.d(TAG, String.format("init() /udid: %s", udid));
	    }			
	}
 	
	private String getConnectPath() {
		// The path getters only join a folder with a fixed name; they require init() to have set
		// issuesDir and filesDir.
		return issuesDir.getPath() + "/" + connectName;
	}
	private String getBackupConnectPath() {
		return issuesDir.getPath() + "/" + backupConnectName;
	}
	private String getIssueListPath() {
		return issuesDir.getPath() + "/" + issueListName;
	}
	private String getRefreshIssueListPath() {
		return issuesDir.getPath() + "/" + refreshIssueListName;
	}
	private String getPurchasePath() {
		return issuesDir.getPath() + "/" + purchaseListName;
	}
	private String getNotifyPath() {
		return filesDir.getPath() + "/" + notifyName;
	}
		
	/**
	 * Starts the loader at once and returns it, so the caller can keep it for cancel().
	 */
	private SequenceLoader loadSequenceAsync(LoadStep steps[], Activity activity, ServerTaskListener listener) {
		
		Log.d(TAG, "loadSequenceAsync()");
		
		SequenceLoader loader = new SequenceLoader(steps);
		loader.load(activity, listener);
		return loader;
	}

	// full load sequence; the activity is passed on to the restore purchases step
	public void loadFullAsync(Activity activity, final ServerTaskListener listener) {
		
		// Step order matters here. Connect fills connectParser, which registration, the issue list
		// and the subscription steps read. The issue list must be loaded before prices and
		// previews, which iterate issueList.
		Log.d(TAG, "loadFullAsync()");
		
		fullLoader = loadSequenceAsync(
				new LoadStep[] { LoadStep.lsConnect, LoadStep.lsSendRegistration, LoadStep.lsHorBanner, LoadStep.lsVertBanner,
						LoadStep.lsRestorePurchases, LoadStep.lsIssueList, LoadStep.lsPrices, LoadStep.lsPreview }, 
				activity, new ServerTaskListener(listener) {

			@Override
			public void onFinished() {
				// Cleared before any listener runs, so a listener that checks isFullLoading() or
				// starts a new full load sees no loader in progress.
				fullLoader = null;
				// Only a completed sequence marks the data as loaded; errors and cancels leave
				// that flag unchanged.
				CustomApplication.setDataLoaded(true);

				for (ServerTaskListener l : fullLoadListeners)
					 l.onFinished();
				
				if (listener != null)
					listener.onFinished();
			}

			@Override
			public void onError(int errorCode, String info) {
				// Errors reach the registered observers first and then the caller, the same order
				// used for success and cancel.
				fullLoader = null;
				
				for (ServerTaskListener l : fullLoadListeners)
					 l.onError(errorCode, info);
				
				if (listener != null)
					listener.onError(errorCode, info);
			}			
			
			@Override
			public void onCanceled() {
				fullLoader = null;

				for (ServerTaskListener l : fullLoadListeners)
					 l.onCanceled();
				
				if (listener != null)
					 listener.onCanceled();
			}
		});
	}
	/**
	 * Only raises the loader's cancel flag; a step already running still completes, and the
	 * sequence stops at the next step boundary.
	 */
	public void cancelFullLoading()
	{
		Log.d(TAG, "cancelFullLoading()");
		
		if (fullLoader != null)
			fullLoader.cancel();
	}
	public void cancelAll()
	{
		Log.d(TAG, "cancelAll()");
		
		cancelFullLoading();
		// issueList is null until the first issue list has been parsed, so the check avoids
		// iterating before then.
		if (issueList != null) {
			for (IssueManager issue : issueList)
				issue.cancelAll();
		}
	}
	
	// connects, then refreshes the subscription state of the issues
	public void refreshSubscriptionsAsync(ServerTaskListener listener) {

		Log.d(TAG, "refreshSubscriptionsAsync()");
		
		// A null activity is passed because neither of these steps restores purchases, which is
		// the only step that uses it.
		loadSequenceAsync(new LoadStep[] { LoadStep.lsConnect, LoadStep.lsRefreshSubscriptions }, null, listener);
	}

	// loads the subscription list and its store prices
	public void loadAvailableSubscriptionsAsync(final ServerTaskListener listener) {
		Log.d(TAG, "loadAvailableSubscriptionsAsync()");
		
		loadSequenceAsync(new LoadStep[] { LoadStep.lsSubscriptions }, null, new ServerTaskListener(listener) {

			@Override
			public void onFinished() {

				// The list is null when the subscription file failed to parse or has never been
				// parsed; in that case the caller is told the work finished and no prices are
				// requested.
				final ArrayList<SubsData> subsList = getPurchaseList();
				
				if (subsList != null) {
					
					ArrayList<String> skus = new ArrayList<String>();				
					for (SubsData sub : subsList)
						skus.add(sub.id);
					
					// The "subs" type asks the purchase layer for subscription products, unlike
					// the "inapp" query used for single issues.
					PurchaseManager.getInstance().getPricesAsync(skus, "subs", new GetPricesListener() {

						@Override
						public void onFinished(List<SkuDetails> skuList) {

							// Matches each subscription to the store details that have the same
							// SKU. For example, with 3 subscriptions and 5 details it makes 15
							// comparisons. A subscription with no match keeps the price it had
							// from the list.
							for (SubsData sub : subsList) {
								for (SkuDetails skuDetails : skuList) {
									if (skuDetails.getSku().equals(sub.id)) {

										sub.price = skuDetails.getPrice();
										sub.skuDetails = skuDetails;
									}
								}	
							}

							if (listener != null)
								listener.onFinished();
						}

						@Override
						public void onError(int errorCode, String errorInfo) {
							
							if (listener != null)
								listener.onError(errorCode, errorInfo);
						}					
					});
				} else if (listener != null)
							listener.onFinished();
			}

			@Override
			public void onError(int errorCode, String info) {
				
				// A failed list load is reported to the caller as onFinished, not onError, so
				// callers must check getPurchaseList() for null themselves.
				if (listener != null)
					listener.onFinished();
			}			
		});
	}	

	/**
	 * Lets a caller block on lock. Each of the three outcomes calls lock.notify() inside a
	 * synchronized block, which wakes one thread waiting in lock.wait().
	 */
	public void connect(final Object lock) {
		
		Log.d(TAG, "connect()");
		
		loadSequenceAsync(new LoadStep[] { LoadStep.lsConnect }, null, new ServerTaskListener() {

			@Override
			public void onFinished() {
				synchronized(lock) {
					lock.notify();
		        }
			}

			@Override
			public void onError(int errorCode, String info) {
				synchronized(lock) {
					lock.notify();
		        }
			}
			
			@Override
			public void onCanceled() {
				synchronized(lock) {
					lock.notify();
		        }				
			}
		});
	}
	
	public void loadConnectAsync(final TaskListener listener) {
		
		Log.d(TAG, "loadConnectAsync()");
		
		// While the application is terminating, the method returns without calling the listener at
		// all.
		if (CustomApplication.isTerminating())
			return;
		
		try
		{
			// The previous answer is copied aside before the download overwrites connect.xml, so a
			// failed request can put the last good answer back.
			if (new File(getConnectPath()).exists())
				Utils.CopyFile(getConnectPath(), getBackupConnectPath());		
					
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("application", AppConfig.getServerApp()));
	        nameValuePairs.add(new BasicNameValuePair("udid", AppPref.getInstance().getUdid()));
	        nameValuePairs.add(new BasicNameValuePair("version", appVersion));
	 		       		
	 		// UrlEncodedFormEntity can throw UnsupportedEncodingException, an IOException, which
	 		// the catch below turns into error code 1.
	 		FileLoadTask waitTask = new FileLoadTask("POST", postConnectUrl, getConnectPath(), new UrlEncodedFormEntity(nameValuePairs, "UTF-8"), true);
	 		waitTask.setFileLoadTaskListener(new TaskListener(listener) {
	
	 			@Override
				public void onFinished() {
					
					connected = true;
					
					if (listener != null)
						listener.onFinished();
				}
	
				@Override
				public void onError(int errorCode, String errorInfo) {
					connected = false;
					// With a saved backup the old answer is restored and the listener gets
					// onFinished. The sequence then goes on with the previous server data while
					// connected stays false.
					if ((new File(getBackupConnectPath())).exists()) {
						
						try {
							Utils.CopyFile(getBackupConnectPath(), getConnectPath());
						}
						catch (IOException ex) {
							Log.d(TAG, String.format("loadConnectAsync() /Exception: %s", ex.getMessage()));
						}

						if (listener != null)
							 listener.onFinished();							
		        	}
					else {
						// Without a backup there is nothing to fall back on, so the failure is
						// reported as error 1.
						String msg = resources.getString(R.string.error_connect);
						
						if (listener != null)
							listener.onError(1, msg);						
					}
				}		
	 		});
	 		// Connect requests use their own queue instance, while issue lists, subscriptions and
	 		// registrations use the load queue.
	 		AsyncTaskQueue.getConnectInstance().addTask(waitTask, false);
		}
		catch (IOException e) {			
			if (listener != null)
				listener.onError(1, resources.getString(R.string.error_server_connect));
		}
	}
	/**
	 * Parses connect.xml off the main thread, then checks the result in onPostExecute, where the
	 * listener is called.
	 */
	private void processConnectAsync(final TaskListener listener ) {
		
		Log.d(TAG, "processConnectAsync()");
		
		new AsyncTask<Void, Void, Boolean>() {
		    @Override
			protected Boolean doInBackground(Void... params) {
		    	try
	    		{
		    		SAXParserFactory factory = SAXParserFactory.newInstance();
	            	SAXParser saxParser = factory.newSAXParser();	  
	            	// The field is assigned before parsing, so if a parse fails part-way,
	            	// connectParser keeps the values read up to that point.
	            	connectParser = new ConnectParser();
	            	    	
	            	saxParser.parse(new File(getConnectPath()), connectParser);		         

	    			return true;
	    		}
		    	catch (ParserConfigurationException | SAXException | IOException e) {
		    		Log.d(TAG, "processConnectAsync() /Exception: " + e.toString());
		    		return false;
				} 
		    }

		    @Override
			protected void onPostExecute(Boolean success) {
				
				if (listener != null)
					if (success) {						
						// The server accepted the connection only when its lg element was 1; any
						// other value becomes error 1, with the server's info text appended.
						if (connectParser.getConnected() == 1)
							 listener.onFinished();
						else {							
							connected = false;  // server answered with an error info												
		                	String msg = resources.getString(R.string.error_server_connect) + "\n" + connectParser.getInfo();
		                	listener.onError(1, msg);
						}
					}
					else {						
						connected = false; // server answer could not be parsed
						
	                	String msg = resources.getString(R.string.error_server_connect)+ "\n" + resources.getString(R.string.server_bad_answer);
	                	// Code 3 marks an answer that could not be parsed at all, as opposed to
	                	// code 1 for an answer that refused the connection.
	                	listener.onError(3, msg);
					}
		    }
		}.execute();	
	}

	private void loadBannerAsync(boolean hor, final TaskListener listener) {

		Log.d(TAG, "loadBannerAsync()");
		
		if (CustomApplication.isTerminating())
			return;	
		
		// Like the other loaders, it returns without calling the listener while the app is
		// terminating.
		bannerData.getBannerAsync(hor, listener);
	}

	/**
	 * Serves both the full issue list and the subscription refresh; only the target file differs,
	 * and both download from the issue list URL in the connect answer.
	 */
	private void loadIssueListAsync(final TaskListener listener, String filePath) {
		
		Log.d(TAG, "loadIssueListAsync()");

		if (CustomApplication.isTerminating())
			return;	

		if (connected) {
			
			// Requires connectParser to be set; connected is only true after a connect step has
			// run.
			FileLoadTask waitTask = new FileLoadTask("GET", connectParser.getIssueListUrl(), filePath, null, true);
			waitTask.setFileLoadTaskListener(new TaskListener(listener) {
	
				@Override
				public void onFinished() {					
					if (listener != null)
						listener.onFinished();
				}
	
				@Override
				public void onError(int errorCode, String errorInfo) {
					String msg = resources.getString(R.string.error_connect);
					
					if (listener != null)
						listener.onError(4, msg);
				}		
			});
			AsyncTaskQueue.getLoadInstance().addTask(waitTask, false);		
		}
		else {
			if (listener != null) {
				// Offline, the step succeeds if an earlier run left the file at filePath;
				// otherwise it fails with code 4.
				if (new File(filePath).exists())
						listener.onFinished();
				else
					listener.onError(4,  resources.getString(R.string.error_issue_list));
			}
			
		}
	}
	/**
	 * Builds a new issue list from issueList.xml, then syncs it with FilesDatabase and rebuilds
	 * the list providers and issue statuses, all on the background thread.
	 */
	private void processIssueListAsync(final TaskListener listener) {
		
		Log.d(TAG, "processIssueListAsync()");
		
		new AsyncTask<Void, Void, Boolean>() {
		    @Override
			protected Boolean doInBackground(Void... params) {
		    	try
	    		{
        	    	SAXParserFactory factory = SAXParserFactory.newInstance();
        	    	SAXParser saxParser = factory.newSAXParser();        	    	
        	    	IssueListParser issueListParser = new IssueListParser(); 
        	    	
        	    	saxParser.parse(new File(getIssueListPath()), issueListParser);
        	    	
	    			Log.d(TAG, "processIssueListAsync() /end parsing");
	    			
	    			issueList = issueListParser.getIssueList();
        	    	
	    			// Walks backwards so that removing an entry does not shift the entries still
	    			// to be checked. For example, [A without formats, B with pdf] checks B at
	    			// index 1, then removes A at index 0, leaving [B].
	    			for (int i = issueList.size() - 1; i >= 0; i--)
	            	{
	            		if ((issueList.get(i).ePubFormat == null) && (issueList.get(i).pdfFormat == null))
	            				issueList.remove(i);
	            	}
	    			
	    			Log.d(TAG, "processIssueListAsync() /end removing empty issues");

	            	// Issues are first added to the database, then filled from it with their
	            	// download state, so the statuses computed below reflect local files.
	            	FilesDatabase.getInstance().addIssues(issueList);	        	
	        		FilesDatabase.getInstance().getDownloadedIssues(context, issueList);	        		
	        		
	    			Log.d(TAG, "processIssueListAsync() /end database operations");
	        		
	        		// The provider list is cleared and refilled in the same order as issueList, so
	        		// index i in both lists refers to the same issue.
	        		issueListProviders.clear();
        	    	for (IssueManager issue : issueList)
            		{
            			issueListProviders.add( issue.getListProvider());
            			issue.computeCurrentStatus();
            		}
        	    	
	    			Log.d(TAG, "processIssueListAsync() /end inner processing");
	            	
	    			return true;
	    		}
		    	catch (ParserConfigurationException | SAXException | IOException e) {
		    		Log.d(TAG, "processIssueListAsync() /Exception: " + e.toString());
		    		return false;
				} 
		    }

		    @Override
			protected void onPostExecute(Boolean success) {
				
				if (listener != null)
					if (success) {						
						 listener.onFinished();
					}
					else {						
						String msg = resources.getString(R.string.error_issue_list) + "\n" + resources.getString(R.string.server_bad_answer);
						// Code 5 covers a missing or unreadable issue list file and any parse
						// failure.
						listener.onError(5, msg);
					}
		    }
		}.execute();			
	}
	
	/**
	 * Parses the saved refresh list only to update the subscription flags of issues already in
	 * issueList; it adds and removes nothing.
	 */
	private void processRefreshIssueListAsync(final TaskListener listener) {
		
		Log.d(TAG, "processRefreshIssueListAsync()");
		
		new AsyncTask<Void, Void, Boolean>() {
		    @Override
			protected Boolean doInBackground(Void... params) {
		    	try
	    		{
        	    	SAXParserFactory factory = SAXParserFactory.newInstance();
        	    	SAXParser saxParser = factory.newSAXParser();
        	    	    	
        	    	saxParser.parse(new File(getRefreshIssueListPath()), new RefreshIssueListParser());

    				return true;
	    		}
		    	catch (ParserConfigurationException | SAXException | IOException e) {
		    		Log.d(TAG, "refIssueListLoaded() /Exception: " + e.toString());
		    		return false;
				} 
		    }

		    @Override
			protected void onPostExecute(Boolean success) {

				if (listener != null)
					if (success) {						
						 listener.onFinished();
					}
					else {						
						String msg = resources.getString(R.string.error_issue_list) + "\n" + resources.getString(R.string.server_bad_answer);
						listener.onError(5, msg);
					}
		    }
		}.execute();			
	}
	
	/**
	 * Downloads the subscription list from the URL in the connect answer, so connectParser must
	 * already be set. The wrapper overrides only onError, which maps any failure to code 10.
	 */
	private void loadSubscriptionListAsync(final TaskListener listener) {
		
		Log.d(TAG, "loadSubscriptionListAsync()");
		
		FileLoadTask waitTask = new FileLoadTask("GET", connectParser.getPurchaseListUrl(),  getPurchasePath(), null, true);
		waitTask.setFileLoadTaskListener(new TaskListener(listener) {

			@Override
			public void onError(int errorCode, String errorInfo) {
				String msg = resources.getString(R.string.error_connect);
				if (listener != null)
					listener.onError(10, msg);
			}		
		});
		AsyncTaskQueue.getLoadInstance().addTask(waitTask, false);
	}	
	private void processSubscriptionListAsync(final TaskListener listener) {
		
		Log.d(TAG, "processSubscriptionListAsync()");
		
		new AsyncTask<Void, Void, Boolean>() {
		    @Override
			protected Boolean doInBackground(Void... params) {
		    	try
	    		{
        	    	SAXParserFactory factory = SAXParserFactory.newInstance();
        	    	SAXParser saxParser = factory.newSAXParser();        	    	

        	    	purchaseListParser = new PurchaseListParser();
			    	// A new parser is created on every run, so each successful parse replaces the
			    	// previous purchase list.
			    	saxParser.parse(new File(getPurchasePath()), purchaseListParser );       		         

	    			return true;
	    		}
		    	catch (ParserConfigurationException | SAXException | IOException e) {
		    		Log.d(TAG, "processSubscriptionListAsync() /Exception: " + e.toString());
		    		// Clearing the parser makes getPurchaseList() return null instead of a partly
		    		// filled list.
		    		purchaseListParser = null;
		    		return false;
				} 
		    }

			@Override
			protected void onPostExecute(Boolean success) {

				if (listener != null)
					if (success) {						
						 listener.onFinished();
					}
					else {						
						String msg = resources.getString(R.string.error_purchase_list) + "\n" + resources.getString(R.string.server_bad_answer);
						listener.onError(11, msg);
					}
		    }
		}.execute();			
	}
	
	// retrieves store prices for the issues and writes price and skuDetails to each issue
	public void loadIssuesPricesAsync(final ServerTaskListener listener) {
		
		// Requires issueList to be loaded. Issues with an empty productId are left out of the
		// store query.
		Log.d(TAG, "loadIssuesPricesAsync()");
		
		ArrayList<String> skus = new ArrayList<String>();
		for (IssueManager issue : issueList) {
			if (!issue.productId.equals("")) {	
				skus.add(issue.productId);
			}
		}		
		
		PurchaseManager.getInstance().getPricesAsync(skus, "inapp", new GetPricesListener() {

			@Override
			public void onFinished(List<SkuDetails> skuList) {

				Log.d(TAG, "getPricesAsync() /end");
				
				// Maps productId to issue so each returned SKU is found without a nested scan. If
				// two issues share a productId, the later one in the list wins.
				Hashtable<String, IssueManager> issueHash = new Hashtable<String, IssueManager>();
				for (IssueManager issue : issueList)
					issueHash.put(issue.productId, issue);

				for (SkuDetails skuDetails : skuList) {
					if (issueHash.containsKey(skuDetails.getSku())) {
						IssueManager issue = issueHash.get(skuDetails.getSku());
						issue.storePrice = skuDetails.getPrice();
						issue.skuDetails = skuDetails;
					}
				}	

				// Prices are saved to the database for the whole list; the save call receives the
				// caller's listener.
				FilesDatabase.getInstance().saveStorePricesAsync(issueList, listener);
			}

			@Override
			public void onError(int errorCode, String errorInfo) {

				// A failed price query is reported as finished, so a full load continues with the
				// prices from the issue list.
				if (listener != null)
					listener.onFinished();
			}					
		});
	}	
	
	/**
	 * Before any connect answer exists, the token is parked in waitingRegistrationRequest instead
	 * of being sent. A later call made before connecting replaces the parked request.
	 */
	public void sendRegistrationIdAsync(Context context, String registrationId, final TaskListener listener) {

		Log.d(TAG, String.format("sendRegistrationIdAsync(%s)", registrationId));
		
		if (CustomApplication.isTerminating())
			return;
		
		if (connectParser != null) 
			sendRegistrationAsync(context, registrationId, new TaskListener(listener) {

				@Override
				public void onFinished() {
					// The registration answer is parsed only after the POST has downloaded
					// notify.xml.
					processRegistrationAsync(listener);
				}

				@Override
				public void onError(int errorCode, String errorInfo) {
					
					if (listener != null)
						listener.onError(errorCode, errorInfo);
				}
				
			});
		else { // waiting for connect response
			waitingRegistrationRequest = new RegistrationRequest(context, registrationId, listener);
		}
		
	}
	private void sendRegistrationAsync(Context context, String registrationId, final TaskListener listener) {
		
		Log.d(TAG, String.format("sendRegistrationAsync(%s)", registrationId));
		
		// When the connect answer has no notify URL, nothing is sent and the listener is not
		// called.
		if (connectParser.getNotifyUrl().length() > 0) {
			
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
			nameValuePairs.add(new BasicNameValuePair("application", AppConfig.getServerApp()));			
			nameValuePairs.add(new BasicNameValuePair("udid", AppPref.getInstance().getUdid()));
			nameValuePairs.add(new BasicNameValuePair("token", registrationId));
			
			try {															
				FileLoadTask waitTask = new FileLoadTask("POST", connectParser.getNotifyUrl(), getNotifyPath(), new UrlEncodedFormEntity(nameValuePairs, "UTF-8"), true);
				waitTask.setFileLoadTaskListener(new TaskListener(listener) {

					@Override
					public void onError(int errorCode, String errorInfo) {
				
						// Messages here use the context that was passed in, which can differ from
						// the manager's own context.
						String msg = context.getString(R.string.error_connect);
						
						if (listener != null)
							listener.onError(16, msg);
					}		
				});
				AsyncTaskQueue.getLoadInstance().addTask(waitTask, false);							
			}
			catch (UnsupportedEncodingException e) {
				Log.d(TAG, "sendRegistrationIdAsync() /Exception: " + e.toString());
			}		
		}
	}

	/**
	 * The registration counts as sent only when the res element parsed to 0. Otherwise the flag is
	 * stored as false, yet the listener still gets onFinished because the file itself was parsed.
	 */
	private void processRegistrationAsync(final TaskListener listener) {
		
		Log.d(TAG, "processRegistrationAsync()");
		
		new AsyncTask<Void, Void, Boolean>() {
		    @Override
			protected Boolean doInBackground(Void... params) {
		    	try
	    		{
        	    	SAXParserFactory factory = SAXParserFactory.newInstance();
        	    	SAXParser saxParser = factory.newSAXParser();
        	    	
        	    	RegistrationParser registrationParser = new RegistrationParser();
        	    	saxParser.parse(new File(getNotifyPath()), registrationParser);
        	    	
        	    	// RegistrationParser's result starts at 1, so an answer without a res element
        	    	// is stored as not sent.
        	    	AppPref.getInstance().setRegistrationIdSent(registrationParser.getResult() == 0);
        	    	
	    			return true;
	    		}
		    	catch (ParserConfigurationException | SAXException | IOException e) {
		    		Log.d(TAG, "processRegistrationAsync() /Exception: " + e.toString());
		    		return false;
				} 
		    }

		    @Override
			protected void onPostExecute(Boolean success) {

				if (listener != null)
					if (success)
						listener.onFinished();
					else {						
						String msg = context.getString(R.string.error_notify) + "\n" + context.getString(R.string.server_bad_answer);
						listener.onError(17, msg);
					}
		    }
		}.execute();			
	}
	
	/**
	 * Only issues whose skuDetails were filled by a price query can match; the method returns an
	 * empty string when nothing matches.
	 */
	public String getIssueNameBySku(String sku) {
		
		for (IssueManager issue : issueList) {
			if (issue.skuDetails != null)
				if (issue.skuDetails.getSku().equals(sku))
					return issue.issName;
		}
		return ""; 
	}
	
	public IssueManager findIssueByGuid(String guid)
	{
		int i = findIssueIndexByGuid(guid);
		return (i >= 0) ? issueList.get(i) : null;
	}
	/**
	 * Linear search that returns the first issue with the guid, or -1 when none has it.
	 */
	public int findIssueIndexByGuid(String guid)
	{		
		for (int i = 0; i < issueList.size(); i++)
			if (issueList.get(i).guid.equals(guid))
				return i;

		return -1;
	}	
	
	public BannerData getBannerData() {
		return bannerData;
	}
	public File getFilesDir() {
		return filesDir;
	}
	public File getIssuesDir() {
		return issuesDir;
	}
	/**
	 * Each connect-derived getter returns an empty string, or 0 for the product count, until a
	 * connect answer has been parsed.
	 */
	public String getAuthorizeUrl() {
		if (connectParser != null)
			return connectParser.getAuthorizeUrl();
		else
			return "";
	}	
	public String getDeAuthorizeUrl(){
		if (connectParser != null)		
			return connectParser.getDeauthorizeUrl();
		else
			return "";
	}	
	public String getCheckPurchaseUrl() {
		if (connectParser != null)		
			return connectParser.getCheckPurchseUrl();
		else
			return "";
	}		
	public String getVerifyPurchaseUrl() {
		if (connectParser != null)		
			return connectParser.getVerifyPurchaseUrl();
		else
			return "";
	}		
	public String getSaveUrl() {
		if (connectParser != null)		
			return connectParser.getSaveUrl();
		else
			return "";
	}		
	public String getCrashLogUrl() {
		if (connectParser != null)		
			return connectParser.getCrashLogUrl();
		else
			return "";
	}		
	/**
	 * Returns null both before any subscription list was parsed and after the last parse failed.
	 */
	public ArrayList<SubsData> getPurchaseList() {
		if (purchaseListParser != null)
		   return purchaseListParser.getPurchaseList();
		else
			return null;
	}
	public int getSubscriptionProducts() {
		if (connectParser != null)		
			 return connectParser.getSubscriptionProducts();
		else
			 return 0;
	}	
	public String getLicText() {
		if (connectParser != null)
           return connectParser.getLicText();
		else
			return "";
	}	
	public String getBannerHorUrl() {
		if (connectParser != null)		
			 return connectParser.getBannerHorUrl();
		else
			return "";
	}	
	public String getBannerVertUrl() {
		if (connectParser != null)		
			 return connectParser.getBannerVertUrl();
		else
			return "";
	}	
	public String getBannerTapUrl() {
		if (connectParser != null)		
			 return connectParser.getBannerTapUrl();
		else
			return "";
	}	

	public boolean isFullLoading() {
		return fullLoader != null;
	}
	public ArrayList<IssueListProvider> getIssueListProviders() {
		return issueListProviders;
	}
	public Handler getHandler() {
		return handler;
	}	
	public ArrayList<IssueManager> getIssueList() {
		return issueList;
	}		
	public void setIssueStatusListener(IssueStatusChangedListener listener) {
		issueStatusListener = new WeakReference<IssueStatusChangedListener>(listener);
	}	
	/**
	 * Reads the weak reference twice; both reads must return a listener for the call to happen.
	 */
	public void notifyStatusChanged(IssueManager issue, IssueStatus status) {
		
		if ((issueStatusListener != null) && (issueStatusListener.get() != null))
			 issueStatusListener.get().onStatusChanged(issue, status);	
	}
	public String getApplicationShareUrl() {
		if (connectParser != null)
			return connectParser.getApplicationShareUrl();
		else
			return "";
	}
	public String getApplicationShareText() {
		if (connectParser != null)
			return connectParser.getApplicationShareText();
		else
			return "";		
	}	
	public boolean isSharingEnabled() {
		// Sharing needs a parsed connect answer with both a non-empty share URL and a non-empty
		// share text.
		return (connectParser != null) && (connectParser.getApplicationShareUrl().length() > 0) &&
				(connectParser.getApplicationShareText().length() > 0);
	}	
	
	/**
	 * Keeps the arguments of an early sendRegistrationIdAsync call until the lsSendRegistration
	 * step can replay them.
	 */
	private class RegistrationRequest {
		public Context context;
		public String registrationId;
		public TaskListener listener;	
		
		public RegistrationRequest(Context context, String registrationId, TaskListener listener) {
			super();
			this.context = context;
			this.registrationId = registrationId;
			this.listener = listener;
		}		
	}
	
	/**
	 * Runs a fixed array of LoadStep values one after another. A step only continues the chain by
	 * calling executeNextStep from its success callback, so any error ends the sequence at that
	 * step.
	 */
	private class SequenceLoader {
		
		private Activity activity;
		/**
		 * Index of the step in progress; it starts at -1 so the first executeNextStep call reports
		 * no finished step.
		 */
		private int index;
		private LoadStep steps[];
		/**
		 * Written by cancel() from any thread and read between steps and previews, hence volatile.
		 */
		private volatile boolean canceled;
		
		public SequenceLoader(LoadStep[] steps) {
			super();
			this.steps = steps;
		}
		
		public void load(Activity activity, final ServerTaskListener listener) {
			
			// The activity is kept only for the restore purchases step and released on every
			// outcome, so the loader does not hold an Activity after it ends.
			this.activity = activity;
			index = -1;
			executeNextStep(new ServerTaskListener(listener) {

				@Override
				public void onFinished() {
					
					SequenceLoader.this.activity = null;
					if (listener != null)
						listener.onFinished();
				}
				
				@Override
				public void onCanceled() {

					SequenceLoader.this.activity = null;
					if (listener != null)
						listener.onCanceled();
				}

				@Override
				public void onError(int errorCode, String errorInfo) {
					
					SequenceLoader.this.activity = null;
					if (listener != null)
						listener.onError(errorCode, errorInfo);
				}				
			});
		}
		
		public void cancel() {
			// Takes effect only at step and preview boundaries; a request already in flight is not
			// interrupted.
			canceled = true;
		}
				
		private void executeLoadStep(ServerTaskListener listener) {
			
			// A cancel raised while the next step was waiting in the handler queue is caught here,
			// before any new request is started.
			if (canceled) {
				if (listener != null)
					listener.onCanceled();
				return;
			}
			
			switch (steps[index]) {
			case lsConnect:
				// Two stages: download connect.xml, then parse it; only a successful parse moves
				// to the next step.
				loadConnectAsync(new ServerTaskListener(listener) {

					@Override
					public void onFinished() {
						
						Log.d(TAG, "loadConnectAsync() /end");
						
						processConnectAsync(new ServerTaskListener(listener) {

							@Override
							public void onFinished() {
								
								Log.d(TAG, "processConnectAsync() /end");
								
								executeNextStep(listener);
							}

							@Override
							public void onError(int errorCode, String errorInfo) {
								if (listener != null)
									listener.onError(errorCode, errorInfo);
							}							
						});
					}
				});
				break;			
			case lsSendRegistration:
				// without the server's registration URL the token waits for a later connect
				if (waitingRegistrationRequest != null && connectParser.getNotifyUrl().length() > 0) {
					// Only runs when a token is parked and the new connect answer has a notify
					// URL; otherwise the step is skipped and the parked request stays for a later
					// connect.
					sendRegistrationIdAsync(waitingRegistrationRequest.context, waitingRegistrationRequest.registrationId, new TaskListener(listener) {

						@Override
						public void onFinished() {
							// The parked request's own listener is told first, then the request is
							// cleared so the same token is not sent twice.
							if (waitingRegistrationRequest.listener != null)
								waitingRegistrationRequest.listener.onFinished();
							
							waitingRegistrationRequest = null;
							executeNextStep(listener);
						}					
					});
				}
				else
					executeNextStep(listener);
				
				break;
			case lsHorBanner:
				loadBannerAsync(true, new ServerTaskListener(listener) {

					@Override
					public void onFinished() {
						
						Log.d(TAG, "loadBannerAsync() /end");
						
						executeNextStep(listener);
					}

					@Override
					public void onError(int errorCode, String errorInfo) {
						if (listener != null)
							listener.onError(errorCode, errorInfo);
					}
				});
				break;
			case lsVertBanner:
				loadBannerAsync(false, new ServerTaskListener(listener) {

					@Override
					public void onFinished() {
						
						Log.d(TAG, "loadBannerAsync() /end");
						
						executeNextStep(listener);
					}

					@Override
					public void onError(int errorCode, String errorInfo) {
						if (listener != null)
							listener.onError(errorCode, errorInfo);
					}
				});
				break;	
			case lsRestorePurchases:
				// Errors from restoring purchases are ignored; both callbacks continue with the
				// next step.
				PurchaseManager.getInstance().restorePurchaseAsync(activity, false, new TaskListener(listener) {

					@Override
					public void onFinished() {
						
						Log.d(TAG, "restorePurchaseAsync() /end");
						
						executeNextStep(listener);
					}
					
					@Override
					public void onError(int errorCode, String errorInfo) {
						executeNextStep(listener);
					}
				});
				break;
			case lsIssueList:
				loadIssueListAsync(new ServerTaskListener(listener) {

					@Override
					public void onFinished() {
						
						Log.d(TAG, "loadIssueListAsync() /end");
						
						processIssueListAsync(new ServerTaskListener(listener) {

							@Override
							public void onFinished() {
								
								Log.d(TAG, "processIssueListAsync() /end");
								
								executeNextStep(listener);
							}

							@Override
							public void onError(int errorCode, String errorInfo) {
								if (listener != null)
									listener.onError(errorCode, errorInfo);
							}							
						});
					}

					@Override
					public void onError(int errorCode, String errorInfo) {
						if (listener != null)
							listener.onError(errorCode, errorInfo);
					}						
				}, getIssueListPath());
				break;
			case lsPreview:			
				// Previews start from index -1, so loadNextIssuePreview steps to 0 before loading
				// the first issue.
				previewIndex = -1;
				// Issue data is loaded from the database before previews; the plain TaskListener
				// handles only the finished case.
				FilesDatabase.getInstance().loadIssuesAsync(issueList, new TaskListener() {

					@Override
					public void onFinished() {
						
						loadNextIssuePreview(new ServerTaskListener(listener) {

							@Override
							public void onFinished() {
								executeNextStep(listener);
							}

							@Override
							public void onError(int errorCode, String errorInfo) {
								if (listener != null)
									listener.onError(errorCode, errorInfo);
							}
						});
					}
				});			
				break;
			case lsRefreshSubscriptions:
				// Offline, the refresh has no fresh file to read, so the step is skipped and the
				// sequence moves on.
				if (connected)
					loadIssueListAsync(new ServerTaskListener(listener) {

						@Override
						public void onFinished() {

							processRefreshIssueListAsync(new ServerTaskListener(listener) {

								@Override
								public void onFinished() {
									executeNextStep(listener);
								}
								
								@Override
								public void onError(int errorCode, String errorInfo) {
									if (listener != null)
										listener.onError(errorCode, errorInfo);
								}																
							});
						}
						
						@Override
						public void onError(int errorCode, String errorInfo) {
							if (listener != null)
								listener.onError(errorCode, errorInfo);
						}						
					}, getRefreshIssueListPath());
				else {
					executeNextStep(listener);
				}
				break;
			case lsSubscriptions:
				loadSubscriptionListAsync(new ServerTaskListener(listener) {

					@Override
					public void onFinished() {
						
						processSubscriptionListAsync(new ServerTaskListener(listener) {

							@Override
							public void onFinished() {
								executeNextStep(listener);
							}

							@Override
							public void onError(int errorCode, String errorInfo) {
								if (listener != null)
									listener.onError(errorCode, errorInfo);
							}							
						});
					}
					
					@Override
					public void onError(int errorCode, String errorInfo) {
						if (listener != null)
							listener.onError(errorCode, errorInfo);
					}						
				});
				break;
			case lsPrices:
				loadIssuesPricesAsync(new ServerTaskListener(listener) {

					@Override
					public void onFinished() {
						
						Log.d(TAG, "loadIssuesPricesAsync() /end");
						
						executeNextStep(listener);
					}

					@Override
					public void onError(int errorCode, String errorInfo) {
						if (listener != null)
							listener.onError(errorCode, errorInfo);
					}						
				});
				break;		
			default:
				break;
			}			
		}

		/**
		 * Reports steps[index] as finished, checks for cancel, then posts the next step to the
		 * handler. For three steps: load() calls this with index -1, so the runnable makes index
		 * 0. After step 0 it reports step 0 and posts index 1. After step 2 it reports step 2; 2 <
		 * 2 is false, so onFinished is called.
		 */
		private void executeNextStep(final ServerTaskListener listener) {
			
			if (index >= 0) {
				if (listener != null)
					listener.onLoadStepFinished(steps[index]);
			}
			
			if (canceled) {
				if (listener != null)
					listener.onCanceled();
				return;
			}			
			
			// The index is increased inside the posted runnable, so it changes on the handler's
			// thread just before that step starts.
			if (index < steps.length - 1)
				handler.post(new Runnable() {

					@Override
					public void run() {
						index++;
						executeLoadStep(listener);
					}
				});
			else if (listener != null)
				listener.onFinished();
		}		
		
		/**
		 * Position in issueList of the preview being loaded; shared by the two preview methods
		 * below.
		 */
		private int previewIndex;

		/**
		 * Loads the preview of the issue at previewIndex. Success and error both move to the next
		 * issue, so one failed preview does not stop the rest.
		 */
		private void loadIssuePreview(final ServerTaskListener listener) {

			if (canceled) {
				if (listener != null)
					listener.onCanceled();
				return;
			}
			
			(issueList.get(previewIndex)).loadPreviewAsync(new ServerTaskListener(listener) {

				@Override
				public void onFinished() {
					loadNextIssuePreview(listener);
				}

				@Override
				public void onError(int errorCode, String errorInfo) {
					loadNextIssuePreview(listener);
				}				
			});
		}
		/**
		 * Posts the next preview or ends the step. With 3 issues, previewIndex goes 0, 1, 2; then
		 * 2 < 2 is false and onFinished runs. An empty list finishes at once, because -1 < -1 is
		 * false.
		 */
		private void loadNextIssuePreview(final ServerTaskListener listener) {

			if (canceled) {
				if (listener != null)
					listener.onCanceled();
				return;
			}
			
			if (previewIndex < issueList.size() - 1)
				handler.post(new Runnable() {

					@Override
					public void run() {
						previewIndex++;
						loadIssuePreview(listener);
					}
				});
			else if (listener != null)
				listener.onFinished();
		}				
	}	
		
	/**
	 * Collects the text of each element and stores it by tag name when the element closes. Unknown
	 * tags are ignored, and fields missing from the answer keep their empty defaults.
	 */
	private class ConnectParser extends DefaultHandler {

		private int connected;
		private String info;
		private int subscriptionProducts;
		
		private StringBuilder valBuild = new StringBuilder();
		
		private String issueListUrl = "";
		private String authorizeUrl = "";
		private String deauthorizeUrl = "";
		private String checkPurchaseUrl = "";
		private String verifyPurchaseUrl = "";
		private String purchaseListUrl = "";
		private String daysToEnd = "";
		private String startDate = "";
		private String endDate = "";
		private String licText = "";
		private String buttonTitle = "";
		private String buttonSubtitle = "";
		private String buttonUrl = "";	
		private String saveUrl = "";
		private String crashLogUrl = "";
		private String notifyUrl = "";	
		
		private String bannerHorUrl = "";
		private String bannerVertUrl = "";
		private String bannerTapUrl = "";

		private String bannerGooglePlayHorUrl = "";
		private String bannerGooglePlayVertUrl = "";
		private String bannerGooglePlayTapUrl = "";
		
		private String bannerSamsungAppsHorUrl = "";
		private String bannerSamsungAppsVertUrl = "";
		private String bannerSamsungAppsTapUrl = "";
		
		private String applicationShareUrl = "";
		private String applicationShareText = "";
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// The buffer is reset at every opening tag, so only a leaf element's own text reaches
			// endElement; text around nested children is lost.
			valBuild.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			valBuild.append(ch, start, length);	
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {

			// Trimming removes the whitespace and line breaks that surround values in indented
			// XML.
			String val = valBuild.toString().trim();
			
			switch (qName) {
			// The lg and sp values must be integers; other text makes Integer.valueOf throw
			// NumberFormatException out of the parse.
			case "lg": connected = Integer.valueOf(val); break;
			case "bil": issueListUrl = val; break;	
			case "au": authorizeUrl = val; break;	
			case "dau":deauthorizeUrl = val; break;	
			case "cpcm":checkPurchaseUrl = val; break;	
			case "vp": verifyPurchaseUrl = val; break;	
			case "sp": subscriptionProducts = Integer.valueOf(val); break;		
			case "pl": purchaseListUrl = val; break;	
			case "dte": daysToEnd = val; break;	
			case "sta": startDate = val; break;	
			case "sto": endDate = val; break;		
			case "lic": licText = val; break;	
			case "wbt": buttonTitle = val; break;
			case "wbst": buttonSubtitle = val; break;
			case "wbu": buttonUrl = val; break;
			case "st": saveUrl = val; break;
			case "cl": crashLogUrl = val; break;
			case "nut": notifyUrl = val; break;			
			case "i": info = val; break;
			case "bah": bannerHorUrl = val; break;
			case "bav": bannerVertUrl = val; break;
			case "bau": bannerTapUrl = val; break;
			case "bagph": bannerGooglePlayHorUrl = val; break;
			case "bagpv": bannerGooglePlayVertUrl = val; break;
			case "bagpu": bannerGooglePlayTapUrl = val; break;
			case "basah": bannerSamsungAppsHorUrl = val; break;
			case "basav": bannerSamsungAppsVertUrl= val; break;
			case "basau": bannerSamsungAppsTapUrl = val; break;
			case "al": applicationShareUrl = val; break;
			case "sm": applicationShareText = val; break;
			default: break;
			}
		}
		public int getConnected() {
			return connected;
		}
		public String getInfo() {
			return info;
		}		
		public String getIssueListUrl() {
			return issueListUrl;
		}		
		public String getAuthorizeUrl() {
			return authorizeUrl;
		}
		public String getDeauthorizeUrl() {
			return deauthorizeUrl;
		}
		public String getCheckPurchseUrl() {
			return checkPurchaseUrl;
		}		
		public String getVerifyPurchaseUrl() {
			return verifyPurchaseUrl;
		}		
		public String getPurchaseListUrl() {
			return purchaseListUrl;
		}
		public int getDaysToEnd() {
			// Requires a numeric dte element; with the empty default, Integer.valueOf throws
			// NumberFormatException.
			return Integer.valueOf(daysToEnd);
		}
		public String getStartDate() {
			// Returns the first ten characters of a non-empty value, so a non-empty value shorter
			// than ten characters throws.
			if (startDate.length() > 0)
				return startDate.substring(0, 10);
			else 
				return "";
		}
		public String getEndDate() {
			if (endDate.length() > 0)
				return endDate.substring(0, 10);
			else 
				return "";
		}
		public String getLicText() {
			return licText;
		}
		public String getButtonTitle() {
			return buttonTitle;
		}
		public String getButtonSubtitle() {
			return buttonSubtitle;
		}
		public String getButtonUrl() {
			return buttonUrl;
		}
		public String getSaveUrl() {
			return saveUrl;
		}
		public String getCrashLogUrl() {
			return crashLogUrl;
		}
		public String getNotifyUrl() {
			return notifyUrl;
		}
		public int getSubscriptionProducts() {
			return subscriptionProducts;
		}
		public String getBannerHorUrl() {
			// The GooglePlay-named banner value wins whenever it is non-empty; otherwise the
			// generic value is used. The tap and vertical getters below follow the same rule.
			if (bannerGooglePlayHorUrl.length() > 0)
				return bannerGooglePlayHorUrl;
			else
				 return bannerHorUrl;
		}
		public String getBannerVertUrl() {
			if (bannerGooglePlayVertUrl.length() > 0)
				return bannerGooglePlayVertUrl;
			else
				return bannerVertUrl;
		}
		public String getBannerTapUrl() {
			if (bannerGooglePlayTapUrl.length() > 0)
				return bannerGooglePlayTapUrl;
			else
				return bannerTapUrl;
		}
		public String getApplicationShareUrl() {
			return applicationShareUrl;
		}
		public String getApplicationShareText() {
			return applicationShareText;
		}
	}

	/**
	 * Builds the subscription list; each sp element becomes one SubsData, filled from the child
	 * elements and sorted once the document ends.
	 */
	private class PurchaseListParser extends DefaultHandler {
		
		private StringBuilder valBuild = new StringBuilder(300);
		private ArrayList<SubsData> purchaseList = new ArrayList<SubsData>();
		
		private SubsData sd;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			// The entry is added to the list as soon as its tag opens, so it is in the list even
			// before its fields are read.
			if (qName.equals("sp")) {
				
				sd = new SubsData();
				purchaseList.add(sd);
			}	
			 
			valBuild.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			valBuild.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {

			String val = valBuild.toString().trim();

			switch (qName) {
			// The current entry is released at its closing tag; p, id, t or s outside an sp
			// element would dereference null.
			case "sp": sd = null; break;
			case "p": sd.price = val; break;
			case "id": sd.id = val; break;
			case "t": sd.title = val; break;
			// The sort key must be an integer; SubsData.sort in endDocument orders by it.
			case "s": sd.sort = Integer.valueOf(val); break;
			default: break;
			}
		}
		
		@Override
		public void endDocument() throws SAXException {
			SubsData.sort(purchaseList);
		}		
		
		public ArrayList<SubsData> getPurchaseList() {
			return purchaseList;
		}
	}
	
	/**
	 * For each i element, applies the preceding g and s values to the matching issue in issueList.
	 */
	private class RefreshIssueListParser extends DefaultHandler {

		private StringBuilder valBuild = new StringBuilder(300);

		/**
		 * These values are not reset between issues, so an issue missing g or s reuses the
		 * previous issue's value.
		 */
		private String currGuid = "";
		private String currIsSubscribed = "";
		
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

			String val = valBuild.toString().trim();
			
			switch (qName) {
			case "i":
				// Issues not found by guid are skipped; only the value "1" counts as subscribed.
				IssueManager issue = findIssueByGuid(currGuid);
				if (issue != null)
					issue.updateSubscribed(currIsSubscribed.equals("1"));				
				break;
			case "g":	
				currGuid = val;
				break;
			case "s":
				currIsSubscribed = val;
				break;
			default:
				break;								
			}
		}
	}	
	
	/**
	 * Builds IssueManager objects from issueList.xml; an issue gets a format object when an ep,
	 * pd, emd or pdmd element is seen.
	 */
	private class IssueListParser extends DefaultHandler {
		
		private StringBuilder valBuild = new StringBuilder(300);
		private ArrayList<IssueManager> issueList = new ArrayList<IssueManager>();
		
		private IssueManager currIssue;
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			
			if (qName.equals("i")) {
				
				currIssue = new IssueManager();
				issueList.add(currIssue);
			}	
			
			// An ep or pd opening tag creates the format, and an emd or pdmd closing tag creates a
			// fresh one and sets its modification date.
			if (qName.equals("ep"))
				currIssue.ePubFormat = new IssueManager.EPubFormat(currIssue);
			
			if (qName.equals("pd"))
				currIssue.pdfFormat = new IssueManager.PdfFormat(currIssue);
			
			valBuild.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			valBuild.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {

			String val = valBuild.toString().trim();

			switch (qName) {
			// The issue is initialised only at its closing tag, after all its child fields have
			// been set.
			case "i": currIssue.init(context, null); break;
			case "g": currIssue.guid = val; break;
			// Keeps only the first ten characters of the date; a shorter value throws and aborts
			// the parse.
			case "d": currIssue.date = val.substring(0, 10); break;
			case "ds": currIssue.dateStr = val; break;
			case "n": currIssue.issName = val; break;
			case "de": currIssue.issDesc = val; break;
			case "ic": currIssue.icUrl = val; break;
			case "s": currIssue.isSubscribed = val.equals("1"); break;
			case "pr": currIssue.serverPrevUrl = val; break;
			case "spi": currIssue.productId = val; break;
			case "emd": currIssue.ePubFormat = new IssueManager.EPubFormat(currIssue);
						currIssue.ePubFormat.serverModDate = Utils.dateToUTC(val);
						break;
			case "pdmd": currIssue.pdfFormat = new IssueManager.PdfFormat(currIssue);
						currIssue.pdfFormat.serverModDate = Utils.dateToUTC(val);			
						break;
			case "pc": currIssue.price = val; break;
			default: break;
			}
		}

		public ArrayList<IssueManager> getIssueList() {
			return issueList;
		}
	}
	
	/**
	 * Reads the msg and res elements of the registration answer.
	 */
	private class RegistrationParser extends DefaultHandler {

		private StringBuilder valBuild = new StringBuilder(300);
		
		private String msg = "";
		/**
		 * Defaults to 1, the not-sent value, so a missing res element never counts as success.
		 */
		private int result = 1;
		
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

			String val = valBuild.toString().trim();
			
			switch (qName) {
			case "msg": msg = val; break;
			case "res": result = Integer.valueOf(val); break;
			default: break;
			}
		}

		public String getMsg() {
			return msg;
		}
		public int getResult() {
			return result;
		}
	}	
}
