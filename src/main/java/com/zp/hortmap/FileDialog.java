/*
 * Shows one folder at a time in a list dialog and walks the file tree as items are picked. A
 * folder or the parent entry reopens the dialog on that folder, while a file ends the walk by
 * going to each registered listener. The current folder lives in dir and the click handler changes
 * it, so a later showDialog starts where the user last was. fileEndsWith is read by the filter, so
 * it needs to be set before showDialog.
 */
package com.zp.hortmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Folder browser: lists sub-folders and the files with the given ending; a picked file is passed
 * to every listener.
 */
public class FileDialog {
    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    private final Activity activity;
    private File dir;
    private String fileEndsWith;
    private final ArrayList<FileSelectedListener> listeners = new ArrayList<>();

    public FileDialog(Activity activity, File dir) {
        this.activity = activity;
        this.dir = dir;
    }

    public void setFileEndsWith(String fileEndsWith) {
        this.fileEndsWith = fileEndsWith;
    }

    public void addFileListener(FileSelectedListener listener) {
        listeners.add(listener);
    }

    public void showDialog() {
        final ArrayList<String> names = new ArrayList<>();
        // null when the folder is missing or unreadable
        String[] list = dir.list();
        if (list != null) {
            for (String name : list) {
                // Folders pass whatever their name, so the user can always descend; with the
                // ending ".gpx", "a.gpx" is listed and "a.txt" is not.
                if (name.endsWith(fileEndsWith) || new File(dir, name).isDirectory()) {
                    names.add(name);
                }
            }
        }
        // Sorting happens before ".." is inserted, so the parent entry stays first.
        Collections.sort(names);
        // The root folder has no parent, so it gets no ".." entry.
        if (dir.getParentFile() != null) {
            names.add(0, "..");
        }
        new AlertDialog.Builder(activity)
                .setTitle(dir.getPath())
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which is a position in names, the same list given to setItems, so ".."
                        // at position 0 is found here too.
                        String name = names.get(which);
                        File file = name.equals("..") ? dir.getParentFile() : new File(dir, name);
                        if (file.isFile()) {
                            for (FileSelectedListener listener : listeners) {
                                listener.fileSelected(file);
                            }
                        } else {
                            // The new folder is stored before the dialog is rebuilt, so the
                            // listing and title show that folder.
                            dir = file;
                            showDialog();
                        }
                    }
                }).show();
    }
}
