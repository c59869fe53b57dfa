package com.vallenex.android.interfaces;

import com.vallenex.android.utils.ItvLog;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This interface performs HTTP requests against the back end and returns the {@link HttpResponse} of each request.
 */
public interface Communicator {

    // connection timeouts in milliseconds; setConnectionTimeout may be used to
    // set a timeout other than DEFAULT_TIMEOUT.
    int SHORT_TIMEOUT   = (int) TimeUnit.SECONDS.toMillis(10);
    /**
     * Each timeout is the whole seconds value converted to milliseconds and narrowed to int, e.g.
     * 30 s becomes 30000; all three fit easily in an int.
     */
    int MEDIUM_TIMEOUT  = (int) TimeUnit.SECONDS.toMillis(30);
    int DEFAULT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(60);

    /**
     * Performs an HTTP GET request.
     *
     * @param url          {@link URL} of the http request
     * @param headerParams {@link Map} of header params
     * @return {@link HttpResponse}
     */
    HttpResponse get(URL url, final Map<String, String> headerParams) throws IOException;

    /**
     * Performs an HTTP POST request.
     *
     * @param url          {@link URL} of the http request
     * @param headerParams {@link Map} of header params
     * @return {@link HttpResponse}
     */
    HttpResponse post(URL url, final Map<String, String> headerParams, String json) throws IOException;

    /**
     * Performs an HTTP PUT request.
     *
     * @param url          {@link URL} of the http request
     * @param headerParams {@link Map} of header params
     * @return {@link HttpResponse}
     */
    HttpResponse put(URL url, final Map<String, String> headerParams, String json) throws IOException;

    /**
     * Performs an HTTP DELETE request.
     *
     * @param url          {@link URL} of the http request
     * @param headerParams {@link Map} of header params
     * @return {@link HttpResponse}
     */
    HttpResponse delete(URL url, final Map<String, String> headerParams) throws IOException;

    /**
     * Sets the connection timeout in milliseconds.
     *
     * @param timeout the timeout in milliseconds
     */
    void setConnectionTimeout(int timeout);

    /**
     * Class wrapping HttpURLConnection responses. read() method is provided to get the text response. stream can be used
     * instead of the text response in cases where the {@link InputStream} must be passed to other resources.
     * <p>
     * Client code is responsible to close() the stream if they don't call {@link #read()}. For convenience this class is
     * {@link java.io.Closeable}, so if {@link #read()} is not called it will be closed when exiting the try-with-resources block of its creation.
     */
    class HttpResponse implements Closeable {
        /**
         * The raw HTTP status code; isSuccess treats only 200 to 299 as success.
         */
        public final int code;
        /**
         * May be null; read() then returns an empty body and close() skips the stream.
         */
        public final InputStream stream;

        /**
         * Stays null until read() first runs, so toString shows "null" for a body that was never
         * read.
         */
        private String body = null;

        /**
         * May be null; every header and URL accessor then returns null instead of throwing.
         */
        private final HttpURLConnection connection;
        private final String mimeType;
        private final String contentEncoding;

        public HttpResponse(int code, InputStream stream, HttpURLConnection connection, String contentEncoding, String mimeType) {
            this.code = code;
            this.stream = stream;
            this.contentEncoding = contentEncoding;
            this.mimeType = mimeType;
            this.connection = connection;
        }
        /**
         * Takes the encoding and content type from the connection at construction, before close()
         * can disconnect it.
         */
        public HttpResponse(int code, InputStream stream, HttpURLConnection connection) {
            this(code,
                 stream,
                 connection,
                 connection != null ? connection.getContentEncoding() : null,
                 connection != null ? connection.getContentType() : null);
        }

        /**
         * Reads the whole response body and closes the response. Consecutive calls return the same result.
         *
         * @return the response body as a String, empty if there is no stream or reading failed
         */
        public String read() {
            // The null check makes read() run once; later calls return the cached body without
            // touching the closed stream.
            if (body == null) {
                // Set before reading so a failed read still leaves a non-null, empty body.
                body = ""; // very important so calling read() again does not throw an NPE
                if (stream != null) {
                    try {
                        char[] buffer = new char[1024];
                        StringBuilder builder = new StringBuilder();
                        // Uses the platform default charset, not the response's content encoding
                        // or charset.
                        InputStreamReader reader = new InputStreamReader(stream);
                        int read = reader.read(buffer, 0, buffer.length);
                        // A read of zero or -1 ends the loop, so the whole body is appended up to
                        // end of stream.
                        while (read > 0) {
                            builder.append(buffer, 0, read);
                            read = reader.read(buffer, 0, buffer.length);
                        }
                        body = builder.toString();
                    } catch (IOException e) {
                        // A failed read keeps the empty body set above; the partial text in
                        // builder is dropped.
                        ItvLog.w(getClass().getSimpleName(), e.toString());
                    } finally {
                        try {
                            // Runs whether or not the read failed, so read() always releases the
                            // stream and connection.
                            close();
                        } catch (IOException e) {
                            ItvLog.w(getClass().getSimpleName(), "closing response failed " +e.toString());
                        }
                    }
                }
            }
            return body;
        }

        @Override
        public String toString() {
            // The body appears only after read() has run; before that it prints as "null".
            return code + " :: " + body;
        }

        /**
         * Final so subclasses cannot skip the disconnect or the order of the steps below.
         */
        @Override
        public final void close() throws IOException {
            IOException exception = null;
            // The stream close error is held back so that disconnect still runs before it is
            // rethrown.
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException e) {
               exception = e;
            }

            if (connection != null) {
                connection.disconnect();
            }

            if (exception != null)
                throw exception;
        }

        public String getMimeType() {
            // Uses the stored value first and falls back to asking the connection only when it is
            // null.
            return mimeType != null ? mimeType : (connection != null ? connection.getContentType() : null);
        }

        public String getContentEncoding() {
            return contentEncoding != null ? contentEncoding : (connection != null ? connection.getContentEncoding() : null);
        }

        public boolean isSuccess() {
            return code >= 200 && code < 300;
        }

        public String getHeaderField(String name) {
            return connection != null ? connection.getHeaderField(name) : null;
        }

        public Map<String, List<String>> getHeaderFields() {
            return connection != null ? connection.getHeaderFields() : null;
        }

        public URL getConnectionUrl() {
            return connection != null ? connection.getURL() : null;
        }
    }
}
