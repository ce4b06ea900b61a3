/*
 * Callback contract for a file-producing job: start, resulting file, or failure.
 */
package com.evlavan.compressor;

import java.io.File;

public interface OnCompressListener {

    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
