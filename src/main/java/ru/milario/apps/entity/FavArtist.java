/*
 * Favourites group for one singer, with that singer's songs collected in favList.
 */
package ru.milario.apps.entity;

import java.util.ArrayList;

public class FavArtist{
    public String artist_name_id;
    public String title;
    public String image;
    public ArrayList<SongInfo> favList = new ArrayList<>();
}
