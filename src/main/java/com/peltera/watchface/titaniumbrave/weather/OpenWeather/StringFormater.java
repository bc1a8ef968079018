/*
 * Title-cases text word by word, so "light RAIN" becomes "Light Rain", with single spaces between
 * words.
 */
package com.peltera.watchface.titaniumbrave.weather.OpenWeather;

public class StringFormater {
    public static String capitalize(String current) {
        String[] str = current.split(" ");
        StringBuilder cap = new StringBuilder();
        // If the first word is empty, as for "" or " rain", nothing is appended and "" is
        // returned; an empty later word from a double space adds only a space.
        if (str[0].length() > 0) {
            cap.append(Character.toUpperCase(str[0].charAt(0)));
            cap.append(str[0].subSequence(1, str[0].length()).toString().toLowerCase());
            for (int i = 1; i < str.length; i++) {
                cap.append(" ");
                if (str[i].length() > 0) {
                    cap.append(Character.toUpperCase(str[i].charAt(0)));
                    cap.append(str[i].subSequence(1, str[i].length()).toString().toLowerCase());
                }
            }
        }
        return cap.toString();
    }
}
