/*
 * Logs a user in and out against the server and keeps the stored email in step. Each call posts a
 * form through a FileLoadTask on the shared load queue, which saves the server's XML answer to a
 * fixed file in a tmp folder. When that finishes, an AsyncTask parses the file off the main thread
 * and reports back through the caller's TaskListener. A login answer with lg 1 stores the email,
 * and a logout answer with lg 0 clears it. init must run before either call, since it sets the
 * context and folder both paths use.
 */
package pl.melterel.template;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AuthorizeManager {
    private static final String TAG = "AuthorizeManager";

    private Context context;
    private File tmpDir;

    /**
     * Lazily created single instance; clear drops it, so the next getInstance starts
     * uninitialised.
     */
    private static AuthorizeManager manager;

    private AuthorizeManager() {
    }

    public static AuthorizeManager getInstance() {
        if (manager == null)
            manager = new AuthorizeManager();
        return manager;
    }

    public static void clear() {
        manager = null;
    }

    public static boolean isInitialized() {
        return manager != null && manager.context != null;
    }

    /**
     * Fixed file names mean each new answer of the same kind overwrites the last.
     */
    private String getAuthorizePath() {
        return tmpDir.getPath() + "/authorizeAsync.xml";
    }

    private String getDeAuthorizePath() {
        return tmpDir.getPath() + "/deAuthorizeAsync.xml";
    }

    /**
     * Does its work only once per instance; after that isInitialized is true. mkdir's result is
     * ignored, so an existing folder is fine.
     */
    public void init() {
        if (!isInitialized()) {
            context = CustomApplication.getContext();
            tmpDir = new File(ProdManager.getInstance().getFilesDir().getPath() + "/tmp");
            tmpDir.mkdir();
        }
    }

    /**
     * Sends the email and password as a URL-encoded POST; the answer file is parsed only after the
     * load reports success. A failed load reaches listener as error 20 with the generic connect
     * message, not the load's own message. If the form can't be encoded, only a log line results
     * and listener is not called.
     */
    public void authorizeAsync(final String name, final String pass, final TaskListener listener) {
        ArrayList<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email", name));
        params.add(new BasicNameValuePair("password", pass));
        try {
            FileLoadTask task = new FileLoadTask("POST", ProdManager.getInstance().getAuthorizeUrl(), getAuthorizePath(), new UrlEncodedFormEntity(params), true);
            task.setFileLoadTaskListener(new TaskListener(listener) {
                @Override
                public void onFinished() {
                    processAuthorizeAsync(name, listener);
                }

                @Override
                public void onError(int errorType, String errorMessage) {
                    String message = context.getString(R.string.error_connect);
                    if (listener != null)
                        listener.onError(20, message);
                }
            });
            // Added at the tail of the serial load queue, so it runs after any loads already
            // waiting.
            AsyncTaskQueue.getLoadInstance().addTask(task, false);
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "authorizeAsync() /Exception: " + e.toString());
        }
    }

    /**
     * Keeps only the trimmed text of the last i and lg elements seen; other elements are read and
     * ignored. The fields are protected so DeAuthorizeParser can reuse them with its own lg rule.
     */
    private class AuthorizeParser extends DefaultHandler {

        protected StringBuilder valBuild = new StringBuilder(300);
        protected boolean OK;
        protected String message;

        // External entities are never loaded from the server answer
        @Override
        public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
            return new InputSource(new StringReader(""));
        }

        /**
         * Each start tag empties the buffer, so endElement sees only the text gathered since the
         * most recent start tag.
         */
        public void startElement(String uri, String localName, String elementName, Attributes attributes) throws SAXException {
            valBuild.setLength(0);
        }

        public void characters(char[] ch, int start, int length) throws SAXException {
            valBuild.append(ch, start, length);
        }

        /**
         * Matches on the qualified name, which a parser from the default, non-namespace-aware
         * SAXParserFactory fills with the plain tag. E.g. <lg> 1 </lg> trims to "1" and sets OK
         * true; any other text leaves it false.
         */
        public void endElement(String uri, String localName, String elementName) throws SAXException {
            String currentValue = valBuild.toString().trim();
            switch (elementName) {
                case "i":
                    message = currentValue;
                    break;
                case "lg":
                    OK = currentValue.equals("1");
                    break;
            }
        }

        public boolean getOK() {
            return OK;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * doInBackground parses the answer file. onPostExecute then runs on the main thread, saves the
     * email and calls listener. Error 20 means the file parsed but lg was not 1, with the i text
     * appended; error 21 means parsing failed, e.g. malformed XML or a missing file.
     */
    private void processAuthorizeAsync(final String name, final TaskListener listener) {
        Log.d(TAG, "processAuthorizeAsync()");
        new AsyncTask<Void, Void, Boolean>() {
            // Read in onPostExecute only when doInBackground returned true, which happens only
            // after it was assigned.
            private volatile AuthorizeParser authorizeParser;

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                    authorizeParser = new AuthorizeParser();
                    sp.parse(new File(getAuthorizePath()), authorizeParser);
                    return true;
                } catch (ParserConfigurationException | SAXException | IOException e) {
                    Log.d(TAG, "processAuthorizeAsync() /Exception: " + e.toString());
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The email is stored before listener hears of success, so onFinished already sees
                // it in AppPref.
                if (success && authorizeParser.getOK())
                    AppPref.getInstance().setEmail(name);

                if (listener != null) {
                    if (success) {
                        if (authorizeParser.getOK())
                            listener.onFinished();
                        else {
                            String message = context.getString(R.string.error_authorize) + "\n" + authorizeParser.getMessage();
                            listener.onError(20, message);
                        }
                    } else {
                        String message = context.getString(R.string.error_authorize) + "\n" + context.getString(R.string.server_bad_answer);
                        listener.onError(21, message);
                    }
                }
            }
        }.execute();
    }

    /**
     * Same flow as authorizeAsync, but only the email is sent, to the de-authorize URL and its own
     * answer file.
     */
    public void deAuthorizeAsync(final String email, final TaskListener listener) {
        ArrayList<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("email", email));
        try {
            FileLoadTask task = new FileLoadTask("POST", ProdManager.getInstance().getDeAuthorizeUrl(), getDeAuthorizePath(), new UrlEncodedFormEntity(params), true);
            task.setFileLoadTaskListener(new TaskListener(listener) {
                @Override
                public void onFinished() {
                    processDeAuthorizeAsync(listener);
                }

                @Override
                public void onError(int errorType, String errorMessage) {
                    String message = context.getString(R.string.error_connect);
                    if (listener != null)
                        listener.onError(20, message);
                }
            });
            AsyncTaskQueue.getLoadInstance().addTask(task, false);
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "deAuthorizeAsync() /Exception: " + e.toString());
        }
    }

    /**
     * Parses like AuthorizeParser, except that OK is true only when lg reads "0".
     */
    private class DeAuthorizeParser extends AuthorizeParser {

        public void endElement(String uri, String localName, String elementName) throws SAXException {
            String currentValue = valBuild.toString().trim();
            switch (elementName) {
                case "i":
                    message = currentValue;
                    break;
                case "lg":
                    OK = currentValue.equals("0");
                    break;
            }
        }
    }

    /**
     * Same flow as processAuthorizeAsync. On success the stored email becomes empty, which makes
     * AuthorizeDialog.onShow focus the email field.
     */
    private void processDeAuthorizeAsync(final TaskListener listener) {
        Log.d(TAG, "processDeAuthorizeAsync()");
        new AsyncTask<Void, Void, Boolean>() {
            private volatile DeAuthorizeParser deAuthorizeParser;

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
                    deAuthorizeParser = new DeAuthorizeParser();
                    sp.parse(new File(getDeAuthorizePath()), deAuthorizeParser);
                    return true;
                } catch (ParserConfigurationException | SAXException | IOException e) {
                    Log.d(TAG, "processDeAuthorizeAsync() /Exception: " + e.toString());
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success && deAuthorizeParser.getOK())
                    AppPref.getInstance().setEmail("");

                if (listener != null) {
                    if (success) {
                        if (deAuthorizeParser.getOK())
                            listener.onFinished();
                        else {
                            String message = context.getString(R.string.error_deauthorize) + "\n" + deAuthorizeParser.getMessage();
                            listener.onError(20, message);
                        }
                    } else {
                        String message = context.getString(R.string.error_deauthorize) + "\n" + context.getString(R.string.server_bad_answer);
                        listener.onError(21, message);
                    }
                }
            }
        }.execute();
    }
}
