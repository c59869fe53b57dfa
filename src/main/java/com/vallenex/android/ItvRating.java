package com.vallenex.android;

import org.json.JSONObject;

/**
 * An item of the back office's ratings list (/api/content/list/ratings), typed MOVIE_RATING or
 * TV_RATING.
 */
public class ItvRating extends ItvCommonObject
{
	/**
	 * Every field is read by ItvCommonObject. A rating adds none of its own.
	 */
	public ItvRating(ItvJSONParser<?> parser, JSONObject json)
	{
		super(parser, json);
	}
}
