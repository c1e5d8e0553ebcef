/*
 * Single callback that receives the FileInfo and an Exception for one file upload.
 */
package com.dortarel.jia;

import com.dortarel.jia.model.FileInfo;

public interface JiverFileUploadEventHandler {
    void onUpload(FileInfo fileInfo, Exception e);
}
