/*
 * Title and URL of one search result, with listPos starting at 0.
 */
package ru.milario.apps.entity;

public class SongData {
    public String title;
    public String url;
    public int listPos = 0;

    public SongData(String title, String url) {
        this.title = title;
        this.url = url;
    }

}
