/*
 * One song: database _id, artist, title and page URL, plus a deleted flag that starts false.
 */
package ru.milario.apps.entity;

public class SongInfo {
    public String artist;
    public String title;
    public String url;
    public boolean deleted = false;
    public int _id;

    public SongInfo(int _id, String artist, String title, String url) {
        this.artist = artist;
        this.title = title;
        this.url = url;
        this._id = _id;
    }

}
