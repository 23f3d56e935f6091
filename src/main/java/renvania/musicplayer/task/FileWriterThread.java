/*
 * Thread that holds a context, a file name, the text to write and the initial URI for a file
 * picker, all public for code run on it.
 */
package renvania.musicplayer.task;

import android.content.Context;
import android.net.Uri;

public class FileWriterThread extends Thread {
    public Uri pickerInitialUri;
    public Context context;
    public String fileContent;
    public String fileName;

    public FileWriterThread(Context context, Uri pickerInitialUri, String fileName, String fileContent) {
        this.context = context;
        this.pickerInitialUri = pickerInitialUri;
        this.fileName = fileName;
        this.fileContent = fileContent;
    }
}
