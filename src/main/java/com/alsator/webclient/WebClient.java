/*
 * Runs one HTTP request on an AsyncTask worker thread and reports start, download progress and
 * completion to an IWebClientListener through the AsyncTask callbacks, which run on the UI thread.
 * Callers pass the URL, mode and listener to the constructor, then may set headers, form fields, a
 * file, the timeout and the method before execute, because doInBackground reads those fields. The
 * request body is written either as multipart/form-data or as url-encoded pairs, and in Upload
 * mode the file is added as a multipart part. A 2xx response is streamed into the file (Download
 * mode with a file) or into memory and returned as a string, and the status code is kept for
 * getResponseCode.
 */
package com.alsator.webclient;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The type arguments mean no execute parameters, Integer progress values in percent, and a String
 * result that is handed to the listener.
 */
public class WebClient extends AsyncTask<Void, Integer, String> {
    private String _url;
    private HashMap<String, String> _postData;
    private HashMap<String, String> _headers;
    private PostMethods _postMethod;
    private RequestMethods _requestMethod;
    private int _timeout;
    private Modes _mode;
    private final String lineEnd = "\r\n";
    private final String twoHyphens = "--";
    /**
     * Each multipart part starts with twoHyphens + boundary + lineEnd, and the body ends with
     * twoHyphens + boundary + twoHyphens. The value must match the boundary placed in the
     * Content-Type header.
     */
    private final String boundary = "*****";
    /**
     * Caps each upload read at 1048576 bytes (1 MiB).
     */
    private final int _maxBufferSize = 1 * 1024 * 1024;
    /**
     * Stays 0 until a server answers, so a request that fails before getting a response leaves it
     * unchanged.
     */
    private int _responseCode;
    private IWebClientListener _listener;
    /**
     * Source of the upload in Upload mode and destination of the body in Download mode. When it is
     * null, a downloaded body is returned as a string instead.
     */
    private File _file;
    private Object _tag;

    /**
     * Defaults are a multipart body, Auto method choice and a 10000 ms timeout.
     */
    public WebClient(String url, Modes mode, IWebClientListener listener) {
        this._postData = new HashMap<String, String>();
        this._headers = new HashMap<String, String>();
        this._url = url;
        this._mode = mode;
        this._postMethod = WebClient.PostMethods.MultipartFormData;
        this._requestMethod = RequestMethods.Auto;
        this._listener = listener;
        this._timeout = 10000;
    }

    public File getFile() {
        return _file;
    }

    public void setFile(File file) {
        this._file = file;
    }

    public Object getTag() {
        return _tag;
    }

    public void setTag(Object tag) {
        this._tag = tag;
    }

    public int getTimeout() {
        return _timeout;
    }

    /**
     * Milliseconds, applied separately to the connect timeout and the read timeout.
     */
    public void setTimeout(int _timeout) {
        this._timeout = _timeout;
    }

    public PostMethods getPostMethod() {
        return _postMethod;
    }

    public void setPostMethod(PostMethods _postMethod) {
        this._postMethod = _postMethod;
    }

    public void setRequestMethod(RequestMethods _requestMethod) {
        this._requestMethod = _requestMethod;
    }

    /**
     * A repeated key replaces the earlier value, and the fields are written in HashMap iteration
     * order, not insertion order.
     */
    public void addPostData(String key, String value) {
        this._postData.put(key, value);
    }

    /**
     * Headers are applied before the default Content-Type is chosen, so a caller's Content-Type is
     * kept as given.
     */
    public void addHeader(String key, String value) {
        this._headers.put(key, value);
    }

    public int getResponseCode() {
        return _responseCode;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            URL url = new URL(this._url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx answer falls outside the 2xx check and produces
            // a null result.
            connection.setInstanceFollowRedirects(false);
            connection.setDoInput(true);
            connection.setReadTimeout(this._timeout);
            connection.setConnectTimeout(this._timeout);
            connection.setRequestMethod(this.getRequestMethod());

            for (String key : this._headers.keySet()) {
                String value = this._headers.get(key);
                connection.setRequestProperty(key, value);
            }

            // A body is written when form fields exist or in Upload mode; otherwise the request is
            // sent without one.
            if (this._postData.size() > 0 || WebClient.this._mode == Modes.Upload) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Connection", "Keep-Alive");

                // Returns the caller's header set in the loop above, or null when there was none.
                String contentType = connection.getRequestProperty("Content-Type");
                if (contentType == null) {
                    if (WebClient.this._postMethod == WebClient.PostMethods.MultipartFormData || WebClient.this._mode == Modes.Upload) {
                        contentType = "multipart/form-data;boundary=" + this.boundary;
                    } else {
                        contentType = "application/x-www-form-urlencoded;";
                    }

                    connection.setRequestProperty("Content-Type", contentType);
                }

                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                if (this._postData.size() > 0) {
                    int i = 0;
                    // The counter i puts "&" before every field after the first; for example
                    // {a:"1", b:"x y"} becomes "a=1&b=x+y", in map order.
                    for (String namekey : this._postData.keySet()) {
                        if (WebClient.this._postMethod == WebClient.PostMethods.MultipartFormData) {
                            outputStream.writeBytes(this.twoHyphens + this.boundary + this.lineEnd);
                            outputStream.writeBytes("Content-Disposition: form-data; name=\"");
                            // Multipart names and values go out as raw UTF-8 bytes without
                            // escaping.
                            outputStream.write(namekey.getBytes("UTF-8"));
                            outputStream.writeBytes("\"");
                            outputStream.writeBytes(this.lineEnd);
                            outputStream.writeBytes(this.lineEnd);
                            outputStream.write(this._postData.get(namekey).getBytes("UTF-8"));
                            outputStream.writeBytes(this.lineEnd);
                        } else {
                            if (i > 0) {
                                outputStream.writeBytes("&");
                            }

                            // For an empty key, the value is written as-is without encoding or
                            // "=", so a string such as "x=1&y=2" lands in the body verbatim.
                            if (!namekey.equals("")) {
                                outputStream.writeBytes(URLEncoder.encode(namekey, "UTF-8"));
                                outputStream.writeBytes("=");
                                outputStream.writeBytes(URLEncoder.encode(this._postData.get(namekey), "UTF-8"));
                            } else {
                                // DataOutputStream.writeBytes keeps only the low eight bits of
                                // each char.
                                outputStream.writeBytes(this._postData.get(namekey));
                            }
                        }

                        i++;
                    }
                }

                // upload file
                if (WebClient.this._mode == Modes.Upload) {
                    // The file part uses the field name "uploadedfile" and the file's own name as
                    // filename.
                    outputStream.writeBytes(this.twoHyphens + this.boundary + this.lineEnd);
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + WebClient.this._file.getName() + "\"" + this.lineEnd);
                    outputStream.writeBytes(this.lineEnd);

                    FileInputStream fileInputStream = new FileInputStream(this._file);
                    // The chunk size follows available(). For a 2.5 MiB file this reads 1 MiB, 1
                    // MiB and 0.5 MiB, and then available() is 0, so read returns 0 and the loop
                    // stops. An empty file never enters the loop.
                    int bytesAvailable = fileInputStream.available();
                    int bufferSize = Math.min(bytesAvailable, this._maxBufferSize);
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                        bytesAvailable = fileInputStream.available();
                        bufferSize = Math.min(bytesAvailable, this._maxBufferSize);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    }
                    fileInputStream.close();

                    // The CRLF ends the file part before the closing delimiter.
                    outputStream.writeBytes(lineEnd);
                }

                if (WebClient.this._postMethod == WebClient.PostMethods.MultipartFormData ||WebClient.this._mode == Modes.Upload) {
                    outputStream.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.lineEnd);
                }
            } else {
                // getResponseCode would also connect implicitly; here the bodyless request is
                // connected explicitly.
                connection.connect();
            }

            // Sends the request if that has not happened yet and blocks until the status line
            // arrives.
            this._responseCode = connection.getResponseCode();
            if (this._responseCode >= 200 && this._responseCode < 300) {
                InputStream input = null;
                OutputStream output = null;
                int bytesRead = 0;
                // Is -1 when the server sends no length, and in that case no progress is
                // published.
                int totalLength = connection.getContentLength();

                input = connection.getInputStream();
                input = new BufferedInputStream(input);

                if (this._file != null && this._mode == Modes.Download) {
                    output = new FileOutputStream(this._file);
                } else {
                    output = new ByteArrayOutputStream();
                }

                byte data[] = new byte[1024];
                long total = 0;

                while ((bytesRead = input.read(data)) != -1) {
                    total += bytesRead;
                    if (totalLength > 0)
                        this.publishProgress((int)((total * 100) / totalLength));
                    output.write(data, 0, bytesRead);
                }

                output.flush();

                String responseData = null;
                // A string is produced only when the body went to the ByteArrayOutputStream.
                // Download mode with a file returns null even on success.
                if (this._file == null || this._mode == Modes.Upload) {
                    // Decodes the bytes with the platform default charset.
                    responseData = ((ByteArrayOutputStream)output).toString();
                }

                output.close();
                input.close();
                return responseData;
            }
        } catch (Exception e) {
            // Any exception is logged at debug level and ends with a null result.
            Log.d("WebClient", e.getMessage() != null ? e.getMessage() : "unknown error");
        }

        return null;
    }

    /**
     * Auto becomes GET when no form fields were added and POST otherwise; explicit choices map to
     * their names.
     */
    private String getRequestMethod() {
        RequestMethods method = this._requestMethod;
        if (this._requestMethod == RequestMethods.Auto) {
            if (this._postData.size() == 0) {
                method = RequestMethods.GET;
            } else {
                method = RequestMethods.POST;
            }
        }

        if (method == RequestMethods.POST) {
            return "POST";
        } else if (method == RequestMethods.PUT) {
            return "PUT";
        } else if (method == RequestMethods.DELETE) {
            return "DELETE";
        } else {
            return "GET";
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground; the listener given to the constructor must
        // not be null.
        _listener.onWebClientStarted(this);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // progress[0] is a percentage from 0 to 100.
        _listener.onWebClientProgressChanged(this, progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // result is null after an exception, after a non-2xx status, or after a download into a
        // file.
        _listener.onWebClientCompleted(this, result);
    }

    public enum PostMethods {
        MultipartFormData,
        ApplicationXWWWFormUrlencoded
    }

    public enum RequestMethods {
        Auto,
        POST,
        GET,
        PUT,
        DELETE
    }

    public enum Modes {
        Download,
        Upload
    }
}
