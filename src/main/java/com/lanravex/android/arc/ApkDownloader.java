/*
 * Downloads a package file over HTTP POST on a background AsyncTask and streams it to savePath
 * while a ProgressDialog shows the bytes received, then hands the file on for installation. The
 * constructor builds the single DownloadTask, execute passes the URL as the first parameter, and
 * cancel stops the copy at the next chunk. onPreExecute resets and shows the dialog, and
 * downloadFile writes the file through the shared saveFile and outputStream fields. onPostExecute
 * removes other packages with the same suffix, then routes the saved file to
 * UserAcceptNumActivity, InitActivity or a direct install through ModuleLoader.
 */
package com.lanravex.android.arc;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.Formatter;

import com.lanravex.android.arc.util.FileUtils;
import com.lanravex.android.arc.util.HttpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ApkDownloader {

    private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(ApkDownloader.class);
    String savePath;
    String apkInstallPath;
    ProgressDialog progressDialog;
    Context context;
    int requestId;
    /**
     * Created once in the constructor; AsyncTask allows one execute per instance, so each
     * ApkDownloader performs a single download.
     */
    DownloadTask task;
    File saveFile;
    /**
     * Opened inside the response handler and closed again in downloadFile's finally block, which
     * is why it is a field rather than a local.
     */
    FileOutputStream outputStream;
    String apkSuffix;

    public ApkDownloader(Context context, ProgressDialog progressDialog, int requestId, String savePath, String apkInstallPath, String apkSuffix){
        this.context = context;
        this.progressDialog = progressDialog;
        this.requestId = requestId;
        this.savePath = savePath;
        this.apkInstallPath = apkInstallPath;
        this.apkSuffix = apkSuffix;
        task = new DownloadTask();
    }

    public void cancel(){
        // Passing true interrupts the worker; the read loop also checks isCancelled before every
        // chunk, aborts the request and returns false.
        task.cancel(true);
    }

    public void execute(Object ... parameter){
        // parameter[0] must be the download URL as a String, because downloadFile casts it.
        task.execute(parameter);
    }

    private class DownloadTask extends AsyncTask<Object, Integer, Object>{

        /**
         * Returns TRUE after the whole body is written and FALSE on a non-200 status or
         * cancellation. When an exception is thrown it returns null, after deleting whatever
         * exists at savePath.
         */
        protected Boolean downloadFile(Object... urls) {
            LOG.debug("# doInBackground");
            String url = (String) urls[0];
            HttpClient client = null;
            try {
                client = HttpHelper.createHttpClient(url, ((RemoteControlApplication) context.getApplicationContext()).getConfig().isAllowSelfSignedSsl());
                HttpParams httpParameters = client.getParams();
                // Both the connect timeout and the socket read timeout are 30000 ms, so a transfer
                // that receives no data for 30 seconds ends in an exception.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
                HttpConnectionParams.setSoTimeout(httpParameters, 30000);
                final HttpPost post = new HttpPost(url);
                LOG.debug("# url :" + url);
                LOG.debug("# saveFilePath :" + savePath);
                LOG.debug("# apkInstallFilePath :" + apkInstallPath);
                return (Boolean) client.execute(post, new ResponseHandler<Object>() {
                    @Override
                    public Object handleResponse(HttpResponse response) throws IOException {
                        LOG.debug("# handleResponse " +  response.getStatusLine().getStatusCode());
                        HttpEntity entity = response.getEntity();
                        InputStream is = response.getEntity().getContent();
                        if (response.getStatusLine().getStatusCode() == 200) {
                            // Narrowed to int and used both as the dialog maximum and as the total
                            // sent with each progress update.
                            int apkSize = (int) entity.getContentLength();
                            progressDialog.setMax(apkSize);
                            saveFile = new File(savePath);
                            outputStream = new FileOutputStream(saveFile);
                            long totalReadSize = 0;
                            // Copies in 4096-byte chunks; when every read fills the buffer, a
                            // 10000-byte body publishes progress at 4096, 8192 and 10000.
                            byte[] buffer = new byte[4096];
                            int readSize;
                            while((readSize = is.read(buffer)) != -1){
                                if(isCancelled()){
                                    post.abort();
                                    if(outputStream != null){
                                        outputStream.close();
                                    }
                                    return false;
                                }
                                totalReadSize += readSize;
                                // Hands the running total and the full size to onProgressUpdate on
                                // the UI thread, where values[0] and values[1] are read in that
                                // order.
                                publishProgress((int) totalReadSize, apkSize);
                                outputStream.write(buffer, 0, readSize);
                            }
                        } else {
                            // Any other status aborts the request before the file at savePath is
                            // created.
                            post.abort();
                            return false;
                        }
                        return true;
                    }
                });
            }catch (Exception ex){
                ex.printStackTrace();
                File file = new File(savePath);
                if(file.exists()){
                    file.delete();
                }
            }finally {
                // Runs on every path, including the handler's early returns, so the connection
                // manager is shut down and the stream closed; failures here are ignored.
                try {
                    client.getConnectionManager().shutdown();
                } catch (Exception ignore) {
                }
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (Exception ignore) {
                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] parameter) {
            return downloadFile(parameter);
        }

        @Override
        protected void onPostExecute(Object result) {
            final File savedFile = new File(savePath);
            File parentFile = new File(savePath).getParentFile();
            // other packages go only once this one is saved; a failed download leaves no file, which the callers report
            if(Boolean.TRUE.equals(result) && parentFile.exists()){
                File[] apkFiles = parentFile.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        // Keeps only the file just downloaded: with savePath ending in "b.apk" and
                        // suffix ".apk", a leftover "a.apk" in the same folder is deleted.
                        return filename.endsWith(apkSuffix) && !filename.equals(savedFile.getName());
                    }
                });
                for(File file : apkFiles){
                    file.delete();
                }
            }

            // Dismissed before any result handling, whether the download succeeded or not.
            progressDialog.dismiss();
            final File apkFile = new File(apkInstallPath);

            // UserAcceptNumActivity 에서 설치 요청
            if(context instanceof UserAcceptNumActivity){
                ((UserAcceptNumActivity)context).requestInstall(requestId, savePath, apkFile.getName());
            }else if(context instanceof InitActivity){
                ((InitActivity)context).installFromPrivateFile(requestId, savePath, apkFile.getName());
            }else {
                // 다운로드시 즉시 apk install 화면 요청인 경우
                try {
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    // openFileInput looks the name up in the context's private files directory, so
                    // this copy finds the download only when savePath lies there. Any failure is
                    // printed and the install is skipped.
                    FileUtils.copyStream(context.openFileInput(savedFile.getName()), new FileOutputStream(apkFile));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
                // Installs from the copy at apkInstallPath, not from savePath.
                ModuleLoader.installFromFile(context, apkFile);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Starts the bar at zero with no maximum until the first chunk sets one.
            progressDialog.setMax(0);
            progressDialog.setProgress(0);
            progressDialog.setIndeterminate(false);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer[] values) {
            updateProgress(values);
        }

        protected void updateProgress(Integer... values){
            progressDialog.setProgress(values[0]);

            // setProgressNumberFormat exists from Honeycomb on; older devices skip the byte
            // labels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Shows the read and total sizes as formatted file sizes, such as kilobytes out of
                // megabytes, instead of raw byte counts.
                progressDialog.setProgressNumberFormat(String.format("%s/%s",
                        Formatter.formatFileSize(context, values[0]),
                        Formatter.formatFileSize(context, values[1])));
            }
            super.onProgressUpdate(values);
        }


    }
}
