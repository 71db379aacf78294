/*
 * Holds cached text with an age and an update flag; isEmpty treats null or empty data as empty.
 */
package ru.milario.apps.entity;

import android.text.TextUtils;

public class CacheData {
    public boolean isRequareUpdate = false;
    public int age = 0;
    public String data = "";

    public boolean isEmpty(){
        return TextUtils.isEmpty(data);
    }


}
