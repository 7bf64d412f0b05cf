/*
 * Wraps one subtitle track's JSON text and supplies its label, taking it from the JSON "label"
 * field on first use when no label was given to the constructor.
 */
package com.amazon.awvflingreceiver;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SubtitleTrack {
    private static final String TAG = "AwvFlingReceiver:SubtitleTrack";

    private String mLabel = null;
    private final String mTrackJson;

	public SubtitleTrack(String json) {
	    mTrackJson = json;
    }

    public SubtitleTrack(String json, String label) {
        mTrackJson = json;
        mLabel = label;
    }

    public String getLabel() {
        if (mLabel == null) {
            // Set to an empty string before parsing, so bad JSON leaves an empty label, and
            // because the field is then no longer null the parse is not tried again.
            mLabel = "";
            try {
                mLabel = new JSONObject(mTrackJson).getString("label");
            } catch (JSONException e) {
                Log.e(TAG, "Error while parsing json.", e);
            }
        }
	    return mLabel;
    }

    public String getTrack() {
	    return mTrackJson;
    }
}
