package com.androidquery.callback;

import com.solralix.request.JsonParseAble;

import org.json.JSONObject;

/**
 * Stand-in for the modified android-query the app was written against: the served
 * android-query 0.25.9 AjaxCallback (same supertype and constructor; this class comes first on
 * the class path) plus jsonResult(JsonParseAble).
 */
public class AjaxCallback<T> extends AbstractAjaxCallback<T, AjaxCallback<T>> {

    public AjaxCallback() {
    }

    /**
     * Sets a Transformer, which the served library calls for every body it fetched or read from
     * its file cache when type is not one of its own types: the body is parsed as a JSONObject,
     * given to parser.parse, and parser is the result. A body that is not a JSON object gives a
     * null result, as the served library gives for type JSONObject; with no body the served
     * library gives null without calling the Transformer.
     */
    public AjaxCallback<T> jsonResult(final JsonParseAble parser) {
        return transformer(new Transformer() {
            @Override
            public <R> R transform(String url, Class<R> type, String encoding, byte[] data, AjaxStatus status) {
                JSONObject json;
                try {
                    json = new JSONObject(new String(data, encoding));
                } catch (Exception e) {
                    return null;
                }
                parser.parse(json);
                return type.cast(parser);
            }
        });
    }
}
