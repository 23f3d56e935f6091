/*
 * Test helper: writes short silent audio files tagged with jaudiotagger (title, artist, album,
 * genre, year, track, and optionally embedded artwork) for the stand-in media library to read.
 * A name ending in ".wav" gives a PCM WAV file (tags in its ID3 chunk); any other name gives an
 * MP3 (MPEG-1 layer III frames of silence, 24 ms each, tags in ID3v2). The program's tag and
 * lyrics editors read songs with AudioFileIO.readMagic, which knows MP3 and MP4 but not WAV, so
 * tests of those screens need MP3 files.
 */
package renvania.musicplayer;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.ArtworkFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class TestAudio {

    public static File write(File file, int durationMs, String title, String artist, String album, String genre, String year, String track) throws Exception {
        return write(file, durationMs, title, artist, album, genre, year, track, null);
    }

    /** The artwork, if given, is an image file (PNG or JPEG) that gets embedded. */
    public static File write(File file, int durationMs, String title, String artist, String album, String genre, String year, String track, File artwork) throws Exception {
        file.getParentFile().mkdirs();
        if (file.getName().toLowerCase().endsWith(".wav")) {
            writeWav(file, durationMs);
        } else {
            writeMp3(file, durationMs);
        }
        AudioFile audioFile = AudioFileIO.read(file);
        Tag tag = audioFile.getTagOrCreateAndSetDefault();
        set(tag, FieldKey.TITLE, title);
        set(tag, FieldKey.ARTIST, artist);
        set(tag, FieldKey.ALBUM, album);
        set(tag, FieldKey.GENRE, genre);
        set(tag, FieldKey.YEAR, year);
        set(tag, FieldKey.TRACK, track);
        if (artwork != null) {
            tag.setField(ArtworkFactory.createArtworkFromFile(artwork));
        }
        audioFile.commit();
        return file;
    }

    static void set(Tag tag, FieldKey key, String value) throws Exception {
        if (value != null) {
            tag.setField(key, value);
        }
    }

    // 8 kHz, 16-bit mono PCM silence.
    static void writeWav(File file, int durationMs) throws Exception {
        int data = (int) (8000L * durationMs / 1000) * 2;
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + data));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(16000));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(data));
        out.write(new byte[data]);
        out.close();
    }

    // 128 kbit/s, 48 kHz mono frames of 384 bytes and 24 ms whose side information is all zero.
    static void writeMp3(File file, int durationMs) throws Exception {
        byte[] frame = new byte[384];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x94;
        frame[3] = (byte) 0xC0;
        OutputStream out = new FileOutputStream(file);
        for (int i = 0; i < (durationMs + 23) / 24; i++) {
            out.write(frame);
        }
        out.close();
    }
}
