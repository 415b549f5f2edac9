package com.teltario.ctc.speech.grammar.content;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

/**
 * Reads the same external audio table as SongManager, walking each row's id and album column.
 */
public class AlbumManager extends UriContentManager {

    public AlbumManager(String name, Context context){
        super(name, context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    @Override
    public void forceRefresh() {
        Cursor cursor = _context.getContentResolver().query(_uri, null, null, null, null);
        // An empty table skips the loop entirely.
        if(cursor.getCount() > 0){
            while (cursor.moveToNext()) {
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            }
        }
    }


}
