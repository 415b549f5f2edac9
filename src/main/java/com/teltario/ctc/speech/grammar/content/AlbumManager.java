/*
 * Queries the external audio media table and publishes the distinct album names as the word list;
 * onContentUpdate marks the manager modified when the new list is not equal to the stored one.
 * Change watching is inherited, so a media change reruns forceRefresh.
 */
package com.teltario.ctc.speech.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.teltario.ctc.speech.grammar.WordList;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads the same external audio table as SongManager and gives the album names as its word list.
 */
public class AlbumManager extends UriContentManager {

    public AlbumManager(String name, Context context){
        super(name, context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    @Override
    public void forceRefresh() {
        Cursor cursor = _context.getContentResolver().query(_uri, null, null, null, null);
        // A set keeps one copy of each name, so ten tracks on one album add one word.
        Set<String> albums = new HashSet<String>();
        if(cursor.getCount() > 0){
            while (cursor.moveToNext()) {
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                albums.add(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
            }
        }
        cursor.close();
        onContentUpdate(new WordList(albums));
    }


}
