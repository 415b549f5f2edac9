/*
 * Queries the external audio media table, maps each track's upper-cased title to a content URI
 * built from its row id, and publishes the titles as the word list. getPlaySongIntent and
 * playByMediaPlayer look songs up in that map, so forceRefresh must run before them. A media
 * change reruns forceRefresh through the inherited observer.
 */
package com.teltario.ctc.speech.grammar.content;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;

import com.teltario.ctc.speech.grammar.WordList;

import java.util.HashMap;
import java.util.Map;

public class SongManager extends UriContentManager{

    private static String LOG_TAG = "SongManager";

    /**
     * Lookups must pass the title upper-cased, since HashMap keys match exactly.
     */
    protected Map<String, Uri> _songBook;

    public SongManager(String name, Context context){
        super(name, context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    @Override
    public void forceRefresh() {
        Cursor cursor = _context.getContentResolver().query(_uri, null, null, null, null);
        _songBook = new HashMap<String, Uri>();
        if(cursor.getCount() > 0){
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                // For row id 42 this appends "/42" to the external audio URI, which addresses that
                // one track.
                Uri uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                // Titles that are equal after upper-casing share a key, and the last row read
                // keeps its URI.
                _songBook.put(title.toUpperCase(), uri);
            }
        }
        cursor.close();
        onContentUpdate(new WordList(_songBook.keySet()));
    }

    public Intent getPlaySongIntent(String song){
        Uri uri = _songBook.get(song);
        if(uri == null) return null;
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(uri,"audio/*");
        return intent;
    }

    private void playByMediaPlayer(String name){
        MediaPlayer mp = new MediaPlayer();
        Uri uri = _songBook.get(name);
        if(uri == null) return;
        try{
            mp.setDataSource(_context, uri);
            mp.prepare();
        }catch (Exception ex){
            ex.printStackTrace();
        }
        mp.start();
    }

}
