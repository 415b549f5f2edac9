/*
 * Adds change watching to the base manager: an observer registered on the URI calls the subclass's
 * forceRefresh whenever the provider reports a change. One observer object serves every
 * registration, and stopWatchingForContentUpdates unregisters it.
 */
package com.teltario.ctc.speech.grammar.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class UriContentManager extends ContentManager{

    protected Uri _uri;

    protected ContentResolver _resolver;

    protected ContentObserver _observer;

    public UriContentManager(String name, Context ctx, Uri uri){
        super(name, ctx);
        _resolver = _context.getContentResolver();
        // new Handler() binds to the constructing thread's looper, so onChange, and with it
        // forceRefresh, runs on that thread.
        _observer = new UriContentObserver(new Handler());
        _uri = uri;
    }

    @Override
    public void watchForContentUpdated(Context ctx) {
        // Passing true also delivers changes to descendant URIs, such as a single track's row.
        _resolver.registerContentObserver(_uri, true, _observer);
    }

    @Override
    public void stopWatchingForContentUpdates() {
        _resolver.unregisterContentObserver(_observer);
    }

    protected class UriContentObserver extends ContentObserver{

        public UriContentObserver(Handler handler){
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, _uri);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            forceRefresh();
            System.out.println("Content have been changed!!!");
        }
    }


}
