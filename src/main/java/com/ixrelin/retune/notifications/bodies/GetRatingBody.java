/*
 * Pairs an item id with a rating value, both fixed when the body is built.
 */
package com.ixrelin.retune.notifications.bodies;

public class GetRatingBody {
	private int itemId = 0;
	private int rating = 0;
	
	public GetRatingBody(int anItemId, int aRating) {
		itemId = anItemId;
		rating = aRating;
	}
	
	public int getItemId() {
		return itemId;
	}
	
	public int getRating() {
		return rating;
	}
}
