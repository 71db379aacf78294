/*
 * Accumulates one search: result entries, page numbers for further requests, and SongInfo keyed by
 * result URL.
 */
package ru.milario.apps.entity;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchResult {
    public ArrayList<Integer> pages = new ArrayList<>();
    public ArrayList<SongData> results = new ArrayList<>();
    public HashMap<String, SongInfo> songInfoMap = new HashMap<>();
}
