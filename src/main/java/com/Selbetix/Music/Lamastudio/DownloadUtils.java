/*
 * Streams an HTTP response body into a file in one pass. downloadFile checks the status code and,
 * if asked, the MIME type before the file is opened. It then copies in 8 KB chunks and reports
 * progress to an optional ProgressListener, which may stop the copy. Any exit before the last
 * chunk is written removes the partial file, and the connection is disconnected on every path.
 */
package com.Selbetix.Music.Lamastudio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads over HTTP into a file.
 */
final class DownloadUtils
{
    interface ProgressListener
    {
        /** Bytes between two calls of onProgress. Asked once the total is set.*/
        int getProgressInterval();

        /** @param bytes Bytes downloaded so far.
         * @return True to cancel the download.*/
        boolean onProgress(long bytes);

        /** @param size Size of the download, 0 if unknown.*/
        void setTotalBytes(long size);
    }

    private DownloadUtils()
    {
    }

    /** Downloads uri into file. A download that fails or is cancelled leaves no file behind.
     * @param acceptHeader Value of the Accept request header, or null for none.
     * @param unacceptableMimeTypes MIME types of responses that are an error, or null.
     * @param listener Told of the size and progress, and may cancel; or null.
     * @throws IOException For a failed request, a response that is not 2xx or whose MIME type
     *                     is unacceptable, and a failed read or write.
     */
    static void downloadFile(String uri, File file, String acceptHeader,
                             Collection<String> unacceptableMimeTypes, ProgressListener listener)
        throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();

        try
        {
            if (acceptHeader!=null) connection.setRequestProperty("Accept",acceptHeader);

            // getResponseCode sends the request; a code outside 200 to 299 fails here, before the
            // file is opened, so an error response never creates a file.
            final int CODE = connection.getResponseCode();
            if ((CODE<200) || (CODE>299))
                throw new IOException("HTTP "+CODE+" "+connection.getResponseMessage()+": "+uri);

            // "text/html; charset=utf-8" is compared as "text/html".
            String mimeType = connection.getContentType();
            if ((mimeType!=null) && (unacceptableMimeTypes!=null))
            {
                int i = mimeType.indexOf(';');
                if (i>=0) mimeType = mimeType.substring(0,i);
                // Lower case with Locale.US, so the entries of unacceptableMimeTypes must be lower
                // case to match.
                mimeType = mimeType.trim().toLowerCase(Locale.US);

                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type "+mimeType+": "+uri);
            }

            long interval = 0;
            if (listener!=null)
            {
                // getContentLength gives -1 when the server sends no length, and that is reported
                // as 0.
                listener.setTotalBytes(Math.max(connection.getContentLength(),0));
                // Kept at 1 or more so that the division which sets the next report point never
                // divides by zero.
                interval = Math.max(listener.getProgressInterval(),1);
            }

            InputStream in = connection.getInputStream();
            OutputStream out = null;
            boolean complete = false;

            try
            {
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextReport = interval;
                int n;

                while ((n = in.read(buffer))!=-1)
                {
                    out.write(buffer,0,n);
                    bytes += n;

                    if ((listener!=null) && (bytes>=nextReport))
                    {
                        // A cancel returns with complete still false, so the finally block deletes
                        // the partial file, and the caller sees a normal return rather than an
                        // exception.
                        if (listener.onProgress(bytes)) return;
                        // Moves to the next multiple of interval above bytes, so one large read
                        // gives one report: interval 1000 and bytes 2500 put the next report at
                        // 3000.
                        nextReport = (bytes/interval+1)*interval;
                    }
                }

                complete = true;
            }
            finally
            {
                in.close();
                if (out!=null) out.close();
                // Reached after a read or write exception or a cancel, and removes whatever was
                // written.
                if (!complete) file.delete();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
