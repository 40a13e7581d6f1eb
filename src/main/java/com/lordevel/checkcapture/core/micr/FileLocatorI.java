package com.lordevel.checkcapture.core.micr;

import java.io.InputStream;

/**
 * Since these components live in libraries, which do not have app context necessary to find assets,
 * we'll pass this interface in to provide file locater functionality for assets.
 * Add other methods as necessary
 */
public interface FileLocatorI {
    /**
     * fileName is the path as callers build it, a directory plus a file name.
     */
    public InputStream openFileStream(String fileName);
}
