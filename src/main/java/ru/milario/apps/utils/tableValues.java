/*
 * Plain data holder of an id, singer, song title and url.
 */
package ru.milario.apps.utils;

public class tableValues {

	public int r_id;
	public String Singer;
	public String Song;
	public String url;

}
