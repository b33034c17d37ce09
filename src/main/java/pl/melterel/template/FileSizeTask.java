/*
 * Asks a server for a resource's size with a single HEAD request in the background and hands the
 * Content-Length value to a TypedTaskListener<Integer> on the main thread. The client setup,
 * secure URL rewriting, 60 s timeouts and status check follow the same steps as FileLoadTask's
 * download. Cookies, however, live in this class's own static store. doInBackground records either
 * the size or an error message, and onPostExecute picks the listener callback from those results.
 */
package pl.melterel.template;

import android.util.Log;

import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class FileSizeTask extends QueueAsyncTask {

    private static final int bufSize = 65536;
    /**
     * Static and separate from FileLoadTask's store; every HEAD request from this class shares it
     * through localContext.
     */
    private static CookieStore cookieStore;
    private static HttpContext localContext;

    private static final int timeout = 60 * 1000;

    static {
        cookieStore = new BasicCookieStore();
        localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
    }

    private volatile String url;
    private volatile boolean secure;

    private volatile TypedTaskListener<Integer> listener;
    private volatile boolean canceled;
    private volatile boolean success;
    private volatile String errorDescription;
    /**
     * Body length in bytes taken from Content-Length; meaningful only when success is true.
     */
    private volatile int size;

    private volatile HttpRequestBase requestBase;

    private ByteBuffer buf;

    public FileSizeTask(String url, boolean secure) {
        this.url = url;
        this.secure = secure;
    }

    public void setTaskListener(TypedTaskListener<Integer> listener) {
        this.listener = listener;
    }

    /**
     * Any exception, including one from reading or parsing the header, is caught, logged and
     * turned into errorDescription, leaving success false.
     */
    @Override
    protected Void doInBackground(Void... voidargs) {

        try {
            String requestUrl = url;
            DefaultHttpClient httpClient = new DefaultHttpClient();
            if (secure) {
                try {
                    SimpleSSLSocketFactory sslFactory;

                    requestUrl = url.replace("http://", "https://");
                    sslFactory = new SimpleSSLSocketFactory(null);
                    sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                    HttpParams params = httpClient.getParams();
                    SchemeRegistry registry = new SchemeRegistry();
                    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                    registry.register(new Scheme("https", sslFactory, 443));
                    ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
                    httpClient = new DefaultHttpClient(manager, params);
                } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException | UnrecoverableKeyException e) {
                    // security setup failures are ignored; the default client is used
                }
            }

            HttpParams httpParameters = new BasicHttpParams();

            // Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, timeout);

            // HEAD returns headers only, so the size is learned without transferring the body.
            requestBase = new HttpHead(requestUrl);

            requestBase.setParams(httpParameters);

            HttpResponse response = httpClient.execute(requestBase, localContext);

            int statusCode = response.getStatusLine().getStatusCode();
            // Same rule as the download: status 400 or above becomes an error whose message names
            // the code.
            if (statusCode >= 400) {
                throw new FileLoadTask.LoadTaskException(String.format("Server error. Status code: %d",
                        statusCode));
            }

            // Uses the first Content-Length header. With none, indexing the empty array throws and
            // the task reports an error; a value beyond int range, e.g. 3000000000, fails parsing
            // with a NumberFormatException.
            size = Integer.valueOf(response.getHeaders("Content-Length")[0].getValue());
            success = true;
        } catch (Exception e) {
            Log.d(TAG, String.format("doInBackground() /Exception: %s", e.toString()));
            errorDescription = e.getMessage();
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {

        if (listener != null) {
            listener.onProgress(progress[0], progress[1]);
        }
    }

    /**
     * A success reports the size even if cancel was called meanwhile; onCanceled is sent only when
     * the request also failed.
     */
    @Override
    protected void onPostExecute(Void noval) {
        if (listener != null) {
            if (success) {
                listener.onFinished(size);
            } else if (canceled) {
                listener.onCanceled();
            } else {
                listener.onError(14, errorDescription);
            }
        }
        super.onPostExecute(noval);
    }

    @Override
    protected void cancel() {
        // doInBackground never reads this flag; it only steers the choice made in onPostExecute.
        // If the queue reports the task isn't running, the listener is told at once.
        canceled = true;
        if (!queue.taskIsRunning(this)) {
            if (listener != null) listener.onCanceled();
        }
        super.cancel();
    }
}
