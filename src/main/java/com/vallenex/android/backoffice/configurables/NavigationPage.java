/*
 * Builds one main-menu page from its JSON node: the id, an active flag that defaults to true,
 * localized names, and the stripes parsed through Stripe.parseStripe. The package-private
 * constructor takes ready-made values instead. getTitle picks the current locale's name from
 * whichever names map is held.
 */
package com.vallenex.android.backoffice.configurables;

import androidx.collection.ArrayMap;

import com.vallenex.android.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a page in a main menu with all the information for displaying in the UI
 */
public class NavigationPage {
	private static final String TAG = "NavigationPage";
	
	public final String id;
	private List<Stripe> stripes;
	private ArrayMap<String, String> names;
	private final int titleRes;
	public final boolean isActive;

	/**
	 * Names come from the page's own "names" array when it is present; otherwise the caller's
	 * commonNames map is kept by reference. titleRes is -1 here. If "stripes" is absent the list
	 * stays null. Entries without a "stripe" object, or ones that parseStripe rejects, are
	 * skipped, so the list may be shorter than the array.
	 */
	public NavigationPage(JSONObject page, ArrayMap<String, String> commonNames) throws JSONException {
		this.id = page.getString("id");
		this.isActive = page.optBoolean("active", true);
		this.titleRes = -1;
		
		if(page.optJSONArray("names") != null) { //try the page-specific names list
			names = ConfigurationManager.getStringsForLocales(page.getJSONArray("names"));
		} else {
			names = commonNames;
		}
		
		JSONArray stripes = page.optJSONArray("stripes");
		if(stripes != null) {
			this.stripes = new ArrayList<>(stripes.length());
			
			for(int i = 0; i < stripes.length(); i++) {
				JSONObject jsonStripe = stripes.getJSONObject(i).optJSONObject("stripe");
				if(jsonStripe != null) {
					Stripe stripe = Stripe.parseStripe(jsonStripe);
					if(stripe != null) this.stripes.add(stripe);
				}
			}
		}
	}

	NavigationPage(String id, ArrayMap<String, String> names, int titleRes, List<Stripe> stripes) {
		this.isActive = true;
		this.id = id;
		this.names = names;
		this.titleRes = titleRes;
		this.stripes = stripes;
	}

	public List<Stripe> getStripes() {
		return stripes;
	}
	
	public void setStripes(List<Stripe> stripes) {
		this.stripes = stripes;
	}

	public String getTitle() {
		return UIUtils.getStringForCurrentLocale(names);
	}
	
	public void setNames(ArrayMap<String, String> names) {
		this.names = names;
	}

	/**
	 * Invalidates each stripe's category, and does nothing when the list is null.
	 */
	public void invalidateChildren() {
		if (getStripes() != null) {
			for (Stripe stripe : getStripes()) {
				stripe.category.invalidateChildren();
			}
		}
	}
}
