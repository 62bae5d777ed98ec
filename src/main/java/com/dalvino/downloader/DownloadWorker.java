/*
 * Runnable that downloads one file for a DownloadEntry into destFile over up to four attempts,
 * saving entry state to the entry store before and after each one. run calls download until an
 * attempt sets finished or trytimes reaches 4. Each attempt picks a URL by trytimes in
 * prepareRequest, requests from startPos, writes the body through a memory map or plain file
 * writes, then verifyFile checks the length and optional MD5 and marks the entry completed.
 * Failures either raise trytimes or reset and delete the file; pause, cancel and completion go to
 * Callback, and diagnostics go to the shared IOExceptionListener and the FileCallback logger.
 */
package com.dalvino.downloader;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dalvino.downloader.util.ExceptionFormatter;
import com.dalvino.downloader.util.UrlHelper;
import com.dalvino.downloader.entities.DownloadEntry;
import com.dalvino.downloader.entities.DownloadStatus;
import com.dalvino.downloader.notify.IOExceptionListenManager;
import com.dalvino.downloader.notify.IOExceptionListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadWorker implements Runnable{

   /**
    * Receives pause, progress, cancel and completion events; it may be null, and every call checks
    * it.
    */
   private final Callback callback;

    private Context context; //上下文环境
    private File destFile;
    /**
     * Creation time in milliseconds as text, sent with each progress report to tie reports to this
     * worker.
     */
    private String taskId;
    private DownloadEntry entry;
    /**
     * Loop flag for run: set true by pause, cancel, completion or pauseDownload, and set false
     * again by the retry branches.
     */
    private boolean finished= false;
    private IOExceptionListener listener;
    /**
     * Once mapping has failed, later attempts in this worker skip the map and write through the
     * file.
     */
    private boolean mapFailed = false;
    /**
     * Set true only after map returns; an IOException after that point is rethrown instead of
     * falling back to file writes.
     */
    private boolean mapped = false;
    /**
     * Lets the first map failure retry without using up an attempt; the trytimes decrement is
     * applied at most once per worker.
     */
    private boolean retryAllowed = true;
    /**
     * taskId comes from the current time; the logger field is declared below but assigned here.
     */
    public DownloadWorker(Context context, DownloadEntry entry, File destFile, Callback callback, FileCallback logger){
        this.context = context;
        this.destFile = destFile;
        this.entry = entry;
        this.callback = callback;
        this.logger=logger;
        taskId = System.currentTimeMillis()+"";

    }
    private FileCallback logger;
    /**
     * Forwards text to the FileCallback; anything it throws is printed and swallowed, so logging
     * never aborts a download.
     */
    private void log(String log){
        try{
            if(logger!=null){
                logger.onFileReady(log);
            }
        }catch (Exception e){e.printStackTrace();}

    }
    @Override
    public void run() {
        // The listener is fetched once per run and may be null, so each use checks it.
        listener = IOExceptionListenManager.getInstance().getListenr();
        // If the file from an earlier run is gone, progress and trytimes start over, since the
        // saved offsets refer to that file.
        if (destFile == null || !destFile.exists()) {
            //之前下载被删除了
            resetEntry(entry);
        }
        entry.totalTimes=entry.trytimes;
        // trytimes values 0 to 3 give four attempts. A branch in download that neither sets
        // finished nor changes trytimes would make this loop run without end.
        while (!finished &&entry.trytimes<4) {//轮询进行下载操作，重试3次
            //下载前检查磁盘空间并且准备好下载地址
            log("download start: trytimes: "+entry.trytimes+" packnames: "+entry.packName);
            download();
        }
    }

    /**
     * Full restart: progress, lengths and trytimes go back to zero, while the file on disk is left
     * alone.
     */
    private void resetEntry(DownloadEntry entry) {
        entry.progress = 0;
        entry.currentLength = 0;
        entry.totalLength = 0;
        entry.status = DownloadStatus.downloading;
        entry.trytimes = 0;
    }

    /**
     * Restart after a bad attempt: clears progress, counts the attempt and deletes the partial
     * file, so the next request has no Range header and starts from byte 0.
     */
    private void resetForRetry(DownloadEntry entry,File destFile) {
        entry.progress = 0;
        entry.currentLength = 0;
        entry.totalLength = 0;
        entry.status = DownloadStatus.downloading;
        entry.trytimes++;
        entry.totalTimes=entry.trytimes;
        if (destFile.exists()) {//删掉文件
            destFile.delete();
        }
    }

    /**
     * These fields carry one attempt's state between prepareRequest and download, and each attempt
     * overwrites them.
     */
    private FileChannel fileChannel;
    Response response;
    Request.Builder requestBuilder;
    Request request;
    OkHttpClient client;
    /**
     * Byte offset used for the Range header, the file seek and the map position; prepareRequest
     * computes it.
     */
    private int startPos;
    /**
     * One attempt: saves entry state, requests, checks disk space, writes the body, verifies and
     * updates state. The finally block always closes resources, zeroes trytimes on error, cancel
     * or pause, and saves or removes the entry.
     */
    private void download() {
        entry.status = DownloadStatus.downloading;
        entry.isCannceled = false;
        entry.isPaused = false;
        //注意保存状态
        DownloadEntryStore.getInstance(context).save(entry);
        RandomAccessFile raf = null;
        BufferedInputStream inputStream = null;
        String content = "";
        reportLogShort(listener,"download start "+entry.packName,3, entry.packName);
        try {
            //下载准备
            prepareRequest(null);
            // prepareRequest leaves response null when no URL could be parsed; throwing sends that
            // into the IOException retry path.
            if (response == null) {
                throw new IOException("response is null");
            }
            int responseCode = response.code();
            if(listener!=null)listener.onResponseCode(responseCode,entry.packName);
            // contentLength is -1 when the length is unknown; that value later selects plain file
            // writes instead of mapping.
            int length = (int) response.body().contentLength();
            String fileDir = "";
            // A missing destFile is rebuilt as a File object from the stored entry path; the file
            // itself appears when RandomAccessFile opens it.
            if(destFile==null||!destFile.exists()){
                destFile=new File(entry.filePath);
                log("destFile is not exist, now is create "+destFile);
            }
            if (destFile != null) {
                fileDir = destFile.getPath();
            }
            if(TextUtils.isEmpty(fileDir)) {
                fileDir = DownloadConfig.getSdcardRoot();
            }
            String cacheDir=DownloadConfig.getCachePath();
            // This message contains "space", so the IOException catch treats an unresolved
            // directory like a full disk and pauses.
            if(TextUtils.isEmpty(fileDir)){
                content="path " + fileDir + " has not init free, apk HttpLength " + length + " cachePath " + cacheDir+" destFile "+destFile;
                throw new IOException("spaceXX");
            }
            //检查空间是否足够
            long[] disk= DownloadConfig.getCacheSpace(fileDir);
            content="path "+fileDir+" has free "+disk[1]+" total "+disk[0]+" apk HttpLength "+length+" cachePath "+cacheDir;
            // Space is checked only when the target is inside the cache path, and then twice the
            // body length must be free; a 50 MB body needs 100 MB. disk[1] is the free size and
            // disk[0] the total, as the log line labels them.
            if (fileDir.contains(cacheDir)&&disk[1] < (length * 2)) {
                // 空间不足，暂停下载
                throw new IOException("space");
            }

            //chmodFile+x
            chmodFile(destFile.getPath());
            // On the third attempt (trytimes 2) a 302 reply is accepted and its body written,
            // because the fallback client built in prepareRequest does not follow redirects.
            boolean isLastedHttpMoved =entry.trytimes == 2 && responseCode == 302;
            if (responseCode == HttpURLConnection.HTTP_PARTIAL//文件有部分数据
                    || responseCode == HttpURLConnection.HTTP_OK || isLastedHttpMoved) { //在最后一个重试次中，redirect地址还不对，
                if(isLastedHttpMoved)reportLog(listener," lasted HttpMoved still download "+ response.header("Location")+" "+ content,2,0, entry.packName);
                // Only the first response sets totalLength; later ranged replies report just the
                // remaining bytes and must not overwrite it.
                if (entry.totalLength == 0 && length >= 0) {
                    entry.totalLength = length;
                }
                log(entry.packName + "responseCode " + responseCode + " length: " + length + " entry.totalLength " + entry.totalLength);
                inputStream = new BufferedInputStream(response.body().byteStream());
                raf = new RandomAccessFile(this.destFile, "rw");
                // Plain writes are used once mapping has failed in this worker or when the length
                // is unknown, since a map needs a fixed size.
                if(mapFailed || length < 0) {
                    log(entry.packName + " will write with file");
                    writeWithFile(raf, inputStream,length);
                }else {
                    try {
                        fileChannel=raf.getChannel();
                        //基于Map的方式写文件
                        writeWithMap(fileChannel,inputStream,length);

                    } catch (IOException ex) {
                        // A failure after the map exists came from reading or copying, not from
                        // mapping, so it is rethrown instead of being retried through the file.
                        if (mapped) throw ex;
                        // Marks mapping as unusable for the rest of this worker; the retry logic
                        // in the IOException catch also reads this flag.
                        mapFailed = true;
                        ex.printStackTrace();
                        log(entry.packName + " NIO map IO Exception " + ex.getMessage() + ", e.toString() " + ex.toString());
                        writeWithFile(raf, inputStream,length);
                    }finally {
                        fileChannel.close();
                    }
                }
                inputStream.close();
                raf.close();
                // verifyFile may mark the entry completed or reset it for another try, and the
                // status checks below act on that result.
                verifyFile(content);
            } else {
                // Any other status code counts as a failed attempt; the file is kept and the next
                // attempt uses the next URL source.
                reportLog(listener,entry.packName + " download connection return responseCode " + responseCode + " Location " + response.header("Location") + " trytimes: " + entry.trytimes + " " + content, 2, 0, entry.packName);
                //文件重新下载
                if (entry.trytimes < 3) {
                    finished=false;
                    entry.trytimes++;
                    entry.totalTimes=entry.trytimes;
                } else {
                    pauseDownload();
                }
            }
            //根据暂停、取消、完成状态通知并结束轮询
            if (entry.isPaused) {
                entry.status = DownloadStatus.paused;
                // !finished avoids a second onPaused after pauseDownload, which already called it
                // and set finished.
                if (callback != null && !finished) {
                    callback.onPaused();
                }
                finished = true;
            } else if (entry.isCannceled) {
                if (callback != null) {
                    callback.onCancelled();
                }
                entry.status = DownloadStatus.cancelled;
                finished = true;
            } else if (entry.status == DownloadStatus.completed) {
                log(entry.packName + "downloading finish  trytimes: " + entry.trytimes);
                if (callback != null) {
                    callback.onCompleted();
                }
                finished = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
            if(e!=null) {
                String code = e.toString();
                handleIoError(e,code+content);
                // Messages containing "space" or "No such file" pause the task at once instead of
                // retrying, after the listener's onNoMemory hook is told.
                if(code.contains("space")||code.contains("No such file")){
                    if(listener!=null)listener.onNoMemory(entry);
                    pauseDownload();
                    return ;
                }
            }
            if (entry.trytimes < 3) {
                //文件重新下载
                finished=false;
                // After a map failure, the partial file is deleted and progress reset. The first
                // time, trytimes is lowered before resetForRetry raises it, so that retry uses no
                // attempt; trytimes 1 stays 1.
                if(mapFailed){
                    if(retryAllowed){
                        retryAllowed=false;
                        entry.trytimes--;
                    }
                    resetForRetry(entry,destFile);
                }else{
                    // Otherwise the file is kept and the next attempt resumes from currentLength
                    // using the next URL source.
                    entry.trytimes++;
                    entry.totalTimes=entry.trytimes;
                }
            } else {
                //直接下载失败 暂停任务
                pauseDownload();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e != null) {
                reportLog(listener,"download Exception "+ e.getMessage() + " "+content +" , e.toString() " + ExceptionFormatter.format(e),4,0, entry.packName);
            }
            //文件重新下载
            if (entry.trytimes < 3) {
                finished=false;
                resetForRetry(entry,destFile);
            } else {
                //直接下载失败 暂停任务
                pauseDownload();
            }
        }finally {
            // The body is closed on every path so the connection is released.
            if (response != null) {
                response.body().close();
            }
            try {
                if (inputStream != null) inputStream.close();
                if (raf != null) raf.close();
                // fileChannel may already be closed by the write block; closing a closed channel
                // has no further effect.
                if(fileChannel!=null)fileChannel.close();
            } catch (Exception e) {
            }
            //检查状态
            if(entry!=null) {
                switch (entry.status) {
                    // Ending in error, cancel or pause zeroes trytimes, so a later resume gets all
                    // four attempts again.
                    case error: case cancelled :case paused:entry.trytimes=0;break;
                    default:break;
                }
            }
            // Runs after every attempt, including those that will retry, so the stored entry
            // always reflects the latest state.
            finishDownload(destFile);
        }
    }


    /**
     * Sends a line to the listener tagged with this worker's taskId, and copies it to the file
     * logger.
     */
    private void reportLog(IOExceptionListener listener, String log,int status,int retcode,String packname){
        if(listener!=null)listener.reportProgressLog(taskId,entry, log,status,retcode,packname);
        log("download "+packname+": "+log);
    }

    /**
     * Short form that always sends status 0.
     */
    private void reportLogShort(IOExceptionListener listener, String log,int retcode,String packname){
        reportLog(listener,log,0,retcode,packname);
    }

    /**
     * error and cancelled remove the stored entry and delete the file; every other status,
     * including downloading between retries, records the absolute file path and saves the entry.
     */
    private void finishDownload(File destFile){
        switch (entry.status){
            case cancelled:
            case error:
                DownloadEntryStore.getInstance(context).remove(entry);//清除缓存
                if (destFile != null && destFile.exists()) {
                    destFile.delete();
                }
                break;
            case completed:
                //更新缓存文件路径
            default:
                if (destFile != null && destFile.exists()) {//更换缓存文件路径
                    entry.filePath=destFile.getAbsolutePath();
                }
                //缓存状态,通知外面下载状态
                DownloadEntryStore.getInstance(context).save(entry);
                break;
        }
    }

    /**
     * Maps text found in the exception plus its context to a numeric type for the listener. The
     * first match in this order wins, and unmatched errors go out with type 13 under an "other"
     * prefix.
     */
    private void handleIoError(IOException e,String info){
        int type;
        // info starts with e.toString(), which includes the class name, so a
        // java.net.SocketTimeoutException yields type 1.
        if(info.contains("SocketTimeoutException")){
            type=1;
        }else if(info.contains("Socket closed")){
            type=5;
        }else if(info.contains("unexpected end of")){
            type=6;
        }else if(info.contains("recvfrom failed")) {
            type=8;
        }else if(info.contains("Unk")) {
            type=9;
        }else if(info.contains("write failed")) {
            type=10;
        } else if(info.contains("space")) {
            type=11;
        }else if(info.contains("Read-only")) {
            type=12;
        }else {
            reportLog(listener, "other " + e.getMessage() + " " + info + ", e.toString() " + ExceptionFormatter.format(e), 13, 0, entry.packName);
            return;
        }
        reportLog(listener,"download IO Exception "+ e.getMessage() +" "+info+", e.toString() " + ExceptionFormatter.format(e),type,0, entry.packName);
    }

    /**
     * Writes the body in 3 KB chunks through RandomAccessFile, adding each chunk to currentLength
     * and calling onProgress, until the stream ends or the entry is paused or cancelled.
     */
    private void writeWithFile(RandomAccessFile raf,BufferedInputStream inputStream, int length) throws IOException {
        if (raf != null && inputStream != null) {
            final int MAX = 1024 * 3;

            byte[] buffer = new byte[MAX];
            // On a non-empty file, writing starts at startPos, capped to the last existing byte;
            // with a 1000-byte file and startPos 1200 it starts at 999.
            if (raf.length() > 0) {
                long offset = startPos;
                if (raf.length() - 1 <= offset) {
                    offset = raf.length() - 1;
                }
                log(entry.packName + " raf seek: " + offset + " raf.length " + raf.length());
                raf.seek(offset);//跳转到已下载的可以继续下载的位置pos
                log(entry.packName + " raf seek OK");
            }
            // Stopping early leaves currentLength at the bytes written, so a later resume can
            // continue from there.
            while (!entry.isCannceled && !entry.isPaused) {
                int len = inputStream.read(buffer, 0, MAX);
                if (len == -1) {
                    break;
                }
                raf.write(buffer, 0, len);
                entry.currentLength = entry.currentLength + len;
                if (callback != null) {
                    callback.onProgress(entry.currentLength);
                }
            }
        }
    }

    /**
     * Decides the outcome of an attempt. A length mismatch with tries left resets for a retry;
     * otherwise a non-empty md5v must match the file's MD5, and with no md5v the file is accepted.
     * Success sets progress to 100 and status to completed, and notifies the manager's completion
     * handler if there is one.
     */
    private void verifyFile(String info) {
        // Runs when every byte arrived or the attempt was not stopped, so a paused or cancelled
        // partial download skips verification.
        if (entry.currentLength == entry.totalLength || (!entry.isPaused && !entry.isCannceled)) {
            // On the last attempt (trytimes 3) a size mismatch no longer forces a retry and falls
            // through to the MD5 or no-MD5 branch.
            if (entry.totalLength > 0 && destFile.length() != entry.totalLength && entry.trytimes < 3) {
                reportLog(listener,entry.packName + " download failed: length is not the same, destFile " + destFile.length() + " totalLength " + entry.totalLength+info, 3, 0, entry.packName);
                resetForRetry(entry,destFile);
            }else if(!TextUtils.isEmpty(entry.md5v)){
                // computeMd5 returns an empty string when reading fails, which cannot equal a
                // non-empty md5v, so that counts as a mismatch.
                String md5 = computeMd5(destFile);
                if (md5.equals(entry.md5v)) {
                    reportLogShort(listener,"download success! "+info, 1, entry.packName);
                    //destFile 与缓存，才能找到对应
                    entry.progress = 100;
                    entry.status = DownloadStatus.completed;
                    if(DownloadManager.mInstance!=null&&DownloadManager.mInstance.downloadCompleteHandler!=null)
                        DownloadManager.mInstance.downloadCompleteHandler.onDownloadComplete(entry);
                } else {
                    reportLog(listener, "download filed md5 is not the same, fileMd5 " + md5 + " entry.md5v " + entry.md5v+info, 7, 0, entry.packName);
                    // With tries left, the file is deleted and retried; on the last attempt it
                    // goes to the listener's uploadFile with the URL used, and the task pauses.
                    if (entry.trytimes < 3) {
                        resetForRetry(entry,destFile);
                    } else {
                        if (listener != null) {
                            listener.uploadFile(entry.tempurl, destFile);
                        }
                        pauseDownload();
                    }
                }
            }else {
                reportLogShort(listener,"download success trytimes: "+entry.trytimes+" "+info, 1, entry.packName);
                //destFile 与缓存，才能找到对应
                entry.progress = 100;
                entry.status = DownloadStatus.completed;
                if(DownloadManager.mInstance!=null&&DownloadManager.mInstance.downloadCompleteHandler!=null)
                    DownloadManager.mInstance.downloadCompleteHandler.onDownloadComplete(entry);
            }
        }
    }

    /**
     * Maps length bytes of the file from startPos and copies the body into the map in 3 KB chunks;
     * mapping a region past the end of the file extends the file. mapped turns true only after map
     * returns, which tells the caller whether a failure came from mapping itself.
     */
    private void writeWithMap(FileChannel fileChannel, BufferedInputStream inputStream, int length) throws IOException {
        final int MAX = 1024 * 3;
        byte[] buffer = new byte[MAX];
        log(entry.packName + " map  position " + startPos + " size  " + length);
        mapped = false;
        MappedByteBuffer map = fileChannel.map(FileChannel.MapMode.READ_WRITE, startPos, length);
        mapped = true;
        log(entry.packName + " map OK");
        while (!entry.isCannceled && !entry.isPaused) {
            int len = inputStream.read(buffer, 0, MAX);
            if (len == -1) {
                break;
            }
            map.put(buffer, 0, len);
            entry.currentLength = entry.currentLength + len;
            if (callback != null) {
                callback.onProgress(entry.currentLength);
            }
        }
    }

    /**
     * Streams the file through MD5 in 10 KB blocks and returns lowercase hex; any exception gives
     * an empty string.
     */
    private static String computeMd5(File file){
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("md5");
            FileInputStream inputStream = new FileInputStream(file);
            byte[] buffer = new byte[10 * 1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1)
            {
                messageDigest.update(buffer, 0, len);
            }
            byte[] bytes = messageDigest.digest();

            StringBuffer md5Buffer = new StringBuffer();
            for (byte b : bytes) {
                String tempStr = Integer.toHexString(b & 0xff);
                // toHexString drops leading zeros, so 0x0a gives "a", which is padded to "0a".
                if (tempStr.length() == 1)
                {
                    md5Buffer.append("0");
                }
                md5Buffer.append(tempStr);
            }
            try{
                inputStream.close();
            }catch (Exception e){ e.printStackTrace();}
            return md5Buffer.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Marks the entry paused, notifies the callback and ends the run loop; the status block in
     * download then skips a second onPaused because finished is set.
     */
    private void pauseDownload() {
        entry.isPaused =true;
        entry.status=DownloadStatus.paused;
        if (callback != null) {
            callback.onPaused();
        }
        finished=true;
    }



    /**
     * 根据重试次数选择下载地址并发起请求
     *
     * @throws IOException
     */
    private void prepareRequest(String downloadurl) throws IOException {
        // Cleared so that a builder left over from the previous attempt is never reused when no
        // URL parses.
        requestBuilder = null;
        // URL source by attempt: 0 uses entry.url, 1 reurl, 2 reurl2, and 3 asks a lookup service
        // for a fresh URL. resolveUrl sets requestBuilder only when its url is non-empty and
        // parses.
        if (entry.trytimes == 1) {
            downloadurl = resolveUrl(downloadurl,entry.reurl);
        } else if (entry.trytimes == 2) {
            downloadurl = resolveUrl(downloadurl,entry.reurl2);
        } else if (entry.trytimes == 3) {
                // The original URL is form-encoded into the lookup query; when the lookup returns
                // nothing, requestBuilder stays null and the fallback below runs.
                String getdownurl = "https://api.appstore.example/getdownurl/new.php?s=" + URLEncoder.encode(entry.url, "UTF-8");
                String url = UrlHelper.normalize(getdownurl.trim());
                String downloadUrl = fetchDownloadUrl(url);
                log("getDownUrl " + downloadUrl);
                if (!TextUtils.isEmpty(downloadUrl)) {
                    downloadurl=resolveUrl(downloadurl,downloadUrl);
                }
            } else {
            downloadurl = resolveUrl(downloadurl,entry.url);
        }
        //fallback
        if(requestBuilder==null){
            // If the chosen source was empty or did not parse, entry.url is tried instead;
            // trytimes 1 with an empty reurl requests entry.url again.
            downloadurl = resolveUrl(downloadurl,entry.url);
        }

        if(requestBuilder==null){
            // Leaving response null makes download throw and count the attempt as failed.
            response=null;
            log("requestBuilder is null  downloadurl: "+downloadurl);
            return;
        }
        entry.tempurl=downloadurl;
        // startPos is one less than the saved byte count, as the note below describes, and drops
        // to 0 for a new file, an unknown total or a count past the total. currentLength 500 with
        // totalLength 1000 gives 499, while currentLength 1200 gives 0.
        startPos = entry.currentLength - 1;
        //数组越界 ,文件被修改不能变大
        if (this.entry.totalLength <= 0 || startPos < 0) {//新文件
            startPos = 0;
        } else if (startPos > entry.totalLength - 1) {
            startPos = 0;
        }
        log(entry.packName + " downloadurl: " + downloadurl + " entry.currentLength: " + entry.currentLength + " entry.totalLength " + entry.totalLength + " startPos " + startPos);
        /*
        number of bytes since startPos we've got saved
        0开始计数，
        currentLength=startPos+1
        cl=0
         startpos==-1
        新文件
        ======
        cl=1
       startpos =0
        追加
                 */
        requestBuilder.addHeader("Connection", "close");
        // Range is sent only when bytes are already saved, asking for everything from startPos on.
        if (entry.currentLength != 0) {
            requestBuilder.addHeader("Range", "bytes=" + startPos + "-");
        }
        // FORCE_NETWORK skips any HTTP cache, so the body always comes from the server.
        requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);
        request = requestBuilder.get().build();
        // A client shared by the download manager is preferred. The fallback client turns off
        // redirects and connection retries, and uses a 5 s connect timeout and 60 s read and write
        // timeouts.
        if (DownloadManager.mInstance != null && DownloadManager.mInstance.httpClient != null) {
            client = DownloadManager.mInstance.httpClient;
        } else {
            client = new OkHttpClient().newBuilder().followRedirects(false)//检测redirect被拦
                    .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .connectTimeout(5 * 1000, TimeUnit.MILLISECONDS)
                    .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
        }
        // execute blocks the worker thread until the response headers arrive; download reads the
        // body afterwards.
        response = client.newCall(request).execute();
    }

    /**
     * Returns the normalized url when it is non-empty, else the given downloadurl unchanged.
     * requestBuilder is set only for a url that parses, so callers check it rather than the return
     * value.
     */
    private String resolveUrl(String downloadurl, String url){
        if (!TextUtils.isEmpty(url)) {
            downloadurl = UrlHelper.normalize(url.trim());
            downloadurl = downloadurl.trim();
            URL downUrl = parseUrl(downloadurl);
            if (downUrl != null) {
                requestBuilder = new Request.Builder().url(downUrl);
            }
        }
        return downloadurl;
    }

    /**
     * POSTs to the lookup URL, reads the whole reply with a 10 ms pause per 1 KB chunk, and takes
     * the url field only when code is 1; each caught exception is printed and gives null.
     */
    private String fetchDownloadUrl(String urlStr) {
        String downloadUrl = null;
        URL url = parseUrl(urlStr);
        if (url == null) return downloadUrl;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(7000);
            InputStream is = conn.getInputStream();
            InputStreamReader reader = new InputStreamReader(is, "UTF-8");
            StringWriter sw = new StringWriter();
            char[] buffer = new char[1024];
            int n;
            while ((n = reader.read(buffer)) > 0) {
                sw.write(buffer, 0, n);
                Thread.sleep(10);
            }
            String content = sw.getBuffer().toString();
            if (!TextUtils.isEmpty(content)) {
                JSONObject jo = new JSONObject(content);
                int code = jo.optInt("code");
                if (1 == code) {
                    downloadUrl = jo.optString("url");
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }
        return downloadUrl;
    }

    /**
     * When java.net.URL rejects the text, it is rebuilt from the scheme and host that Uri parses,
     * plus everything after the host; if that also fails the result is null.
     */
    private URL parseUrl(String urlStr) {
        URL url;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Uri uri = Uri.parse(urlStr);
            String remain = urlStr.substring(urlStr.indexOf(uri.getHost()) + uri.getHost().length());
            try {
                url = new URL(uri.getScheme(), uri.getHost(), remain);
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
                url = null;
            }
        }
        return url;
    }

    private void chmodFile(String path){
        DownloadConfig.comm(path);
    }

    /**
     * onProgress receives currentLength in bytes, not a percentage.
     */
    interface Callback {
        void onPaused();
        void onProgress(int progress);
        void onCancelled();
        void onCompleted();
    }

}
