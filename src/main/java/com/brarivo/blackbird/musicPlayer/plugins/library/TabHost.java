/*
 * Declares a class in the library plugin package that has no fields or methods.
 */
package com.brarivo.blackbird.musicPlayer.plugins.library;

public class TabHost
{
}
