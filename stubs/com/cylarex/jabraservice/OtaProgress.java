// Stand-in client class of the companion service app (com.cylarex.jabraservice), which can't be had here.
package com.cylarex.jabraservice;

import java.io.Serializable;

/**
 * Progress of a firmware transfer, sent in Bundles under "com.cylarex.jabraservice.dfu_ota_progress".
 */
public class OtaProgress implements Serializable {

    public enum Status {
        ERASING,
        UPLOADING
    }

    public Status status;
    /** Number of files to upload, and the number of files already done. */
    public int itemCount;
    public int itemNumber;
    /** Progress of the current file, 0 to 100. */
    public int progressPct;
}
