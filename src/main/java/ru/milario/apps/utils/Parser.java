/*
 * Turns raw site pages, JSON lists and search-engine responses into the app's SongData, SongInfo
 * and SearchResult objects, and into HTML strings ready for display. JSON artist and song lists
 * become name/link pairs. Song pages are cut down with Jsoup, adjusted and cached under a key
 * built by trimHost; applyStyle and parseTableView later wrap song HTML with CSS, scripts and a
 * layout for the chosen view mode. Search goes through either a Yandex site search or a Google
 * custom-search endpoint, and parseGoogleSearchTitle splits each result title into artist and
 * song; the Google path depends on a token that getSearchCseToken keeps in settings for up to 12
 * hours. Many methods catch exceptions and return an empty list, an empty string, null or their
 * own input instead of throwing.
 */
package ru.milario.apps.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

import ru.milario.apps.App;
import ru.milario.apps.Const;
import ru.milario.apps.R;
import ru.milario.apps.entity.SearchResult;
import ru.milario.apps.entity.SongData;
import ru.milario.apps.entity.SongInfo;

/**
 * Holds only static methods and no fields, so calls share no state except the settings read and
 * written by the search-token code; the lint suppression covers the locale-less String.format and
 * toLowerCase calls below.
 */
@SuppressLint("DefaultLocale")
public class Parser {

    //================ Parsers

    public static ArrayList<SongData> parseArtists(String artists, String url, Context context) {
        // Reads a JSON array of objects with "text" and "value" keys: each HTML-decoded text
        // becomes the display name, and each value is kept as the link; entries with an empty
        // value are skipped, and url and context are not read. Example:
        // [{"text":"AC&amp;DC","value":"x"}] gives one SongData named "AC&DC" with link "x". On
        // malformed JSON, the items parsed before the error stay in the returned list.
        ArrayList<SongData> arrArtists = new ArrayList<SongData>();
        // An empty string returns the empty list without parsing.
        if (artists.length() > 0) {
            try {
                JSONArray ja = new JSONArray(artists);
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject songItem = ja.getJSONObject(i);
                    String artistName = songItem.getString("text");
                    artistName = Html.fromHtml(artistName).toString();
                    String artistValue = songItem.getString("value");
                    if (!artistValue.equals("")) {
                        arrArtists.add(new SongData(artistName, artistValue));
                    }
                }
            } catch (JSONException e) {
                Log.d(Const.LOG_TAG, "parse json artists error: " + e.getMessage());
            }
        }
        return arrArtists;
    }

    /**
     * Builds song entries whose links are a per-artist base url plus each JSON value; an empty
     * input returns an empty list before the url is touched.
     */
    public static ArrayList<SongData> parseSongList(String jsonSongs, String url) {

        ArrayList<SongData> arrSongs = new ArrayList<SongData>();

        if (jsonSongs.isEmpty()) {
            return arrSongs;
        }

        // The artist segment is the text after the last '=' minus its final character. Example: a
        // url ending "?artist=abba/" gives "abba", first letter "a" and base "HOST/songs/a/abba/".
        int st = url.lastIndexOf("=") + 1;
        String artist = url.substring(st, url.length() - 1);
        String artistFirstLetter = artist.substring(0, 1);
        String base_url_songs = String.format("%s/songs/%s/%s/", Const.HOST, artistFirstLetter, artist);

        try {
            JSONArray ja = new JSONArray(jsonSongs);
            for (int i = 0; i < ja.length(); i++) {
                JSONObject songItem = ja.getJSONObject(i);
                String songName = songItem.getString("text");
                songName = Html.fromHtml(songName).toString();
                // Any literal "&#769;" still present after decoding becomes a space followed by
                // the combining acute accent U+0301.
                songName = songName.replaceAll("&#769;", " \u0301");
                String songValue = songItem.getString("value");
                if (!songValue.equals("")) {
                    arrSongs.add(new SongData(songName, base_url_songs + songValue));
                }
            }
        } catch (Exception e) {
            // Any exception, JSON or otherwise, is only logged, and the songs added before it are
            // returned.
            Log.d(Const.LOG_TAG, e.getMessage());
        }
        return arrSongs;
    }

    /**
     * Pages containing the "snaked3.ru" marker are returned unchanged and never cached; any other
     * page is reduced to its text block, cached, and returned as a small HTML document, or as ""
     * if parsing fails.
     */
    public static String parseSongPage(String content, String url, Context context) {
        boolean isBroken = content.indexOf("snaked3.ru") > -1;
        if (!isBroken) {
            String finaleHtml = "";
            try {
                // Only the slice from the texts div up to the next row div after it is parsed when
                // both markers are found; otherwise the whole page is parsed.
                int tb = content.indexOf("<div class=\"texts col\">");
                int te = content.indexOf("<div class=\"row\">", tb);
                Document doc = (tb == -1 || te == -1) ? Jsoup.parse(content) :
                        Jsoup.parse(content.substring(tb, te));

                // When no ".texts.col" element exists, first() gives null and the next call
                // throws, so the catch below runs and "" is returned.
                Element elements = doc.select(".texts.col").first();
                removeElement(elements.getElementsByClass("noprint"));
                removeElement(elements.getElementsByClass("agelimit_overlay"));
                Elements vtips = elements.select(".vtip");
                if (vtips != null) {
                    // Each vtip element is made to call the page script's showNotice when tapped.
                    vtips.attr("onclick", "return showNotice(this);");
                }

                // In each tip, everything up to and including the first dash is dropped, taking
                // the en dash or the em dash, whichever comes first. Example: "word – meaning"
                // becomes "meaning". Adding 1 to the position works because each dash is one char.
                for (Element elementT : elements.select(".tip")) {
                    String text = elementT.text();
                    int pos1 = text.indexOf("–");
                    int pos2 = text.indexOf("—");
                    // Switches to the em dash when there is no en dash, or when both exist and the
                    // em dash comes earlier.
                    if ((pos1 == -1 && pos2 > -1) || (pos1 > -1 && pos2 > -1 && pos2 < pos1)) {
                        pos1 = pos2;
                    }
                    if (pos1 > -1) {
                        text = text.substring(pos1 + 1).trim();
                        elementT.text(text);
                    }
                }//for tip's

                content = elements.html();
                finaleHtml = "<meta charset='utf-8' />\n<body>" + content + "</body>";
                // Root-relative links are made absolute, so they still resolve when the HTML is
                // shown from the cache.
                finaleHtml = finaleHtml.replaceAll("href=\"/", "href=\"https://www.amalgama-lab.com/");
                // Caching happens only after every step above succeeded, keyed by trimHost(url) in
                // the single-song cache folder.
                FileUtils.saveToCache(finaleHtml, Parser.trimHost(url), Const.DIR_CACHE_SINGLE_SONG, context);

            } catch (Exception e) {
                // Failures are reported silently with the url attached, and the empty finaleHtml
                // is returned.
                ACRA.getErrorReporter().putCustomData("error url", url);
                ACRA.getErrorReporter().handleSilentException(e);
            }
            return finaleHtml;
        }
        return content;
    }

    /**
     * Detaches every matched element from its document; the null check only guards against a null
     * argument.
     */
    private static void removeElement(Elements elems) {
        if (elems != null) {
            elems.remove();
        }
    }

    /**
     * Reduces a url to a cache or lookup key: the text after the last '=' if there is one,
     * otherwise the part after one of the known songs prefixes, or after Const.HOST for collection
     * links, otherwise "". Example: a songs url ending "/songs/a/abba/waterloo.html" gives
     * "a/abba/waterloo.html".
     */
    public static String trimHost(String url) {
        String st = "";
        if (url.indexOf("=") != -1) {
            st = url.substring(url.lastIndexOf("=") + 1, url.length());
        } else if (url.indexOf("/") != -1) {
            if (url.contains("https://www.amalgama-lab.com/songs/")) {
                st = url.substring(url.indexOf("https://www.amalgama-lab.com/songs/") + "https://www.amalgama-lab.com/songs/".length(), url.length());
            } else if (url.contains("http://amalgama.mobi/songs/")) {
                st = url.substring(url.indexOf("http://amalgama.mobi/songs/") + "http://amalgama.mobi/songs/".length(), url.length());
            } else if (url.contains("https://www.amalgama-lab.com/collections/")) {
                // For collection links the cut is made after Const.HOST, so the key keeps the
                // "collections/" path.
                st = url.substring(url.indexOf(Const.HOST) + Const.HOST.length());
            }
        }
        // Only one trailing slash is removed, so "a/abba/" becomes "a/abba".
        if (st.endsWith("/")) {
            st = st.substring(0, st.length() - 1);
        }
        return st;
    }

    /**
     * Builds an artist image file name and download url from a song link. Full urls go through
     * trimHost; any other input is treated as a bare path and prefixed with its first character
     * and a slash. Example: "abba/waterloo.html" becomes "a/abba/waterloo.html", the last segment
     * is dropped to give "a/abba", the file name is "a_abba.jpg", and type 1 picks the "_small"
     * picture. Returns null when no slash is left to cut at.
     */
    public static SongData getImageLink(String url, int type) {
        String artistId;
        if (url.contains(Const.HOST)) {
            artistId = trimHost(url);
        } else {
            String artistLetter = url.charAt(0) + "";
            artistId = artistLetter + "/" + url;
        }

        int pos = artistId.lastIndexOf("/");
        if (pos != -1) {
            artistId = artistId.substring(0, pos);
            String fileName = artistId.replaceAll("/", "_") + ".jpg";
            String imagePath = type == 1 ? String.format("https://www.amalgama-lab.com/pict/bands/songs/%s_small.jpg", artistId) :
                    String.format("https://www.amalgama-lab.com/pict/bands/songs/%s.jpg", artistId);
            return new SongData(fileName, imagePath);
        }
        return null;
    }

    /**
     * Splits a link into artist and song from its first two child nodes. An element child is
     * unwrapped, which mutates the passed element, and its first inner node is used; text children
     * are used as they are. Example: <a><b>ABBA</b> - Waterloo</a> gives artist "ABBA" and song
     * "Waterloo" after the leading "-" is cut and both are decoded and trimmed. Relative hrefs get
     * Const.HOST prepended.
     */
    private static SongInfo getSongInfoFromTagA(Element element) {
        String artistsUrl = element.attr("href");
        if (!artistsUrl.contains(Const.HOST)) {
            artistsUrl = Const.HOST + artistsUrl;
        }
        List<Node> childs = element.childNodes();
        String artistName, songName = "";
        if (childs.size() > 0) {
            Node nodeArtist = childs.get(0);
            Node nodeSong = childs.size() > 1 ? childs.get(1) : null;
            artistName = nodeArtist.childNodes().size() > 0 ? nodeArtist.unwrap().toString() : nodeArtist.toString();
            if (nodeSong != null && nodeSong.childNodes().size() > 0) {
                songName = nodeSong.unwrap().toString();
            } else {
                songName = nodeSong == null ? "" : nodeSong.toString().trim();
            }
            songName = songName.startsWith("-") ? songName.substring(1) : songName;
        } else {
            artistName = childs.toString();
        }
        artistName = Html.fromHtml(artistName).toString().trim();
        songName = Html.fromHtml(songName).toString().trim();
        return new SongInfo(0, artistName, songName, artistsUrl);
    }

    /**
     * Collects at most 10 entries from the li items inside #popular_translations, one per li that
     * contains a link, and skips any li without one. If the container is missing, the exception is
     * swallowed and an empty list is returned.
     */
    public static ArrayList<SongInfo> parseTop10(String content) {
        ArrayList<SongInfo> result = new ArrayList<SongInfo>(10);
        try {
            Element elementsUl = Jsoup.parse(content).getElementById("popular_translations");
            Elements tags = elementsUl.getElementsByTag("li");
            for (Element t : tags) {
                Element a = t.getElementsByTag("a").first();
                if (a == null) continue;
                SongInfo songFromTagA = getSongInfoFromTagA(a);
                result.add(songFromTagA);
                if (result.size() == 10) {
                    break;
                }
            }//for
        } catch (Exception e) {
            e.getMessage();
        }
        return result;
    }

    /**
     * Builds the poll screen: the lastPoll.html asset with its "%s" replaced by the #poll_past
     * HTML, followed by the #poll_newest HTML with a marker comment, the vote CSS and, in night
     * mode, the night CSS. Input that already carries the marker gives "". If a missing element or
     * asset throws, the error goes to Analytics and whatever finaleHtml held at that point,
     * usually "", is returned.
     */
    public static String parseVotepage(String content, Context context) {
        String finaleHtml = "";
        if (content.contains("<!-- parsed -->")) {
            return finaleHtml;
        }
        boolean nightMode = context.getResources().getBoolean(R.bool.style_night);

        try {
            Document doc = Jsoup.parse(content);
            Element poll_newest = doc.select("#poll_newest").first();
            Element poll_list = doc.selectFirst(".poll_list");
            if (poll_list != null) {
                // Marks the parent of the first .poll_list so the stylesheet can target it.
                poll_list.parent().addClass("poll_list_parent");
            }
            Element poll_past = doc.select("#poll_past").first();

            String lastPollContent = Utils.getTextFromAssets(context, "lastPoll.html").replace("%s", poll_past.html());

            Element newestTopVote = poll_newest.getElementById("poll_newest_top");
            newestTopVote.getElementsByTag("a").remove();
            // Links are removed first; then text() replaces the element's children with its plain
            // text, stripped of parentheses and periods.
            newestTopVote = newestTopVote.text(newestTopVote.text().replace("(", "").replace(")", "").replace(".", "").trim()); //убрать точку

            String style = Utils.getTextFromAssets(context, "style_votes_and_top.css");
            String check_vote = "";

            // The marker ends up in the returned HTML, so passing that output back in makes the
            // check at the top return "".
            poll_newest.append("\n<!-- parsed -->");
            poll_newest.append(style);

            if (nightMode) {
                poll_newest.append(Utils.getTextFromAssets(context, "style_vote_top_night.css"));
            }

            finaleHtml = lastPollContent + poll_newest.html();
            // A submit button means the poll can still be answered. The form gets an onsubmit
            // check, and the HTML is rebuilt, since the string built above was made before the
            // attribute was set.
            if (finaleHtml.contains("type=\"submit\"")) {

                //если не выбран ответ рассказать что посоветовать. если выбран то нет.
                check_vote = Utils.getTextFromAssets(context, "check_vote_selection.js");
                Element form = poll_newest.getElementsByTag("form").first();
                if (form != null) {
                    form.attr("onsubmit", "return CheckSelection();");
                }
                finaleHtml = lastPollContent + poll_newest.html() + "\n" + check_vote;
            }

        } catch (Exception e) {
            Analytics.sendError("parseTopError", e);
        }
        return finaleHtml;
    }

    //The Bangles (The Farmers Daughter)

    public static String revertThePrefix(String title) {
        // Moves a trailing ", the" to the front when it occurs exactly once, matching without
        // regard to case: "Bangles, The" becomes "The Bangles". Only the text before the match is
        // kept, so anything after ", the" is dropped, and a second occurrence leaves the title
        // unchanged.
        String newTitle = title;
        String theSuffix = ", the";
        String newTitleSrc = title.toLowerCase();
        int osrc = newTitleSrc.lastIndexOf(theSuffix);
        if (osrc > -1) {
            int ot = newTitleSrc.indexOf(theSuffix);    //проверить совпадают ли позции
            if (osrc == ot) {
                newTitle = "The " + newTitle.substring(0, ot);
            }
        }
        return newTitle;
    }

    /**
     * Keeps the text up to the first space, then up to the first '('. Example: "Abba(band)" gives
     * "Abba", and "Pink Floyd" gives "Pink".
     */
    public static String remove_spacing_and_brackets(String artistFullName) {
        if (artistFullName.indexOf(" ") != -1) {
            artistFullName = artistFullName.substring(0, artistFullName.indexOf(" "));
        }
        if (artistFullName.indexOf("(") != -1) {
            artistFullName = artistFullName.substring(0, artistFullName.indexOf("("));
        }
        return artistFullName;
    }

    /**
     * Only urls that begin with Const.HOST are rebuilt; any other url, including one with the host
     * later in the string, is returned as is.
     */
    public static String convertUrlToFullSiteUrl(String url) {
        int start = url.indexOf(Const.HOST);
        if (start == 0) {
            int end = Const.HOST.length();
            url = Const.HOST + url.substring(end, url.length());
        }
        return url;
    }

    /**
     * Produces plain translated text. Originals and tips are removed; literal backslash-n markers
     * are inserted as text at the block starts and line ends, then turned into real newlines by
     * the regex, which matches a backslash followed by n. Jsoup.clean then strips every tag. Any
     * exception, including a missing #click_area, gives "".
     */
    public static String getSongPlainTranslateText(final String content) {
        String finaleText = "";
        try {
            String textTagClean = "";
            Document doc = Jsoup.parse(content);
            doc.getElementsByClass("original").remove();
            doc.getElementsByClass("vtip").remove();
            doc.getElementsByClass("tip").remove();

            doc.getElementById("click_area").prepend("<br><p>\\n\\n<p>");
            doc.select(".translate").append("\\n");
            doc.select(".empty_container").prepend("\\n\\n<p>");
            textTagClean = doc.html();
            textTagClean = textTagClean.replaceAll("\\\\n", "\n");

            String text = Jsoup.clean(textTagClean, "", Whitelist.none(), new Document.OutputSettings().prettyPrint(true));
            text = text.replaceAll("&amp;", "&");
            // Order matters: triple spaces become line breaks before double spaces are deleted,
            // and then each non-overlapping pair of newlines collapses to one, so "a   b" becomes
            // "a\nb".
            text = text.replaceAll("   ", "\n");
            text = text.replaceAll("  ", "");
            text = text.replaceAll("\n\n", "\n");
            finaleText = text;
        } catch (Exception e) {
        }
        return finaleText;
    }

    /**
     * Mirror of getSongPlainTranslateText: it drops the .translate lines and keeps .original, with
     * the same newline markers and cleanup order.
     */
    public static String getSongPlainOriginalText(final String content) {
        String finaleText = "";
        try {
            String textTagClean = "";
            Document doc = Jsoup.parse(content);
            doc.getElementsByClass("translate").remove();
            doc.getElementsByClass("vtip").remove();
            doc.getElementsByClass("tip").remove();

            doc.getElementById("click_area").prepend("<br><p>\\n\\n<p>");
            doc.select(".original").append("\\n");
            doc.select(".empty_container").prepend("\\n\\n<p>");
            textTagClean = doc.html();
            textTagClean = textTagClean.replaceAll("\\\\n", "\n");

            String text = Jsoup.clean(textTagClean, "", Whitelist.none(), new Document.OutputSettings().prettyPrint(true));
            text = text.replaceAll("&amp;", "&");
            text = text.replaceAll("   ", "\n");
            text = text.replaceAll("  ", "");
            text = text.replaceAll("\n\n", "\n");
            finaleText = text;
        } catch (Exception e) {
        }
        return finaleText;
    }

    /**
     * Removes only the first back-to-top link; any later copies stay.
     */
    public static String trim_totop_Tag(String content) {
        String title = "<a href=\"#top\">Наверх</a>";
        int pos = content.indexOf(title);
        if (pos > -1) {
            return content.substring(0, pos) + content.substring(pos + title.length());
        } else {
            return content;
        }
    }

    /**
     * Wraps song HTML for display. The CSS is chosen by view mode (lines, table, or single for any
     * other value), then the base style.css is added, plus an h2 rule unless nopagestyle is set,
     * all inside one style tag. Night CSS and the font-scale CSS, which has "%value%" replaced by
     * the saved percentage when it is not 100, are appended after that closing tag as they are.
     * Any exception returns src unchanged.
     */
    public static String applyStyle(String src, int switchMode, boolean nopagestyle, Context context) {
        try {
            String style = "";
            if (switchMode == Const.TAG_VIEW_MODE_LINE) {
                //в строчку
                style = Utils.getTextFromAssets(context, "style_lines.css");
            } else if (switchMode == Const.TAG_VIEW_MODE_TABLE) {
                style = Utils.getTextFromAssets(context, "style_parallel.css");
            } else {
                style = Utils.getTextFromAssets(context, "style_single.css");
            }
            style += Utils.getTextFromAssets(context, "style.css");
            style = String.format("<style>\n%s\n</style> \n", nopagestyle ? style : (style + "\n h2{margin: 0px; padding: 0px; font-size: medium;} "));

            boolean nightStyle = context.getResources().getBoolean(R.bool.style_night);
            if (nightStyle) {
                style += "\n" + Utils.getTextFromAssets(context, "style_song_night.css");
            }
            String scripts = Utils.getTextFromAssets(context, "scripts.js");

            // Only the exact single mode adds the tap-to-switch script and the hint line, even
            // though other unknown modes also get the single stylesheet.
            if (switchMode == Const.TAG_VIEW_MODE_SINGLE) {
                String swScr = Utils.getTextFromAssets(context, "single_switch_script.js");
                scripts += swScr;
                String hint = "<b><span class='hintSwitchTexts'>Для переключения перевода тапните на текст</span></b><br>";
                src = hint + src;
            }
            int font_scale = Sets.getInteger(Const.TAG_FONT_SIZE_PERCENT, 100, context);
            if (font_scale != 100) {
                style += Utils.getTextFromAssets(context, "font_scale.css").replace("%value%", font_scale + "");
            }
            Document document = Jsoup.parse(style + scripts + src);

            if (nightStyle) {
                document.body().addClass("night");
            }
            // Every #click_area calls the singleSwith function, which is expected to come from the
            // loaded scripts.
            document.select("#click_area").attr("onclick", "singleSwith();");

            return document.html();

        } catch (Exception e) {
        }
        return src;
    }

    /**
     * When both #original and #translate exist, returns a two-column table with the translation in
     * the first cell and the original in the second; with zoom set, the smaller ol font and the h1
     * rules are left out. Otherwise the thrown exception leads to the catch, and content is
     * returned unchanged.
     */
    public static String parseTableView(String content, boolean zoom) {
        try {
            Document doc = Jsoup.parse(content);
            Element original = doc.getElementById("original");
            Element translate = doc.getElementById("translate");

            if (original != null && translate != null) {
                String header = !zoom ? ("<style>*{margin: 0; padding:0} div{float:left; display:block !important;} ol{padding-left: 22px;} li{padding-top: 5px;} " +
                        "ol{font-size: small; padding-left: 16px;padding-top:5px;} h1{margin: 0px; padding: 0px; font-size: medium;} ") :
                        ("<style>*{margin: 0; padding:0} div{float:left; display:block !important;} ol{padding-left: 22px;} li{padding-top: 5px;} ");
                // The header is part of the format string, and each Element is formatted through
                // toString, which gives its outer HTML.
                String table = String.format(header + "</style>\n<table><tr><td valign='top'>%s<td valign='top'>%s</tr></table>", translate, original);
                return table;
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
        }
        return content;
    }

    /**
     * Finds the first link whose href is Const.HOST plus url, or else url itself, and splits its
     * text at the first hyphen, or at the first en dash if there is no hyphen. Example: "ABBA -
     * Waterloo" gives artist "ABBA" and title "Waterloo". Text with no dash becomes the artist
     * alone, and no matching link gives all-empty fields.
     */
    public static SongInfo findSongInfoInText(String text, String url) {

        Document doc = Jsoup.parse(text);
        Element element = doc.getElementsByAttributeValue("href", Const.HOST + url).first();
        if (element == null) {
            element = doc.getElementsByAttributeValue("href", url).first();
        }
        if (element != null) {
            String fullTitle = element.text();
            int pos = fullTitle.indexOf("-");
            if (pos == -1) {
                pos = fullTitle.indexOf("–");
            }
            String artitst = "";
            String title = "";
            if (pos > -1) {
                try {
                    artitst = fullTitle.substring(0, pos).trim();
                    title = fullTitle.substring(pos + 1).trim();
                } catch (Exception e) {
                    ACRA.getErrorReporter().handleSilentException(e);
                }
            } else {
                artitst = fullTitle;
            }
            return new SongInfo(0, artitst, title, "");
        }
        return new SongInfo(0, "", "", "");
    }

    /**
     * Returns one entry per li of the first ol inside .main_content.col, built from the li's first
     * link. Any exception ends the loop, and the entries collected so far are returned.
     */
    public static ArrayList<SongInfo> parseCollectionList(String content) {
        ArrayList<SongInfo> result = new ArrayList<SongInfo>(5);
        try {
            Element elementsUl = Jsoup.parse(content).select(".main_content.col").first();
            elementsUl = elementsUl.getElementsByTag("ol").first();
            Elements tags = elementsUl.getElementsByTag("li");
            for (Element t : tags) {
                Element a = t.getElementsByTag("a").first();
                SongInfo songFromTagA = getSongInfoFromTagA(a);
                result.add(songFromTagA);
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return result;
    }

    /**
     * Walks the children of #calendar: each ul contributes song entries with ids numbered from 0
     * across all lists, and every other child adds a header entry with id -1 whose title is its
     * first strong text, a date. Example: a date block followed by a ul with two links gives ids
     * -1, 0, 1. Callers can tell headers from songs by the -1 id.
     */
    public static ArrayList<SongInfo> parseRecentSongs(String content) {
        ArrayList<SongInfo> finale = new ArrayList<SongInfo>(50);
        try {
            Element element = Jsoup.parse(content).selectFirst("#fresh_translations #calendar");
            int songId = 0;
            for (Element child : element.children()) {
                Log.d(Const.LOG_TAG, child.tagName().length() + "");
                if (child.tagName().equals("ul")) {
                    for (Element li : child.select("li a")) {
                        // The href is expected to be relative, since Const.HOST is always
                        // prepended.
                        String link = Const.HOST + li.attr("href");
                        String title = li.select("strong").text();
                        // The text node after the strong title holds the artist, and its leading
                        // dash separator is removed.
                        String artist = (li.childNodeSize() > 1 ? li.childNode(1).toString() : "").replaceFirst("^\\s*-", "").trim();
                        artist = Html.fromHtml(artist).toString();
                        SongInfo songInfo = new SongInfo(songId, artist, title, link);
                        finale.add(songInfo);
                        songId++;
                    }
                } else {
                    // eq(0) keeps only the first strong element, so the header title is that one
                    // date text.
                    String dateAsTitle = child.select("strong").eq(0).text();
                    SongInfo songInfo = new SongInfo(-1, "", dateAsTitle, "");
                    finale.add(songInfo);
                } //else
                Log.d(Const.LOG_TAG, child.html().length() + "");
            }
        } catch (Exception e) {
        }
        return finale;
    }


    /**
     * Splits a search result title into an artist part, returned in the artist field, and a song
     * part, returned in the title field. Example: "Перевод песен ABBA: перевод песни Waterloo,
     * текст" gives "ABBA" (text between the prefix and the song marker, with the colon removed)
     * and "Waterloo" (text up to "текст", with the comma removed). When neither part is found, the
     * whole title becomes the artist.
     */
    private static SongInfo parseGoogleSearchTitle(String title) {

        String prefix = "Перевод песен";
        String artistFromPrefix = null;
        if (title.startsWith(prefix)) {
            String name = "перевод песни";
            int pos = title.indexOf(name);
            if (pos != -1) {
                artistFromPrefix = title.substring(prefix.length(), pos).trim();
                if (artistFromPrefix.endsWith(":")) {
                    artistFromPrefix = artistFromPrefix.substring(0, artistFromPrefix.length() - 1);
                }
            } else {
                // If the song marker is missing, the artist ends at the lyrics marker instead, and
                // a trailing comma is removed.
                name = "тексты песен";
                pos = title.indexOf(name);
                if (pos != -1) {
                    artistFromPrefix = title.substring(prefix.length(), pos).trim();
                    if (artistFromPrefix.endsWith(",")) {
                        artistFromPrefix = artistFromPrefix.substring(0, artistFromPrefix.length() - 1);
                    }
                }
            }
            // With the prefix present but neither marker found, the whole title is used before the
            // ", the" reversal.
            artistFromPrefix = artistFromPrefix != null ? artistFromPrefix.trim() : title;
            artistFromPrefix = revertThePrefix(artistFromPrefix);
        }

        String name = "перевод песни";
        String titleFromPrefix = null;
        if (title.contains(name)) {
            int pos1 = title.indexOf(name);
            int pos2 = title.indexOf("текст", pos1);
            if (pos2 > -1) {
                titleFromPrefix = title.substring(pos1 + name.length(), pos2).trim();
            } else {
                titleFromPrefix = title.substring(pos1 + name.length()).trim();
            }

            if (titleFromPrefix.endsWith(",")) {
                titleFromPrefix = titleFromPrefix.substring(0, titleFromPrefix.length() - 1);
            }
            // Text cut off with "..." loses everything from the last "..." on.
            if (titleFromPrefix.endsWith("...")) {
                titleFromPrefix = titleFromPrefix.substring(0, titleFromPrefix.lastIndexOf("..."));
            }
            titleFromPrefix = revertThePrefix(titleFromPrefix);
        }

        String tempTitle = "";
        String tempArtistTitle = "";

        // When either part was found, tempTitle takes the artist part, or "" if only the title was found.
        if (artistFromPrefix != null || titleFromPrefix != null) {
            tempTitle = artistFromPrefix == null ? "" : artistFromPrefix;
            tempArtistTitle = titleFromPrefix == null ? "" : titleFromPrefix;
        } else {
            tempTitle = title;
            tempArtistTitle = "";
        }
        String finaleTitle = tempTitle;
        String finaleArtistTitle = tempArtistTitle;

        String prefix1 = "Лингво-лаборатория Амальгама";
        String prefix2 = " - ";
        Log.d(Const.LOG_TAG, "search: " + finaleTitle);
        // The site label and every " - " are deleted from the artist part only.
        finaleTitle = finaleTitle.replace(prefix1, "").replace(prefix2, "");
        Log.d(Const.LOG_TAG, "search: " + finaleTitle);

        return new SongInfo(0, finaleTitle, finaleArtistTitle, "");
    }

    /**
     * Runs a site-restricted Yandex search for one page and maps .b-serp-item entries to results.
     * Song links ending in ".html" give "artist - title" entries that are also stored in
     * songInfoMap under their link; artist links ending in "/" give artist-only entries; other
     * links are skipped. A "nothing found" page with no list returns an empty result, and any
     * exception returns null.
     */
    public static SearchResult searchByYandex(String text, String page) {
        try {
            String query = "https://yandex.ru/search/site/?topdoc=www.amalgama-lab.com&text=" + URLEncoder.encode(text, "UTF-8")
                    + "&web=0&encoding=utf-8&searchid=YOUR_SEARCH_ID&p=" + page;
            String result = new NetUtils().getRequest(query);
            Document doc = Jsoup.parse(result);
            Element list = doc.getElementsByClass("b-serp-list").first();
            SearchResult searchResult = new SearchResult();
            if (list == null && result.contains("ничего не найдено")) {
                return searchResult;
            }
            for (Element div : list.getElementsByClass("b-serp-item")) {
                String link = div.getElementsByClass("b-serp-item__title-link").first().attr("href");
                String subTitle = div.getElementsByTag("span").first().text();

                if (link.contains("/songs/")) {
                    int start = link.indexOf("/songs/");
                    // start+7 is just past "/songs/", so the slash after the letter segment is
                    // found and stop1 points at the artist id. Example:
                    // ".../songs/a/abba/waterloo.html" gives artistId "abba" and songId
                    // "waterloo".
                    int stop1 = link.indexOf("/", start + 7 + 1) + 1;
                    int stop2 = link.indexOf("/", stop1 + 1);
                    if (stop2 != -1) {
                        String artistId = link.substring(stop1, stop2);
                        Log.d(Const.LOG_TAG, artistId);
                        boolean song = link.endsWith(".html");
                        if (song) {
                            String songId = link.substring(link.indexOf("/", stop1 + 1) + 1, link.lastIndexOf(".html"));
                            Log.d(Const.LOG_TAG, songId);
                            SongInfo info = parseGoogleSearchTitle(subTitle);
                            if (info.title.isEmpty()) {
                                Log.d(Const.LOG_TAG, "search title is empty: " + subTitle);
                            }
                            String title = info.artist + " - " + info.title;
                            title = Html.fromHtml(title).toString();
                            SongData songData = new SongData(title, link);
                            searchResult.results.add(songData);
                            searchResult.songInfoMap.put(link, info);
                        } else {
                            boolean artist = link.endsWith("/");
                            if (artist) {
                                //if artist
                                SongInfo info = parseGoogleSearchTitle(subTitle);
                                String title = info.artist;
                                title = Html.fromHtml(title).toString();
                                SongData songData = new SongData(title, link);
                                searchResult.results.add(songData);
                            } //is artist
                        }//else
                    }
                }
            }
            Element pages = doc.getElementsByClass("b-pager__pages").first();

            if (pages != null) {
                int pages_count = pages.children().size();
                for (int i = 0; i < pages_count; i++) {
                    // Pages are numbered 0 to n-1, one for each child of the pager.
                    searchResult.pages.add(i);
                }//for
                Log.d(Const.LOG_TAG, "pages" + searchResult.pages.size());
            }
            return searchResult;


        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Queries the Google custom-search endpoint with the current token; start is the result
     * offset. An empty body with an error response returns null, except when the message is
     * "Unauthorized access" on a first try: the saved token is then cleared and the search is
     * repeated once with repeat=true, which makes getSearchCseToken fetch a new token. Results are
     * parsed as in searchByYandex, and exceptions return null.
     */
    public static SearchResult searchByGoogle(String text, String page, boolean repeat) {
        try {
            String query = URLEncoder.encode(text, "UTF-8");
            String line = "https://www.googleapis.com/customsearch/v1element?key=YOUR_API_KEY&rsz=filtered_cse&prettyPrint=false&cx=YOUR_CSE_ID" +
                    "&cse_tok=" + getSearchCseToken() + "&q=" + query + "&start=" + page;

            NetUtils request = new NetUtils();
            String result = request.getRequest(line);
            if (result.isEmpty() && !request.errorResponse.isEmpty()) {
                try {
                    JSONObject j = new JSONObject(request.errorResponse);
                    boolean isError = j.has("error");
                    if (isError && !repeat) {
                        String erro_msg = j.getJSONObject("error").getString("message");
                        if (erro_msg.contains("Unauthorized access")) {
                            //Мы использовали не настоящий токен даннный с сайта, его надо обновить.
                            Sets.removeSetting(Const.TAG_CSE_TOKEN, App.getContext());
                            //автоматически пытаемся поискать снова
                            return searchByGoogle(text, page, true);
                        }
                    }
                } catch (Exception e) {

                }
                return null;
            }


            JSONObject json = new JSONObject(result);
            SearchResult searchResult = new SearchResult();

            JSONObject cursor = json.getJSONObject("cursor");
            if (cursor.has("pages")) {
                JSONArray pages = cursor.getJSONArray("pages");
                // Page offsets are collected only for the first request, "0", so requests for
                // later pages leave pages empty.
                if (page.equals("0")) {
                    for (int i = 0; i < pages.length(); i++) {
                        JSONObject page_pos = pages.getJSONObject(i);
                        int start = page_pos.getInt("start");
                        searchResult.pages.add(start);
                    }
                }
            } //if  json pages

            JSONArray results = json.getJSONArray("results");


            for (int i = 0; i < results.length(); i++) {
                JSONObject entry = results.getJSONObject(i);
                String title = entry.getString("titleNoFormatting");
                String link = entry.getString("url");
                // Links are rewritten to https so they match the https form used elsewhere for the
                // site, and they serve as the songInfoMap keys.
                link = link.replace("http:", "https:");


                if (link.contains("/songs/")) {
                    int start = link.indexOf("/songs/");
                    int stop1 = link.indexOf("/", start + 7 + 1) + 1;
                    int stop2 = link.indexOf("/", stop1 + 1);
                    if (stop2 != -1) {
                        String artistId = link.substring(stop1, stop2);
                        Log.d(Const.LOG_TAG, artistId);
                        boolean song = link.endsWith(".html");
                        if (song) {
                            String songId = link.substring(link.indexOf("/", stop1 + 1) + 1, link.lastIndexOf(".html"));
                            Log.d(Const.LOG_TAG, songId);
                            SongInfo info = parseGoogleSearchTitle(title);
                            // When no song part was found, the snippet is checked: the text after
                            // the word "группы" becomes the artist, the parsed artist moves to the
                            // title, and a trailing period is cut.
                            if (info.title.isEmpty()) {
                                Log.d(Const.LOG_TAG, "search title is empty: " + title);
                                String searchContent = Html.fromHtml(entry.optString("content")).toString();
                                if (searchContent.contains("группы")) {
                                    //по запросу, горы по колено
                                    //Сюрприз (группа, Санкт-Петербург).
                                    String artist_from_prefix = searchContent.substring(searchContent.indexOf("группы") + "группы".length());
                                    if (artist_from_prefix.endsWith(".")) {
                                        artist_from_prefix = artist_from_prefix.substring(0, artist_from_prefix.length() - 1);
                                    }
                                    info.title = info.artist;
                                    info.artist = artist_from_prefix;
                                    Log.d(Const.LOG_TAG, "search result content: " + info.artist + " === " + info.title);
                                }
                            }
                            String songTitle = info.artist + " - " + info.title;
                            songTitle = Html.fromHtml(songTitle).toString();
                            SongData songData = new SongData(songTitle, link);

                            Log.d(Const.LOG_TAG, "search " + title + " == " + entry.optString("content"));
                            searchResult.results.add(songData);
                            searchResult.songInfoMap.put(link, info);
                        } else {
                            boolean artist = link.endsWith("/");
                            if (artist) {
                                //if artist
                                SongInfo info = parseGoogleSearchTitle(title);
                                title = info.artist;
                                title = Html.fromHtml(title).toString();
                                SongData songData = new SongData(title, link);
                                searchResult.results.add(songData);
                            } //is artist
                        }//else
                    }
                }

            }//for search result
            Log.d(Const.LOG_TAG, "each  end");
            return searchResult;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reuses the saved token when it is under 12 hours old and not empty; otherwise it downloads
     * cse.js and takes the quoted value after the "cse_token" key. Any missing key or quote
     * returns "" without saving; a found token is saved together with the current time.
     */
    private static String getSearchCseToken() {

        long lastCseUpdateTime = Sets.getLong(Const.TAG_CSE_TOKEN_TIME, 0, App.getContext());
        long diff = Utils.getHoursDiffBetweenNow(lastCseUpdateTime);
        if (diff != -1 && (diff < 12)) {  //12h
            String saved_cse_token = Sets.getString(Const.TAG_CSE_TOKEN, "", App.getContext());
            if (!saved_cse_token.isEmpty()) {
                return saved_cse_token;
            }
        }

        String cse_page = NetUtils.getURL("https://cse.google.com/cse.js?cx=YOUR_CSE_ID");
        int index = cse_page.indexOf("\"cse_token\"");
        if (index == -1) return "";
        else {
            // index+11 skips the 11-char quoted key; a result of 1 means indexOf returned -1, so
            // no opening quote was found.
            int start_pos = cse_page.indexOf("\"", index + 11) + 1;
            if (start_pos == 1) return "";
            int end_pos = cse_page.indexOf("\"", start_pos);
            if (end_pos == -1) return "";
            String cse_token = cse_page.substring(start_pos, end_pos);

            Sets.setSetting(Const.TAG_CSE_TOKEN, cse_token, App.getContext());
            Sets.setSetting(Const.TAG_CSE_TOKEN_TIME, System.currentTimeMillis(), App.getContext());

            return cse_token;
        }
    }

    /**
     * Reduces an artist or song url to the bare artist id. Example: a url ending
     * "/songs/a/abba/waterloo.html" becomes "a/abba/waterloo.html" through trimHost, then
     * "abba/waterloo.html", then "abba"; an artist url ending "/songs/a/abba/" also gives "abba".
     */
    public static String getArtistShortLink(String artist_url) {
        String link = Parser.trimHost(artist_url);
        if (link.contains("/")) {     //убирает все до первого /
            int artist_link_first = link.indexOf("/");
            link = link.substring(artist_link_first + 1, link.length());
        }
        if (link.endsWith(".html")) {
            int artist_link_second = link.indexOf("/");
            link = link.substring(0, artist_link_second);
        }
        if (link.endsWith("/")) {
            link = link.substring(0, link.length() - 1);
        }
        return link;
    }

    /**
     * Returns the first character after "/songs/", for example "a" for ".../songs/a/abba/", or ""
     * when the url has no "/songs/".
     */
    public static String extractLetter(String url) {
        int pos = url.indexOf("/songs/");
        if (pos > -1) {
            String trimHost = url.substring(pos + "/songs/".length());
            return trimHost.substring(0, 1);
        }
        return "";
    }

}
