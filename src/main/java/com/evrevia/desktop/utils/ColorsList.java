/*
 * Two fixed gray colors shared by the light theme.
 */
package com.evrevia.desktop.utils;

import java.awt.Color;

public class ColorsList {
    public static final Color lightThemeLightGray = new Color(0xF0F0F2);
    public static final Color lightThemeDarkGray = new Color(0x8A8A8F);
}
