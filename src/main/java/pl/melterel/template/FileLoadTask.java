/*
 * Downloads one HTTP resource in the background, either into a file at a given path or into an
 * in-memory stream the caller supplies, and reports progress, completion, cancellation or failure
 * to a TaskListener on the main thread. doInBackground builds an Apache HTTP client, optionally
 * with an HTTPS scheme, and asks for gzip. It then runs the GET or POST and copies the body
 * through a pooled 64 KiB ByteBuffer, checking the canceled flag after each read. For file
 * downloads, a tiny body containing "disconnected" makes it ask ProdManager on the main thread to
 * reconnect, then wait and repeat the request, for up to three attempts. onPostExecute returns the
 * buffer to its pool, deletes a partial file on failure and notifies the listener.
 */
package pl.melterel.template;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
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

/**
 * The constructor chosen decides the sink: a non-null path writes to that file, otherwise the
 * bytes go to stream. The listener and maxProgress are volatile fields read while the task runs.
 */
class FileLoadTask extends QueueAsyncTask {

    /**
     * Raised inside doInBackground for HTTP error codes, unknown methods, empty bodies,
     * cancellation and failed reconnects; its message becomes errorDescription. FileSizeTask
     * throws it too.
     */
    public static class LoadTaskException extends Exception {
        static final long serialVersionUID = 7771410248830800135L;

        public LoadTaskException(String msg) {
            super(msg);
        }
    }

    private static final String TAG = "FileLoadTask";
    private static final int bufSize = 65536;
    /**
     * Bodies of at most this many bytes are read back as text to look for the server's
     * disconnected marker.
     */
    private static final int startLength = 20;
    /**
     * Static, so cookies set by one download are sent with later ones from this class; the static
     * block puts the store into localContext, which every execute call passes.
     */
    private static CookieStore cookieStore;
    private static HttpContext localContext;

    /**
     * Used for both the connect timeout and the socket read timeout: 60,000 ms.
     */
    private static final int timeout = 60 * 1000;

    static {
        cookieStore = new BasicCookieStore();
        localContext = new BasicHttpContext();
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
    }

    private volatile String url;
    private volatile String path;
    private volatile ByteArrayOutputStream stream;
    private volatile HttpEntity content;
    private volatile String method;
    private volatile boolean secure;

    private volatile TaskListener listener;
    private volatile boolean canceled;
    private volatile boolean success;
    private volatile String errorDescription;
    /**
     * Expected total size in bytes; the default 0 turns progress reporting off.
     */
    private volatile int maxProgress;
    /**
     * Set on each attempt; after the retry loop it tells whether the last attempt still got the
     * disconnected reply.
     */
    private volatile boolean disconnected = false;
    /**
     * Built once in doInBackground and executed again on each retry attempt.
     */
    private volatile HttpRequestBase requestBase;

    /**
     * Handed to ProdManager.connect; the background thread waits on it after asking for a
     * reconnect.
     */
    private final Object lock = new Object();

    /**
     * Borrowed from ByteBufferBag at the start of the download and given back in onPostExecute;
     * the same buffer serves every read of every attempt.
     */
    private ByteBuffer buf;

    /**
     * Bound to the main looper, so the reconnect request posted from doInBackground runs on the
     * main thread.
     */
    private volatile Handler handler;

    /**
     * Stream sink: path stays null, so the body is appended to stream and the disconnected check
     * is skipped.
     */
    public FileLoadTask(String method, String url,
                        ByteArrayOutputStream stream, HttpEntity content,
                        boolean secure) {
        this.method = method;
        this.url = url;
        this.stream = stream;
        this.content = content;
        this.secure = secure;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * File sink: the file at path is created or truncated on each attempt and deleted if the task
     * fails or is canceled.
     */
    public FileLoadTask(String method, String url, String path, HttpEntity content,
                        boolean secure) {
        this.method = method;
        this.url = url;
        this.path = path;
        this.content = content;
        this.secure = secure;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void setFileLoadTaskListener(TaskListener listener) {
        this.listener = listener;
    }

    /**
     * Read at the start of each attempt to size the progress step, so it takes effect only if set
     * before that point.
     */
    public void setMaxProgress(int max) {
        maxProgress = max;
    }

    /**
     * Nothing is thrown out of this method: every failure is caught, its message saved in
     * errorDescription and success left false for onPostExecute to report.
     */
    @Override
    protected Void doInBackground(Void... voidargs) {
        Log.d(TAG,
                String.format("doInBackground() /start /url: %s /filename: %s",
                        url, (path != null) ? path : "<stream>"));

        FileOutputStream fos = null;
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

            // These per-request parameters are attached to requestBase below, giving each attempt
            // 60 s to connect and 60 s between arriving data.
            HttpParams httpParameters = new BasicHttpParams();

            // Set the timeout in milliseconds until a connection is established.
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, timeout);

            // Because Accept-Encoding: gzip is sent, this swaps a gzip-encoded entity for a
            // decompressing wrapper, so the copy loops, written and progress all count
            // decompressed bytes.
            httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
                @Override
                public void process(HttpResponse response, HttpContext context)
                        throws HttpException, IOException {
                    HttpEntity entity = response.getEntity();
                    Header contentEncoding = entity.getContentEncoding();
                    if (contentEncoding != null) {
                        HeaderElement[] codecs = contentEncoding.getElements();
                        for (HeaderElement codec : codecs) {
                            if (codec.getName().equalsIgnoreCase("gzip")) {
                                response.setEntity(new GzipDecompressingEntity(
                                        response.getEntity()));
                                return;
                            }
                        }
                    }
                }
            });

            // The method name is matched case-insensitively through toUpperCase; anything but GET
            // or POST fails before a request is sent. POST carries content as its body only when
            // it is non-null.
            if (method.toUpperCase().equals("GET")) {
                requestBase = new HttpGet(requestUrl);
            } else if (method.toUpperCase().equals("POST")) {
                requestBase = new HttpPost(requestUrl);
                if (content != null)
                    ((HttpPost) requestBase).setEntity(content);
            } else {
                throw new LoadTaskException("Nieznana metoda: " + method);
            }

            requestBase.setParams(httpParameters);
            requestBase.setHeader("Accept-Encoding", "gzip");

            int written = 0;

            // bufSize is 65536, so each channel read moves at most 64 KiB.
            buf = ByteBufferBag.getInstance().getBuffer(bufSize);
            int retries = 0;
            // Each pass is one attempt: execute, copy the body, then decide whether to retry. The
            // loop ends after an attempt that is not a disconnected reply, or after the third
            // attempt.
            while (true) {
                HttpResponse response = httpClient.execute(requestBase, localContext);
                int statusCode = response.getStatusLine().getStatusCode();
                // Any 4xx or 5xx status ends the download as an error without reading the body;
                // lower codes are treated as data.
                if (statusCode >= 400) {
                    throw new LoadTaskException(String.format("Server error. Status code: %d",
                            statusCode));
                }

                // Reset on each attempt so the empty-body and short-body checks look only at the
                // latest response.
                written = 0;
                // Example: maxProgress 1,000,000 gives a step of 5,000 bytes, about 200 updates in
                // all; with maxProgress below 200 the step is 0 and every read publishes.
                int progressStep = maxProgress / 200;

                ReadableByteChannel bc = Channels.newChannel(response.getEntity().getContent());
                int count, progressBytes = 0, lastPublished = 0;
                if (path != null) {
                    // Opening the stream truncates any earlier attempt's bytes. fos lives outside
                    // the try so the cleanup after the catch can close it if the copy throws.
                    fos = new FileOutputStream(path);
                    FileChannel fc = fos.getChannel();
                    // flip exposes the bytes just read for writing, and clear readies the buffer
                    // for the next read. A cancel is noticed only after a read returns, so it can
                    // lag by one read or one blocked socket wait.
                    while ((count = bc.read(buf)) != -1) {
                        buf.flip();
                        fc.write(buf);
                        buf.clear();
                        if (maxProgress > 0) {
                            progressBytes += count;
                            // Publishes once at least progressStep new bytes have arrived. With
                            // step 5,000 and reads of 4,096, it publishes at 8,192 and then at
                            // 16,384.
                            if (progressBytes - lastPublished >= progressStep) {
                                publishProgress(progressBytes, maxProgress);
                                lastPublished = progressBytes;
                            }
                        }
                        written += count;
                        if (canceled) {
                            throw new LoadTaskException("Canceled");
                        }
                    }
                    // Closed here when the copy completes; on an exception fos stays set and is
                    // closed after the catch.
                    fos.close();
                } else {
                    while ((count = bc.read(buf)) != -1) {
                        buf.flip();
                        // Appends count bytes from the buffer's backing array to the caller's
                        // stream.
                        stream.write(buf.array(), 0, count);
                        buf.clear();
                        if (maxProgress > 0) {
                            progressBytes += count;
                            if (progressBytes - lastPublished >= progressStep) {
                                publishProgress(progressBytes, maxProgress);
                                lastPublished = progressBytes;
                            }
                        }
                        written += count;
                        if (canceled) {
                            throw new LoadTaskException("Canceled");
                        }
                    }
                }

                // An empty body counts as failure in both modes, so a zero-length resource cannot
                // succeed.
                if (written == 0) {
                    throw new LoadTaskException("Brak danych");
                }

                // a very short file may be the server's "disconnected" reply instead of the data
                if (path != null && written <= startLength) {
                    // Reads back up to 20 characters as UTF-8; a short body without the marker,
                    // e.g. 12 bytes of real data, is kept and ends the loop.
                    char[] startChars = new char[startLength];
                    InputStreamReader isr = new InputStreamReader(
                            new FileInputStream(path), Charset.forName("UTF-8"));
                    int res = isr.read(startChars);
                    isr.close();
                    String startText = new String(startChars, 0, res);
                    disconnected = startText.contains("disconnected");
                } else
                    disconnected = false;
                // The reconnect must run on the main thread, so it is posted there together with
                // lock. This thread then blocks in lock.wait() until lock is notified, and the
                // same request is sent again.
                if (disconnected) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ProdManager.getInstance().connect(lock);
                        }
                    });
                    synchronized (lock) {
                        lock.wait();
                    }
                }

                // Worked count: three disconnected replies give retries 1, 2 and 3, and the check
                // retries > 2 stops after the third; an attempt with real data breaks at once.
                retries++;
                if (!disconnected || retries > 2)
                    break;
            }

            // Reached only when the third attempt was still a disconnected reply.
            if (disconnected)
                throw new LoadTaskException("Nie można połączyć się z serwerem");

            success = true;
            // Cleared because the stream was already closed at the end of the copy, so the cleanup
            // below skips it.
            fos = null;
        } catch (Exception e) {
            Log.d(TAG, String.format("doInBackground() /Exception: %s", e.toString()));
            errorDescription = e.getMessage();
        }

        // Closes a file left open by an exception in the middle of a file copy; close errors are
        // only logged.
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                Log.d(TAG, String.format("doInBackground() /Exception: %s", e.toString()));
            }
        }

        return null;
    }

    /**
     * Runs on the main thread with the (bytes so far, maxProgress) pairs published during the
     * copy.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {

        if (listener != null) {
            listener.onProgress(progress[0], progress[1]);
        }
    }

    /**
     * Runs on the main thread after doInBackground. success outranks canceled, and a failed or
     * canceled file download has its partial file deleted before the listener hears about it.
     */
    @Override
    protected void onPostExecute(Void noval) {
        if (buf != null)
            ByteBufferBag.getInstance().putBuffer(buf);
        if (listener != null) {
            if (success) {
                listener.onFinished();
            } else if (canceled) {
                if (path != null) {
                    new File(path).delete();
                }
                listener.onCanceled();
            } else {
                if (this.path != null) {
                    new File(path).delete();
                }
                listener.onError(14, errorDescription);
            }
        }
        super.onPostExecute(noval);
    }

    /**
     * Sets canceled only once, so repeat calls do nothing. If the queue reports the task isn't
     * running, the listener gets onCanceled right here. A running copy instead sees the flag after
     * its next read and throws, and the cancel reaches the listener through onPostExecute.
     */
    @Override
    protected void cancel() {
        Log.d(TAG, "cancel()");
        if (!canceled) {
            canceled = true;
            if (queue != null && !queue.taskIsRunning(this)) {
                if (listener != null) listener.onCanceled();
            }
            super.cancel();
        }
    }

}
