package com.obvilor.noodlenews.promotion;

import com.obvilor.noodlenews.NoodleNewsClient;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object representing a view that we can send to our servers for analysis
 *
 */
public class View {
	/** Passed to {@link NoodleNewsClient#internal} to reach the library's internal interface;
	 * it can only be constructed by this class. */
	public static class InternalKey {
	    /**
	     * Private constructor: only this class can make the key, so only it and subclasses can
	     * pass it.
	     */
	    private InternalKey(){};
	}
	protected static InternalKey key = new InternalKey();
	
	/**
	 * An enum that represents the possible actions that a user can take on a view
	 *
	 */
	public enum Action {
		/**
		 * Positive action taken
		 */
		POSITIVE,
		/**
		 * Negative action taken
		 */
		NEGATIVE,
		/**
		 * No action resolvable (either the view was aborted, or it has not been finished yet)
		 */
		UNKNOWN;
	};
	/**
	 * A creative that was displayed in this view, null if this view was built
	 * with the default constructor */
	public Creative creative;

	public int creativeId = -1;
	public int campaignId = -1;
	/**
	 * -1 means no impression time yet; finish sets the measured time and abort sets 0.
	 */
	public long impressionMilliseconds = -1;
	public Action action = Action.UNKNOWN;
	private long impressionStartTime;
	
	/**
	 * Attempts to construct a JSONObject representing this view for the server
	 * @return An object that can be used to basically track views
	 * @throws JSONException
	 */
	public JSONObject getJSON() throws JSONException
	{
		JSONObject obj = new JSONObject();
		obj.put("campaign_id", campaignId);
		obj.put("creative_id", creativeId);
		// Action is sent lower-case, e.g. "positive".
		obj.put("action", action.name().toLowerCase(Locale.ROOT));
		obj.put("impression_milliseconds", impressionMilliseconds);
		return obj;
	}
	
	/**
	 * Create an view with start time of the impression automatically handled
	 * @param creative the creative being used for this view, this function will do some
	 * automatic population of the object to make it ready for posting to the server
	 */
	public View(Creative creative)
	{
		this();
		this.creative = creative;
		// The creative and its campaign must be non-null, or this throws NullPointerException.
		creativeId = creative.id;
		campaignId = creative.campaign.id;
	}

	public View(){
		// Timing starts at construction, so the impression covers everything from creating this
		// object to finish.
		impressionStartTime = Calendar.getInstance().getTimeInMillis();
	}	
	
	/**
	 * Notify the library that this view was closed, this method ends the timing of the impression
	 * and reports the view as completed
	 * @param action the action the user took depenant on client implentation
	 */
	public void finish(Action action) {
        // Wall-clock difference; a clock change during the view can make it wrong or negative.
        this.impressionMilliseconds = Calendar.getInstance().getTimeInMillis() - impressionStartTime;
		this.action = action;
		NoodleNewsClient.internal(key).viewCompleted(this);
	}
	/**
	 * Notify the library that this view was aborted, this method resets the impression time
	 * and the action, and reports the view as aborted
	 */
	public void abort(){
		this.impressionMilliseconds = 0;
		this.action = Action.UNKNOWN;
		// Both finish and abort report to the client, so each view should be ended only once.
		NoodleNewsClient.internal(key).viewAborted(this);
	}

}
