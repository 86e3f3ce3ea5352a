/*
 * Builds Placard objects from the "list" array inside the response's "attachment" object, in array
 * order.
 */
package com.solralix.request.impl;

import com.solralix.moneytree.entity.Placard;
import com.solralix.request.BaseJsonRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacardRequest extends BaseJsonRequest {

    private ArrayList<Placard> placards=new ArrayList<Placard>();



    public ArrayList<Placard> getPlacards() {
        return placards;
    }



    @Override
    public void parse(JSONObject jsbase) {
        super.parseBaseConstructure(jsbase);
        if (availableJsonObject!=null) {
            // An absent attachment, or an absent or empty "list", leaves placards empty. Each
            // parse call appends to the same list.
            JSONArray jarr=availableJsonObject.optJSONArray("list");
            if (jarr!=null&&jarr.length()>0) {
                for (int i = 0; i < jarr.length(); i++) {
                    Placard placard=new Placard();
                    placard.fillThis(jarr.optJSONObject(i));
                    placards.add(placard);
                }
            }
        }

    }

}
