/*
 * Writes a bitmap into a folder under the external storage root, creating the folder if needed.
 * The file name gets ".jpg" for JPEG and ".png" for any other format, and the bitmap is compressed
 * at quality 85. I/O errors are printed, not thrown, and the File is returned whether or not the
 * write succeeded.
 */
package com.lordevel.checkcapture.core;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CoreUtils {
    public static File saveBitmapToFile(Bitmap bitmap,String folder, String filename, Bitmap.CompressFormat type) {
        String karKanaBaseLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"  + folder ;
        String extension = "";
        if (type ==  Bitmap.CompressFormat.JPEG) {
            extension = ".jpg";
        } else {
            extension = ".png";
        }

        File dir = new File(karKanaBaseLocation);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, filename + extension);

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            try {
                bitmap.compress(type, 85, fOut);
                fOut.flush();
            } finally {
                fOut.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
}
