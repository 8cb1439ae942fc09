package com.gartatec.f1.f1plugintool;

/**
 * The expansion file that F1PluginTool keeps in its field expansionFile. Nothing reads it yet.
 */
public class ZipResourceFile {
}
