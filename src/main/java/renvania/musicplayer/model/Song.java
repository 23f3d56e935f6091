package renvania.musicplayer.model;

/**
 * id, duration, dateAdded and path have no setters and keep their constructor values. Title,
 * artist, album, genre, albumId, trackNumber, genreId and year can change later.
 */
public class Song {

    long id;

    long albumId;
    long genreId;

    long duration;
    String title;
    String artist;
    String album;
    String genre;

    long dateAdded;
    String path;

    int trackNumber;
    int year;

    /**
     * Long argument list, so mind the order: albumId comes before duration, and path comes
     * before dateAdded.
     */
    public Song(long id,
                String title,
                String artist,
                String album,
                long albumId,
                long duration,
                String path,
                long dateAdded,
                int trackNumber,
                int extra, long genreId, String genre, String yearText, int year) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.albumId = albumId;
        this.duration = duration;
        this.path = path;
        this.dateAdded = dateAdded;
        this.trackNumber = trackNumber;
        this.genreId = genreId;
        this.genre = genre;
        this.year = year;
    }

    public String getAlbum() {
        return album;
    }

    public void setTrackNumber(int trackNumber) {
        this.trackNumber = trackNumber;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setGenreId(long genreId) {
        this.genreId = genreId;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getArtist() {
        return artist;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void noOp(String yearText) {
    }

    public String getPath() {
        return path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGenre() {
        return genre;
    }

    public long getGenreId() {
        return genreId;
    }

    public long getId() {
        return id;
    }

    public long getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public int getYear() {
        return year;
    }

    /**
     * Built from year on every call, e.g. year 1959 gives "1959", so setYear also changes
     * this text.
     */
    public String getYearText() {
        return Integer.toString(year);
    }
}
