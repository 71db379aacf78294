/*
 * Finds the index of a song in a list of SongData by comparing a name with each entry's title,
 * returning -1 when nothing fits. findSong first calls getPosition for a case-sensitive exact
 * match; unless onlyExactMatches is set, it then tries looser stages in a fixed order. Each stage
 * returns the first index it matches, so list order breaks ties. revertThePrefixRevers moves a
 * leading "The" to the end of a title.
 */
package nowplaying;

import android.annotation.SuppressLint;

import java.util.ArrayList;

import ru.milario.apps.entity.SongData;
import ru.milario.apps.utils.Parser;

@SuppressLint("DefaultLocale")
public class FindSongUtils {

	// Функция для поиска позиции найденой композиции
	public static int findSong(String name, ArrayList<SongData> audiolist, boolean onlyExactMatches) {

		int position = getPosition(name, audiolist);

		// Loose stages run only when the exact match failed and loose matching is allowed; with
		// onlyExactMatches set, the result of getPosition is returned as is.
		if (position == -1 && !onlyExactMatches) {
			String search_arg = name.toLowerCase();

			// Ищем 100% попадение без учёта регистра
			for (int j = 0; j <= audiolist.size() - 1; j++) {
				if (audiolist.get(j).title.toLowerCase().equals(search_arg)) {
					return j;
				}
			}

			if (position == -1) {

				// Убираем после скобок
				if (search_arg.indexOf(" (") != -1) {
					// Drops everything from the first " (" on, so "Song (Live)" becomes "song",
					// the same cut as each title gets below.
					search_arg = search_arg.substring(0, search_arg.indexOf(" (")).trim();
				}

				// Сравниваем с названиями, где префикс "The" возвращён в начало
				for (int j = 0; j <= audiolist.size() - 1; j++) {
					String temp = Parser.revertThePrefix(audiolist.get(j).title).toLowerCase();
					if (temp.indexOf(" (") != -1) {
						temp = temp.substring(0, temp.indexOf(" ("));
					}

					if (temp.equals(search_arg)) {
						return j;

					}
				}

				// Ищем группы по первым буквам до "&"
				if (name.indexOf("&") > -1) {
					// The text before "&" is sought as a substring of each cleaned title, e.g.
					// "Simon & Garfunkel" gives "simon". These stages cut the untrimmed name, and
					// "feat" is found case-sensitively.
					String proposalArtist = name.substring(0, name.indexOf("&")).toLowerCase().trim();
					for (int j = 0; j <= audiolist.size() - 1; j++) {
						String audioArtist = Parser.revertThePrefix(audiolist.get(j).title).toLowerCase();
						if (Parser.remove_spacing_and_brackets(audioArtist).indexOf(proposalArtist) > -1) {
							return j;
						}
					}
				}

				// Ищем группы по первым буквам до "feat"
				if (name.indexOf("feat") > -1) {
					String proposalArtist = name.substring(0, name.indexOf("feat")).toLowerCase().trim();
					for (int j = 0; j <= audiolist.size() - 1; j++) {
						String audioArtist = Parser.revertThePrefix(audiolist.get(j).title).toLowerCase();
						if (Parser.remove_spacing_and_brackets(audioArtist).indexOf(proposalArtist) > -1) {
							return j;
						}
					}
				}

				// Ищем группы по первым буквам до "ft."
				if (name.indexOf("ft.") > -1) {
					String proposalArtist = name.substring(0, name.indexOf("ft.")).toLowerCase().trim();
					for (int j = 0; j <= audiolist.size() - 1; j++) {
						String audioArtist = Parser.revertThePrefix(audiolist.get(j).title).toLowerCase();
						if (Parser.remove_spacing_and_brackets(audioArtist).indexOf(proposalArtist) > -1) {
							return j;
						}
					}
				}

				// Ищем по первому слову
				if (name.indexOf(" ") > -1) {
					// Broadest stage, checked last: only the first word, e.g. "Queen Live" gives
					// "queen".
					String proposalArtist = name.substring(0, name.indexOf(" ")).toLowerCase().trim();
					for (int j = 0; j <= audiolist.size() - 1; j++) {
						String audioArtist = Parser.revertThePrefix(audiolist.get(j).title).toLowerCase();
						if (Parser.remove_spacing_and_brackets(audioArtist).indexOf(proposalArtist) > -1) {
							return j;
						}
					}
				}


			}
		}

		return position;
	}

	// Переносит префикс "The" из начала в конец: "The X" -> "X, The"
	public static String revertThePrefixRevers(String text) {
		if (text.toLowerCase().startsWith("the ") && text.length() > 3) {
			// substring(3) keeps the space after "The", so trim is needed: "The Doors" becomes
			// "Doors, The".
			text = text.substring(3).trim() + ", The";
		}
		return text;
	}

	// Функция для поиска композиции
	public static int getPosition(String name, ArrayList<SongData> audiolist) {
		// j tracks the index by hand; titles must match exactly, case included.
		int j = 0;
		for (SongData audio : audiolist) {
			if (audio.title.equals(name)) {
				return j;
			} else {
				j++;
			}
		}
		return -1;
	}
}
