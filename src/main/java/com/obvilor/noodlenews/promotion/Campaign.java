/*
 * Builds a campaign from its JSON object: an id, the required spacing between views, and creatives
 * sorted into one list per type. Entries of the "creatives" array become text, image or video
 * creatives and get their array index as their order; entries of the "natives" array become native
 * creatives. getAllCreatives merges the four lists and sorts them, and getCreativeById searches
 * that merged view.
 */
package com.obvilor.noodlenews.promotion;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Campaign {

    public final int id; // required
    public final int secondsBetweenViews; // required
    public List<TextCreative> textCreatives;
    public List<ImageCreative> imageCreatives;
    public List<VideoCreative> videoCreatives;
    public List<NativeCreative> nativeCreatives;

    public Campaign(JSONObject json) throws JSONException {
        // getInt and getJSONArray throw JSONException if a key is missing or has the wrong type,
        // so "id", "seconds_between_views", "creatives" and "natives" are all required.
        this.id = json.getInt("id");
        this.textCreatives = new LinkedList<>();
        this.imageCreatives = new LinkedList<>();
        this.videoCreatives = new LinkedList<>();
        this.nativeCreatives = new LinkedList<>();
        this.secondsBetweenViews = json.getInt("seconds_between_views");

        JSONArray creatives = json.getJSONArray("creatives");
        for(int i = 0; i < creatives.length(); i++) {
            JSONObject creative = creatives.getJSONObject(i);
            Creative.Type creativeType = Creative.Type.fromString(creative.getString("type"));
            Creative createdCreative = null;
            // Types other than TEXT, IMAGE and VIDEO match no case and leave createdCreative null,
            // so that entry is skipped.
            switch(creativeType) {
                case TEXT: {
                    TextCreative textCreative = new TextCreative(this, creative);
                    this.textCreatives.add(textCreative);
                    createdCreative = textCreative;
                    break;
                }
                case IMAGE: {
                    ImageCreative imageCreative = new ImageCreative(this, creative);
                    this.imageCreatives.add(imageCreative);
                    createdCreative = imageCreative;
                    break;
                }
                case VIDEO: {
                    VideoCreative videoCreative = new VideoCreative(this, creative);
                    this.videoCreatives.add(videoCreative);
                    createdCreative = videoCreative;
                    break;
                }
            }

            if(createdCreative != null) {
                // The index in the JSON array, not a running count, so skipped entries leave gaps,
                // e.g. orders 0 and 2 when entry 1 was skipped.
                createdCreative.order = i;
            }
        }

        JSONArray natives = json.getJSONArray("natives");
        for(int i=0;i<natives.length();i++) {
            JSONObject obj = natives.getJSONObject(i);
            NativeCreative nat = new NativeCreative(this,obj);
            // Native creatives come from a separate array and get no order assigned here.
            this.nativeCreatives.add(nat);
        }
    }

    public List<Creative> getAllCreatives() {
        List<Creative> output = new LinkedList<>();

        output.addAll(this.textCreatives);
        output.addAll(this.imageCreatives);
        output.addAll(this.videoCreatives);
        output.addAll(this.nativeCreatives);
        // Relies on Creative's natural ordering, so it only works because every element is a
        // Creative that implements Comparable.
        Collections.sort(output);

        return output;
    }

    public Creative getCreativeById(int creativeId) {
        List<Creative> allCreatives = getAllCreatives();
        // Native creatives are now in the list twice; since the loop returns the first id match,
        // duplicates do not change the result.
        allCreatives.addAll(this.nativeCreatives);

        for(Creative c : allCreatives) {
            // Lookup is by id. Returns null when nothing matches.
            if(c.id == creativeId) {
                return c;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // Lists only the text, image and video creatives; the id, spacing and native creatives are
        // left out.
        return "Campaign {\n" +
                "\t" + "textCreatives:" + this.textCreatives + "\n" +
                "\t" + "imageCreatives:" + this.imageCreatives + "\n" +
                "\t" + "videoCreatives:" + this.videoCreatives + "\n" +
                '}';
    }
}
