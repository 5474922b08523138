/*
 * Reads text from app assets or from a file path into one string, adding a newline after every
 * line read, and starts DisplayEntryActivity to show an asset's text. openEntry calls readAsset
 * and starts the activity only when something was read. It passes the text and, when non-empty, a
 * title as intent extras. Read errors are printed and swallowed, so callers get partial or empty
 * text instead of an exception.
 */
package com.melnovex.qusawiki;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

final class EntryLoader {
    /**
     * Returns the asset's lines, each followed by a newline, so an asset holding "a\r\nb" gives
     * "a\nb\n". An asset that cannot be opened yields an empty string.
     */
    public static String readAsset(Context context, String assetName) {
        AssetManager am = context.getAssets();

        // Open the file
        StringBuilder sb = new StringBuilder();

        BufferedReader in = null;

        try {
            in = new BufferedReader(new InputStreamReader(am.open(assetName,
                    AssetManager.ACCESS_BUFFER)));

            String text;

            while ((text = in.readLine()) != null) {
                sb.append(text);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Same line-by-line read as readAsset, but from a file system path through FileReader, which
     * uses the platform default charset.
     */
    public static String readFile(String file) {
        // Open the file
        StringBuilder sb = new StringBuilder();

        BufferedReader in = null;

        try {
            in = new BufferedReader(new FileReader(file));

            String text;

            while ((text = in.readLine()) != null) {
                sb.append(text);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    public static void openEntry(Context context, String entryFile,
                                 String title) {
        // Open the file
        String data = readAsset(context, entryFile);

        // A missing or empty asset gives empty text, so no activity starts. title must be non-null
        // because isEmpty is called on it.
        if (!data.isEmpty()) {
            // Now create the view activity
            final Intent intent = new Intent(context, DisplayEntryActivity.class);

            intent.putExtra("com.melnovex.qusawiki.value", data);
            intent.putExtra("com.melnovex.qusawiki.help_mode", "");

            if (!title.isEmpty()) {
                intent.putExtra("com.melnovex.qusawiki.help_mode_title", title);
            }

            context.startActivity(intent);
        }
    }
}
