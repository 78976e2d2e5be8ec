/*
 * Runs one HTTP request per call on a new background thread and streams the outcome to native code
 * as integer tables, tagged with the split native id. Progress tables carry each chunk of body
 * bytes as it is read, and a done table carries the status code. Any IOException sends a single
 * error table instead. Response headers are flattened into resHeaders while the request runs and
 * cleared when it ends.
 */
package jp.veltavia.sge;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpConnection {
    /**
     * Kind codes, placed third in every table sent back.
     */
    private final static int OnError = 0;
    private final static int OnDone = 1;
    private final static int OnProgress = 2;

    private int nativeClassL;
    private int nativeClassH;
    private String[] resHeaders;

    public HttpConnection(long id) {
        nativeClassL = (int)(id & 0xffffffff);
        nativeClassH = (int)((id >> 32) & 0xffffffff);
    }

    private void request_(String path, String method, String[] header, byte[] body, boolean followRedirects, int timeout) {
        HttpURLConnection http = null;
        try {
            URL url = new URL(path);
            http = (HttpURLConnection)url.openConnection();
            http.setRequestMethod(method);
            http.setInstanceFollowRedirects(followRedirects);
            http.setConnectTimeout(timeout);
            http.setReadTimeout(timeout);

            // header holds name and value in consecutive slots, so its length must be even.
            for (int i=0; i<header.length; i+=2) {
                http.setRequestProperty(header[i], header[i+1]);
            }

            // The body is written before connect(). getOutputStream already opens the connection,
            // so the later connect() has nothing left to do.
            if (body != null) {
                http.setDoOutput(true);
                OutputStream os = http.getOutputStream();
                os.write(body);
                os.flush();
                os.close();
            }

            Debug.logI("HttpConnection: " + http.getRequestMethod() + " " + path);
            http.connect();
            int code = http.getResponseCode();
            Debug.logI("ResponseCode: " + code + " - " + http.getResponseMessage());

            Map<String, List<String>> headers = http.getHeaderFields();
            // Stored as key, value pairs; several values for one key are joined with newlines.
            resHeaders = new String[headers.size() * 2];
            int ix = 0;
            for (String key : headers.keySet()) {
                StringBuilder value = new StringBuilder();
                for (String v : headers.get(key)) {
                    if (value.length() > 0) {
                        value.append("\n");
                    }
                    value.append(v);
                }
                resHeaders[ix++] = key;
                resHeaders[ix++] = value.toString();
            }

            final InputStream is;
            // For 4xx and 5xx codes the body is read from the error stream, because getInputStream
            // throws on those codes.
            if (code / 100 == 4 || code / 100 == 5) {
                is = http.getErrorStream();
            } else {
                is = http.getInputStream();
            }

            BufferedInputStream bis = new BufferedInputStream(is, 4096);
            byte[] buf = new byte[4096];
            int downloaded = 0;
            int length;
            int size = http.getContentLength();
            if (size < 0) {
                Debug.logI("コンテンツのサイズが取得出来ない為、進行度は 0 になります。");
            }
            // Each read yields up to 4096 bytes, and buf is reused, so only the first length bytes
            // of each array sent are current. Percent is downloaded / size * 100, truncated: 1024
            // of 4096 bytes gives 25. Without a Content-Length, percent stays 0 and the size slot
            // holds the chunk length.
            while ((length = bis.read(buf)) != -1) {
                downloaded += length;
                int[] result = {
                        nativeClassL,
                        nativeClassH,
                        OnProgress,
                        size < 0 ? 0 : (int)(downloaded * 1f / size * 100),
                        size < 0 ? length : size,
                        length,
                };
                JNI.onListenerResult(result, buf);
            }
            bis.close();
            is.close();

            int[] result = {
                    nativeClassL,
                    nativeClassH,
                    OnDone,
                    code,
            };
            JNI.onListenerResult(result);
        } catch (IOException e) {
            // An IOException at any step, even before headers are read, sends only the error code,
            // with no status.
            Debug.printStackTrace(e);

            int[] result = {
                    nativeClassL,
                    nativeClassH,
                    OnError,
            };
            JNI.onListenerResult(result);
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
        // Cleared after done or error is sent, so getResponseHeaderFields returns null outside a
        // running request. A second request on the same object overwrites the array.
        resHeaders = null;
    }

    //------------------------------------------------------------------------------------

    //ヘッダーの取得
    public String[] getResponseHeaderFields() {
        return resHeaders;
    }

    /**
     * Returns at once; results arrive only through the native callbacks.
     */
    public void request(final String path, final String method, final String[] header, final byte[] body, final boolean followRedirects, final int timeout) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                request_(path, method, header, body, followRedirects, timeout);
            }
        }).start();
    }
}
