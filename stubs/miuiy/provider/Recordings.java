package miuiy.provider;

import android.content.Context;
import android.media.MediaScannerConnection;

import androidx.documentfile.provider.DocumentFile;

/**
 * Stand-in for the phone maker's provider that hands a new recording to the sound recorder app:
 * here the media scanner is asked to scan the file, so the recorder app finds it.
 */
public class Recordings {
    public static void notifyRecording(Context context, String path, DocumentFile file,
            long durationMillis) {
        MediaScannerConnection.scanFile(context, new String[] { path },
                new String[] { file.getType() }, null);
    }
}
