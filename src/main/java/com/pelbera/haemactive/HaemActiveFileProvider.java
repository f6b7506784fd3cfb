/*
 * Subclasses FileProvider unchanged, so it shares files through content URIs under its own class
 * name.
 */
package com.pelbera.haemactive;

import androidx.core.content.FileProvider;

public class HaemActiveFileProvider extends FileProvider {
}
