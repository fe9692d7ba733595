package com.elmelia.client.android;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a file from a given URL to a given filename
 * 
 */
final class FileDownloader {

    private int bufferSize;
    private AdSyncer owner;
    private String url;
    private String label;
    private String fileName;

    /**
     * @param syncer The parent object that owns the download.
     * @param url  a fully qualified URL to download the file from
     * @param label  a human-readable label describing the download.
     * @param fileName The file name used to store the downloaded file
     */

    FileDownloader(AdSyncer syncer, String url,
                   String label, String fileName) {
        this.owner = syncer;
        // 64 * 1024 = 65536 bytes read per call at most.
        this.bufferSize = 64 * 1024;
        this.url = url;
        this.label = label;
        this.fileName = fileName;
    }

    /**
     * Returns true only when the file was fetched in this call; a file that already exists, or any
     * exception, gives false.
     */
    final boolean download() {
        boolean downloaded = false;

        try {
            int totalBytes = 0;
            byte[] buffer = new byte[bufferSize];

            // check if the file has already been downloaded
            boolean valid = AdUtil.fileExists(owner.context, fileName);

            if (!valid) {

                Logger.debug(this, "Going to dowload file: " + url);

                // delete old dangling dowload
                AdUtil.deleteFile(owner.context,
                                  "vdo_298379dks_partial");

                // now download the file
                URL urlObj = new URL(url);
                InputStream inStream = urlObj.openConnection()
                                       .getInputStream();
                // Data goes to a fixed partial name and is renamed only after the stream ends, so
                // fileName never holds a half-written file. Because the name is fixed, only one
                // download may run at a time.
                FileOutputStream fos = AdUtil.openOutputStream(
                	owner.context,
                        "vdo_298379dks_partial");

                // read till the end of input stream
                int bytesRead = 0;
                // read returns -1 at end of stream, which ends the loop; reads of 0 bytes write
                // nothing.
                while (bytesRead >= 0) {
                    bytesRead = inStream.read(buffer);
                    if (bytesRead > 0) {
                        totalBytes += bytesRead;
                        fos.write(buffer, 0, bytesRead);
                    }
                }

                // cleanup
                fos.close();
                inStream.close();

                // if the partial file exists, the download was
                // completed and it is moved to its final name
                valid = AdUtil.fileExists(owner.context,
                                          "vdo_298379dks_partial");
                if (valid) {
                    AdUtil.renameFile(owner.context,
                                      "vdo_298379dks_partial", fileName);
                    downloaded = true;
                }

            }
            Logger.verbose(this, fileName + ": valid=" + valid + ". bytes = " + totalBytes);
        } catch (Exception e) {
            Logger.info(this, "Caught exception during file download - " + e);
        }

        return downloaded;
    }
}
