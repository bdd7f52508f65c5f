/*
 * Runs one HTTP or HTTPS request per call on a new background thread with the Apache HttpClient.
 * The outcome goes to an optional ResultCallback, an optional Handler, or both. createRequest
 * builds a client with createHttpClient, sends parameters as a form body for POST or a query
 * string for GET, starts the thread and returns the request so the caller can abort it. The
 * response handler decides success from the status code and, for JSON, from readJson. buildResult
 * and dispatchResult package and deliver every outcome under KEY_SUCCESS or KEY_FAILURE, and each
 * client is shut down after its single request.
 */
package com.lanravex.android.arc.util;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanravex.android.arc.RemoteControlApplication;
import com.lanravex.android.arc.ssl.TrustAllSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class HttpHelper {
    static final private Logger logger = Logger.getLogger(HttpHelper.class);

    /**
     * Tags which call a Result belongs to; it is copied into the Result unchanged and plays no
     * part in building the request.
     */
    public enum RequestType {
        getControlList,
        preProcRemoteStart,
        lockerDefaultLoad,
        getMobleBinaryCore,
        endRemoteResult,
        getRegistDeviceInfo,
        registDeivce,
    }

    /**
     * Methods run on whichever thread dispatches the result. Setup failures run on the caller's
     * thread and network outcomes on the worker thread, so UI work belongs in a Handler or must be
     * posted.
     */
    public interface ResultCallback {
        void onSuccess(final Result result);

        void onFailure(final Result result);
    }

    /**
     * data holds the parsed JSONObject after a JSON success and is null otherwise; extras is the
     * caller's bundle, passed back untouched.
     */
    public static class Result {
        public RequestType requestType;
        public Object data;
        public Bundle extras;
    }

    /**
     * Builds a new client on every call. new URL validates the string first, so a malformed URL
     * fails here before the scheme check.
     */
    public static HttpClient createHttpClient(String sURL, boolean bAllowSelfSignedSSL) {
        HttpClient mClient = null;

        try {
            URL url = new URL(sURL);

            logger.debug("[https] request url >> " + sURL);

            if (sURL.toLowerCase().startsWith("https")) {

                // Loading with a null stream initializes an empty key store of the default type.
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                trustStore.load(null, null);

                SSLSocketFactory sslSocketFactory = null;

                if (bAllowSelfSignedSSL) {
                    // Allow detection against SelfSigned SSL Certs on socket layer
                    sslSocketFactory = new TrustAllSocketFactory(trustStore);
                    sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                } else {
                    // Reject detection against SelfSigned SSL Certs on socket layer
                    sslSocketFactory = SSLSocketFactory.getSocketFactory();
                }

                // URL 에 port 가 없으면 기본 port 사용
                int sslPort = 443;
                // URL.getPort returns -1 when the URL names no port, so 443 is kept in that case.
                if (url.getPort() > 0) {
                    sslPort = url.getPort();
                }
                logger.debug("[https] request >> sslPort:" + sslPort);

                // The registry holds only the https scheme on the chosen port, and
                // SingleClientConnManager manages a single connection for this client.
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                Scheme https = new Scheme("https", sslSocketFactory, sslPort);

                schemeRegistry.register(https);

                HttpParams params = new BasicHttpParams();

                SingleClientConnManager mgr = new SingleClientConnManager(params, schemeRegistry);

                mClient = new DefaultHttpClient(mgr, params);
            } else {
                // Http
                logger.debug("[http] request >>");
                // Plain HTTP uses the library's default client and connection manager.
                mClient = new DefaultHttpClient();
            }
        } catch (Throwable e) {
            // Any failure, checked ones included, leaves unchanged through sneakyThrow even though
            // this method declares no exceptions; the throw keyword is never reached.
            throw sneakyThrow(e);
        }

        return mClient;
    }

    /**
     * [Description] : HttpBase request 생성(Get/Post(UTF-8))
     *
     * @param handler 요청 때린 곳의  handler
     * @param url 요청 데이터 전송 url
     * @param postParams 요청 parameter 들 (Post 면 form entity, Get 이면 query string)
     * @param bPost <code>true</code> for Post or <code>false</code> for Get
     * @return 생성된 요청, 생성 실패시 null
     */
    public static HttpRequestBase createRequest(Context context, Handler handler, RequestType requestType, ResponseFormat responseFormat,
                                                String url, List<NameValuePair> postParams, boolean bPost) {
        // Defaults are a 30-second timeout, UTF-8 form encoding, no callback and no extras, so
        // results reach only the handler.
        return createRequest(context, handler, requestType, responseFormat, url, postParams, bPost, 30000, "utf-8", null, null);
    }

    /**
     * HttpRequestBase 를 생성후 http 통신을 한다.
     *
     */
    public static HttpRequestBase createRequest(final Context context,
                                                final Handler handler,
                                                final RequestType requestType,
                                                final ResponseFormat responseFormat,
                                                final String url,
                                                final List<NameValuePair> params,
                                                final boolean usePost,
                                                int timeoutConnection,
                                                final String encoding,
                                                final ResultCallback callback,
                                                final Bundle extras) {

        // The application config decides which socket factory createHttpClient uses; the
        // application context must be a RemoteControlApplication.
        HttpClient mClient;
        final HttpRequestBase request;
        try {
            // create http client
            mClient = HttpHelper.createHttpClient(url, ((RemoteControlApplication)context.getApplicationContext()).getConfig().isAllowSelfSignedSsl());

            HttpParams httpParams = mClient.getParams();

            // The same value, in milliseconds, limits both connecting and each wait for socket
            // data.
            HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParams, timeoutConnection);

            // http 요청(get or post) 시 파라미터 넘기는 방식 분기
            if (usePost) {
                HttpPost httpPost = new HttpPost(url);
                if (params != null) {
                    // An unknown encoding throws UnsupportedEncodingException, which the catch
                    // below turns into a failure result. A POST with null params is sent without a
                    // body.
                    UrlEncodedFormEntity entityRequest = new UrlEncodedFormEntity(params, encoding);
                    httpPost.setEntity(entityRequest);
                }

                request = httpPost;
            } else { // Get

                // For GET the encoding argument is unused. Uri.Builder percent-encodes each name
                // and value and appends them after any query already in url.
                Uri.Builder uriBuilder = Uri.parse(url).buildUpon();

                if (params != null) {
                    for (NameValuePair pair : params) {
                        uriBuilder.appendQueryParameter(pair.getName(), pair.getValue());
                    }
                }

                request = new HttpGet(uriBuilder.build().toString());
            }
        } catch (Exception e) {
            // Setup failures are reported synchronously, before any thread starts. Null is
            // returned, so the caller has nothing to abort.
            logger.debug("", e);
            dispatchResult(handler, callback, KEY_FAILURE, buildResult(requestType, null, extras));
            return null;
        }

        // The request runs on a new, unpooled thread; the method returns the request object at
        // once.
        new Thread() {
            @Override
            public void run() {
                if (url == null) {
                    throw new NullPointerException(">> uri is null");
                }

                try {
                    ResponseHandler<Object> rh = new ResponseHandler<Object>() {
                        public Object handleResponse(HttpResponse response) throws IOException {
                            // 통신 결과 코드 가져오기 ==>> 200(실패없음) / 404(파일 not found) etc.
                            logger.debug("[req] url:" + request.getURI().toString() + " [res] code:" + response.getStatusLine().getStatusCode());

                            // Only status 200 is success; any other code, 201 or 204 included,
                            // dispatches a failure with null data.
                            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                                // With NONE the body is never read. With JSON, an empty or
                                // malformed body makes readJson return null, and the result
                                // becomes a failure.
                                if (ResponseFormat.NONE == responseFormat) {
                                    dispatchResult(handler, callback, KEY_SUCCESS, buildResult(requestType, null, extras));
                                } else if (ResponseFormat.JSON == responseFormat) {
                                    JSONObject jsonObject = readJson(response.getEntity().getContent());
                                    dispatchResult(handler, callback, jsonObject != null ? KEY_SUCCESS : KEY_FAILURE, buildResult(requestType, jsonObject, extras));
                                }

                            } else {
                                dispatchResult(handler, callback, KEY_FAILURE, buildResult(requestType, null, extras));
                            }

                            // The returned value is not used by the caller of execute.
                            return response;
                        }
                    };

                    // Results are dispatched from inside the response handler, so callbacks run on
                    // this worker thread during execute.
                    mClient.execute(request, rh, (HttpContext) null);

                } catch (Exception e) {
                    logger.debug("", e);

                    // When the caller has aborted the request, execute throws and no failure is
                    // dispatched; timeouts and other I/O errors do report failure.
                    if (request.isAborted() == false) {
                        dispatchResult(handler, callback, KEY_FAILURE, buildResult(requestType, null, extras));
                    }
                } finally {
                    try {
                        if (mClient != null) {
                            // Shutting down the connection manager closes its connection, so this
                            // client cannot serve another request; errors from shutdown are
                            // ignored.
                            mClient.getConnectionManager().shutdown();
                        }
                    } catch (Exception ioe) {
                    }
                }
            }
        }.start();

        return request;
    }

    /**
     * @param extras JSON 파싱시 불필요한 값들을 임시로 저장 하기 위해서 사용됨
     */
    public static HttpRequestBase createRequest(final Context context,
                                                final Handler handler,
                                                final RequestType requestType,
                                                final ResponseFormat responseFormat,
                                                final String url,
                                                final List<NameValuePair> params,
                                                final boolean usePost,
                                                final Bundle extras) {
        // Same defaults as the short overload, but carries extras through to the Result.
        return createRequest(context, handler, requestType, responseFormat, url, params, usePost, 30000, "utf-8", null, extras);
    }

    /**
     * [Description] : 요청들어온 부분의 json 으로 파싱
     *
     * @param is 입력 stream
     */
    public static JSONObject readJson(InputStream is) {
        JSONObject data = null;

        try {

            // Buffers the whole stream in memory, then decodes it as UTF-8 whatever charset the
            // response declares, and trims surrounding whitespace.
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            int nLength = 0;
            byte[] b = new byte[8192];

            while ((nLength = is.read(b)) != -1) {
                sb.write(b, 0, nLength);
            }

            // Only a JSON object parses. A top-level array, or any read or parse failure, leaves
            // data null, and the stream is closed on every path.
            data = new JSONObject(sb.toString("UTF-8").trim());

        } catch (Exception e) {
            logger.debug("", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        return data;
    }

    public static enum ResponseFormat {
        NONE, JSON
    }

    /**
     * These serve both as Message.what values and as the switch keys that pick the callback
     * method.
     */
    public static final int KEY_SUCCESS = 10563875;
    public static final int KEY_FAILURE = 10563876;

    private static Result buildResult(RequestType requestType, Object data, Bundle extras) {
        Result result = new Result();
        result.requestType = requestType;
        result.data = data;
        result.extras = extras;
        return result;
    }

    /**
     * Callback and handler are independent; either, both or neither may be given. The callback
     * runs immediately on the current thread. The handler receives a Message with the Result in
     * obj, processed later on the handler's own thread.
     */
    private static void dispatchResult(Handler handler, ResultCallback callback, int key, Result result) {
        if(callback != null) {
            switch (key) {
                case KEY_SUCCESS:
                    callback.onSuccess(result);
                    break;
                case KEY_FAILURE:
                    callback.onFailure(result);
                    break;
            }
        }

        if(handler != null) {
            Message message = handler.obtainMessage(key);
            message.obj = result;
            message.sendToTarget();
        }
    }

    // checked exception 을 선언 없이 그대로 다시 던진다
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T a no-op, so the original throwable propagates as is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    public static TrustManager[] trustAllManagers = new TrustManager[] { new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] pchain, String pauthType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] pchain, String pauthType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    } };

}
