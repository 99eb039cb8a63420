/*
 * Holds a list of regular expressions and accepts a URL when any of them matches at its start.
 */
package jp.zensatec.ebireader.shop;

import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.zensatec.ebireader.Build;

public class UrlFilter {
	private static final String LOG_TAG = "UrlFilter";
	
	private List<Pattern> mPatternList = new ArrayList<Pattern>();
	
	/**
	 * A null or empty array leaves the filter empty, so accept returns false for every URL.
	 */
	public UrlFilter(String[] patterns) {
		if(patterns == null)
			return ;
		if(patterns.length<1)
			return ;

		for(String str: patterns)
			add(str);
	}
	
	public void add(String pattern) {
		// An invalid pattern throws PatternSyntaxException, and when that happens in the
		// constructor the remaining patterns are not added.
		Pattern p = Pattern.compile(pattern);
		mPatternList.add(p);
	}
	
	public boolean accept(Uri uri) {
		if(uri == null)
			return false;
		return accept(uri.toString());
	}
	
	public boolean accept(String strUrl) {
		if(Build.VERBOSE) Log.d(LOG_TAG, "accept Url: " + strUrl);
		for(Pattern p: mPatternList) {
			Matcher m = p.matcher(strUrl);
			// lookingAt anchors at the start but allows trailing text; for example, pattern "abc"
			// accepts "abcdef" but not "xabc".
			if(m.lookingAt()) {
				if(Build.VERBOSE) Log.d(LOG_TAG, "pattern matches: " + p.toString());
				return true;
			}
		}
		
		if(Build.VERBOSE) Log.d(LOG_TAG, "no match");
		return false;
	}
}
