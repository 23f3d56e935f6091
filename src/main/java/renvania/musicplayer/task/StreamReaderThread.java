/*
 * Thread that keeps only the given input stream for code run on it.
 */
package renvania.musicplayer.task;

import android.content.Context;

import java.io.InputStream;

public class StreamReaderThread extends Thread {

    public InputStream input;

    public StreamReaderThread(Context context, InputStream input, String extra) {
        this.input = input;
    }
}
