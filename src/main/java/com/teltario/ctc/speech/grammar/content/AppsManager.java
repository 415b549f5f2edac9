/*
 * Builds a word list from the labels of installed applications and keeps a label-to-package map so
 * that a recognised label can be turned back into a launch intent. Both watch methods return at
 * once, so the list is rebuilt only by calls to forceRefresh. forceRefresh must run before
 * getLaunchAppIntent, because it is what creates the map.
 */
package com.teltario.ctc.speech.grammar.content;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.teltario.ctc.speech.grammar.WordList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsManager extends ContentManager{

    private static String LOG_TAG = "AppsMANAGER";

    /**
     * Maps each label to its package name. The map is replaced whole on each refresh, so removed
     * apps drop out.
     */
    protected Map<String, String> _appBooks;

    public AppsManager(String name, Context context){
        super(name, context);
    }

    @Override
    public void watchForContentUpdated(Context context) {
        return;
    }

    @Override
    public void stopWatchingForContentUpdates() {
        return;
    }

    @Override
    public void forceRefresh() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pm = _context.getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        _appBooks = new HashMap<String, String>();
        for(ApplicationInfo app : apps){
            String appName = app.loadLabel(_context.getPackageManager()).toString();
            String packageName = app.packageName;
            // Apps that share a label collapse to one key, and the last one put wins.
            _appBooks.put(appName, packageName);
        }
        onContentUpdate(new WordList(_appBooks.keySet()));
    }

    public Intent getLaunchAppIntent(String appName){
        if(appName == null) return null;
        String packageName = _appBooks.get(appName);
        // Null for a label that is absent from the latest map.
        if(packageName == null) return null;
        Intent intent = _context.getPackageManager().getLaunchIntentForPackage(packageName);
        if(intent == null) return null;
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return intent;
    }
}
