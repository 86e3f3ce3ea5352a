package com.androidquery;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.solralix.request.JsonParseAble;

/**
 * Stand-in for the modified android-query the app was written against: the served
 * android-query 0.25.9 AQuery (same supertype and constructors; this class comes first on the
 * class path) plus the two ajax overloads that take the app's JsonParseAble. The served
 * AbstractAQuery does the fetching, caching and delivery.
 */
public class AQuery extends AbstractAQuery<AQuery> {

    public AQuery(Activity act) {
        super(act);
    }

    public AQuery(View root) {
        super(root);
    }

    public AQuery(Context context) {
        super(context);
    }

    public AQuery(Activity act, View root) {
        super(act, root);
    }

    /**
     * The response body is handed to parser, and parser itself is the object passed to
     * callback.callback(url, object, status); it is null when the body is missing or not a JSON
     * object.
     */
    public <K> AQuery ajax(String url, Class<K> type, AjaxCallback<K> callback, JsonParseAble parser) {
        callback.jsonResult(parser);
        return ajax(url, type, callback);
    }

    /**
     * As above, with the served file cache: expire is the served ajax(url, type, expire, callback)
     * argument.
     */
    public <K> AQuery ajax(String url, Class<K> type, long expire, AjaxCallback<K> callback, JsonParseAble parser) {
        callback.jsonResult(parser);
        return ajax(url, type, expire, callback);
    }
}
