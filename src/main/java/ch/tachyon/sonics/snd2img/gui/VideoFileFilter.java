package ch.tachyon.sonics.snd2img.gui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and .mkv files, the only video format written.
 */
public class VideoFileFilter extends FileFilter {

    @Override
    public boolean accept(File file) {
        return file.isDirectory() || file.getName().toLowerCase().endsWith(".mkv");
    }

    @Override
    public String getDescription() {
        return "Matroska Video Files (*.mkv)";
    }
}
