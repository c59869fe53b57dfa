/*
 * Turns a stripe's JSON node into an immutable Stripe. parseStripeExceptional reads the style and
 * configuration, and getParentObject resolves, from the current ItvSession, the category that
 * supplies the stripe's content. The nested Builder gathers the settings, and build assembles the
 * style, button, title and header objects. buildStripes uses the same Builder to make plain
 * stripes from existing categories. Paging, expiry and invalidation are delegated to the category.
 * ContentType maps the JSON content type string and decides, from what the session offers, whether
 * a stripe of that type can be shown.
 */
package com.vallenex.android.backoffice.configurables;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.Cacheable;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.SyncAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Stripe implements Cacheable.Parent<List<?>> {
	private static final String TAG = "Stripe";
	/**
	 * Used when a superhero stripe's configuration has no "rotationFrequency".
	 */
	private static final int DEFAULT_ROTATION_FREQUENCY = 5;
	/**
	 * Value of the source's "dynamic" field that marks a stripe as dynamic; such stripes get no
	 * category and are dropped.
	 */
	private static final String IS_DYNAMIC_STRIPE = "Y";
	/**
	 * Default maxItems when the configuration has no "maxItems".
	 */
	public static final int SHOW_ALL = Integer.MAX_VALUE;
	
	public static final String NAVIGATE_TO_HOME     = "content://home";
	public static final String NAVIGATE_TO_HOME_MINERVA = "minerva://content/home";
	public static final String NAVIGATE_TO_LIVETV   = "content://livetv";
	public static final String NAVIGATE_TO_LIVETV_MINERVA = "minerva://content/livetv";
	public static final String NAVIGATE_TO_VOD      = "content://vod";
	public static final String NAVIGATE_TO_VOD_MINERVA = "minerva://content/vod";
	public static final String NAVIGATE_TO_SETTINGS = "content://settings";
	public static final String NAVIGATE_TO_SETTINGS_MINERVA = "minerva://content/settings";

	public static final int MAX_DEFAULT_STRIPE_ITEMS = 20;
	/**
	 * build forces this limit on every superhero stripe, overriding any configured maxItems.
	 */
	public static final int SUPERHERO_STRIPE_MAX_ITEMS = 9;
	/**
	 * Set only through Builder.build, so superhero stripes always carry SUPERHERO_STRIPE_MAX_ITEMS
	 * here.
	 */
	public final int maxItems;
	public final String id;
	public final ContentType contentType;
	public final ItvParentObject category;
	public final StripeStyle style;
	public final StripeButton button;
	public final StripeHeader header;
	private final StripeTitle title;

	/**
	 * The last line tags the category's paging promise with getTitle(), which reads both title and
	 * category, so it must stay after those fields are assigned.
	 */
	private Stripe(String id, ItvParentObject category, ContentType contentType, int maxItems, StripeStyle style,
				   StripeButton button, StripeTitle title, StripeHeader header) {
		this.id = id;
		this.maxItems = maxItems;
		this.contentType = contentType;
		this.category = category;
		this.style = style;
		this.button = button;
		this.title = title;
		this.header = header;

		this.category.getPagingPromise().setTag(this.getTitle());
	}

	/**
	 * Returns null instead of throwing when a required key is missing or malformed, and logs the
	 * node; NavigationPage skips null stripes.
	 */
	static Stripe parseStripe(JSONObject jsonStripe) {
		try {
			return parseStripeExceptional(jsonStripe);
		} catch(JSONException e) {
			ItvLog.w(TAG, "Ignore Stripe " + jsonStripe.toString(), e);
		}

		return null;
	}

	/**
	 * Required keys are style, its styleType and first configuration entry, contentType, id and
	 * stripeTarget; a missing one throws JSONException. Returns null when no category can be
	 * resolved or the style type is unsupported.
	 */
	private static Stripe parseStripeExceptional(JSONObject jsonStripe) throws JSONException {
		JSONObject jsonStyle = jsonStripe.getJSONObject("style");
		int styleType = StripeStyle.getStripeType(jsonStyle.getString("styleType"));
		JSONObject configuration = jsonStyle.getJSONArray("configuration").getJSONObject(0);

		ContentType contentType = ContentType.getContentType(jsonStripe.getString("contentType"));
		ItvParentObject category = getParentObject(jsonStripe, contentType);
		if (category == null || !StripeStyle.isStripeStyleSupported(styleType)) {
			return null;
		}

		// The style type is replaced before the Builder is made, so the superhero checks below and
		// in build see the replaced value rather than the configured one.
		if(StripeStyle.isSuperhero(styleType)) {
			if(contentType.equals(ContentType.Channels)
					|| contentType.equals(ContentType.Application)) {
				//Superhero stripes don't support Channels / Apps.
				//Default them to regular stripes.
				styleType = 16;
			}
		}

		// With no localized titles, the category's own title is stored under the current language
		// code. Otherwise the current locale's title is written back into the category, so the two
		// agree.
		ArrayMap<String, String> titles = ConfigurationManager.getStringsForLocales(jsonStripe.optJSONArray("titles"));
		if(titles.isEmpty()) //in case the localized nodes are missing, use the category's title
			titles.put(UIUtils.getCurrentLanguageCode(), category.getTitle());
		else
			category.setTitle(UIUtils.getStringForCurrentLocale(titles));
		
		// Missing optional values fall back to defaults: maxItems to SHOW_ALL, orientation and
		// progressBar to empty strings, showExpandedMetadata to false, and pageId to "-1".
		Builder builder = new Builder(category, jsonStripe.getString("id"))
				.contentType(contentType)
				.stripeType(styleType)
				.navigationTarget(StripeButton.getTargetType(jsonStripe.getString("stripeTarget")))
				.targetPageId(jsonStripe.optString("pageId", "-1"))
				.addStripeTitles(titles)
				.addButtonTitles(ConfigurationManager.getStringsForLocales(jsonStripe.optJSONArray("showAllText")))
				.metadataVisibility(StripeStyle.getMetadataVisibility(configuration.optString("contentInfo")))
				.maxItems(configuration.optInt("maxItems", SHOW_ALL))
				.itemStyle(StripeStyle.getItemStyle(configuration.optString("orientation", "")))
				.progressBarVisibility(StripeStyle.getProgressBarVisibility(configuration.optString("progressBar", "")))
				.buttonVisibility(StripeButton.Visibility.getVisibility(configuration.optString("showAll")))
				.showStripeTitle(StripeStyle.isOn(configuration.optString("stripeTitle")))
				.contentTitleVisibility(StripeStyle.getContentTitleVisibility(configuration.optString("contentTitle")))
				.setShowExpandedMetadataFlag(
						StripeStyle.getShowExpandedMetadataFlag(
								configuration.optBoolean("showExpandedMetadata", false)));

		// Mandatory and optional tags arrive as comma-separated strings under "mtags" and "otags".
		JSONObject imageTags = jsonStyle.optJSONObject("imageTags");
		if(imageTags != null) {
			builder.imageTagsMandatory(imageTags.optString("mtags"));
			builder.imageTagsOptional(imageTags.optString("otags"));
		}

		// Only superhero stripes read wrap, autoAdvance and rotationFrequency. Other stripes read
		// the row header flag and icon instead, and reuse the stripe titles collected so far as
		// header titles.
		if(StripeStyle.isSuperhero(builder.stripeType)) {
			builder.wrap(StripeStyle.isOn(configuration.optString("wrap")))
					.autoAdvance(StripeStyle.isOn(configuration.optString("autoAdvance")))
					.rotationFrequency(configuration.optInt("rotationFrequency", DEFAULT_ROTATION_FREQUENCY));
		} else {
			builder.showStripeHeader(StripeStyle.isOn(configuration.optString("rowHeader")))
					.stripeHeaderIcon(jsonStripe.optString("svgId"))
					.addStripeHeaderTitles(builder.titles);
		}

		// imageTagsOptional merges into an existing set, so the orientation name joins any otags:
		// otags "a,b" followed by orientation X gives {a, b, X}.
		if(ImageRequest.getDefaultOrientation() != ImageRequest.DeviceOrientation.Unknown) {
			//add the device orientation as an optional image tag when it is known
			builder.imageTagsOptional(ImageRequest.getDefaultOrientation().name());
		}

		return builder.build();
	}

	/**
	 * Returns null, and so drops the stripe, in four cases: the session does not support the
	 * content type, the source is dynamic, the source type is unknown, or the feature a case needs
	 * is unavailable. "sourceInfo" is required, and "uri" is read only by the cases that use it.
	 */
	private static ItvParentObject getParentObject(JSONObject jsonStripe, ContentType contentType) throws JSONException {
		ItvParentObject category = null;
		JSONObject source = jsonStripe.getJSONObject("sourceInfo");

		final ItvSession instance = ItvSession.getInstance();
		VodStorefrontManager vodStorefrontManager = instance.getVodStorefrontManager();
		boolean vodAvailable = vodStorefrontManager != null;
		boolean epgAvailable = instance.getEpg() != null;

		if(!contentType.isSupported(instance) || isDynamic(source)) {
			//if content type is not supported or the stripe is dynamic, do not construct a category object.
			ItvLog.d(TAG, "Throw away Stripe with unsupported content type: " + jsonStripe.optString("contentType"));
			return null;
		}

		// fixed_vod, filters and continue_watching need the VOD storefront manager; catchup_tv,
		// minerva_popular_catchup and fixed_live_tv build their category without that check.
		switch(source.getString("sourceType")) {
			case "fixed_vod":
				if(vodAvailable) {
					category = new VodStorefrontManager.VodStorefrontCategoryStripe(source.getString("uri"), -1, VodStorefrontManager.StripeType.FIXED_VOD);
				}
				break;
			case "catchup_tv":
				category = new VodStorefrontManager.VodStorefrontCategoryStripe(source.getString("uri"), -1, VodStorefrontManager.StripeType.CATCHUP_TV);
				break;
			case "filters":
				if(vodAvailable) {
					String filtersParam = source.optString("filters");
					int stripeTitleRes = -1;
					String stripeTitle = "";
					VodStorefrontManager.StripeType stripeType = VodStorefrontManager.StripeType.FILTER;

					// An empty id switches the title resource and stripe type to the all-filters
					// form. The text title ends up as the name of the last filter found. For ids
					// "" and "x", the category gets ALL_FILTERS, R.string.filters_all_titles and
					// x's name.
					for(String filterId: VodStorefrontManager.VodStorefrontFilterStripe.getFilterIds(filtersParam)) {
						if ("".equals(filterId)) { //special case indicating the "all filters" Stripe
							stripeTitleRes = R.string.filters_all_titles;
							stripeType = VodStorefrontManager.StripeType.ALL_FILTERS;
						} else {
							VodFilterItem filterItem = vodStorefrontManager.findFilter(filterId);
							if (filterItem == null) {
								ItvLog.d(TAG, "Throw away Stripe with unavailable filter: " + filterId);
								return null; //if one of the filters in the stripe is unavailable - drop the whole thing (fail-fast)
							}
							else
								stripeTitle = filterItem.getName();
						}
					}

					category = new VodStorefrontManager.VodStorefrontFilterStripe(filtersParam, stripeTitleRes, stripeTitle, stripeType);
				}
				break;
			case "continue_watching":
				if(vodAvailable) {
					category = new VodStorefrontManager.VodStorefrontCategoryStripe(source.getString("uri"), R.string.stripe_vod_continue_watch, VodStorefrontManager.StripeType.BOOKMARK);
				}
				break;
			case "minerva_trending":
				//fall-through
			case "recom_partner":
				//VOD Recommendations will be included only if available
				if(instance.getSessionData().hasRecommendations())
					category = new VodStorefrontManager.VodStorefrontCategoryStripe(source.getString("uri"), -1, VodStorefrontManager.StripeType.RECOMMENDATIONS);
				break;
			case "operator_defined_channels":
				if(epgAvailable) {
					category = new VodStorefrontManager.VodStorefrontCategoryStripe(source.getString("uri"), -1, VodStorefrontManager.StripeType.CHANNELS);
					category.getPagingPromise().setPageSize(2000); //always load all possible channels for this stripe
				}
				break;
			case "application":
				// Blocks until SyncAdapter returns the apps root promise's result. An empty list
				// or any exception leaves category null, so the stripe is dropped.
				ItvParentObject appsParentObject = instance.getSessionData().getAppsStripeRoot();

				try {
					List<?> externalApps = (List<?>) new SyncAdapter<>(appsParentObject.getPagingPromise()).get();
					if (externalApps.size() == 0) {
						ItvLog.i(TAG, "Disable 'application' Stripe because the list of external apps is empty!");
					}
					else {
						category = appsParentObject;
					}
				}
				catch (Exception ex) {
					ItvLog.i(TAG, "Disable 'application' Stripe because loading the list of external apps fails!", ex);
				}

				break;
			case "minerva_popular_catchup":
				category = new VodStorefrontManager.VodStorefrontCategoryStripe(source.getString("uri"), -1, VodStorefrontManager.StripeType.MINERVA_POPULAR_CATCHUP);
				break;
			case "fixed_live_tv":
				category = new VodStorefrontManager.VodStorefrontCategoryStripe(source.getString("uri"), -1, VodStorefrontManager.StripeType.FIXED_LIVE_TV);
				break;
			default:
				ItvLog.w(TAG, "Ignore sourceType: " + source.getString("sourceType"));
				break;
		}
		return category;
	}

	/**
	 * Replaces the localized titles held by the title object, which getTitle then reads.
	 */
	public void setTitles(ArrayMap<String, String> titles) {
		this.title.setTitles(titles);
	}

	/**
	 * An empty or null localized title falls back to the category's title.
	 */
	public String getTitle() {
		String title = this.title.getTitle();
		return TextUtils.isEmpty(title)
				? this.category.getTitle() //fall-back to category title
				: title;
	}

	public boolean isTitleShown() {
		return this.title.isShown;
	}

	/**
	 * Only filter-based categories can be adult, judged by their filter list; every other category
	 * gives false.
	 */
	public boolean isAdult() {
		if(category instanceof VodStorefrontManager.VodStorefrontFilterStripe) {
			return VodFilterItem.containsAdultFilter(((VodStorefrontManager.VodStorefrontFilterStripe) category).getFilters());
		}

		return false;
	}

	/**
	 * optString yields an empty string for a missing field, so only an explicit "Y" makes a source
	 * dynamic.
	 */
	private static boolean isDynamic(JSONObject source) {
		return IS_DYNAMIC_STRIPE.equals(source.optString("dynamic"));
	}

	public static List<Stripe> buildStripes(Context context, List<ItvParentObject> categories, boolean showButton, int restrictSize) {
		return buildStripes(context, categories, showButton, false, restrictSize);
	}

	/**
	 * Each category becomes one stripe whose id is its list index as a string, titled with the
	 * category's title under the current language code. Its localized "show all" button is
	 * CONDITIONAL when showButton is set and HIDDEN otherwise. restrictSize becomes maxItems, so
	 * SHOW_ALL means no limit, and every stripe gets navigation target 1.
	 */
	public static List<Stripe> buildStripes(Context context, List<ItvParentObject> categories, boolean showButton, boolean fillAspectRatio, int restrictSize) {
		List<Stripe> results = new ArrayList<>(categories.size());
		String buttonTitle = context.getResources().getString(R.string.show_all);
		
		for(int i = 0; i < categories.size(); i++) {
			ItvParentObject category = categories.get(i);
			String locale = UIUtils.getCurrentLanguageCode();

			// metadata visibility: 128 landscape, 256 portrait, 512 hidden
			results.add(new Stripe.Builder(category, String.valueOf(i))
					.progressBarVisibility(VodStorefrontManager.getProgressBarState(category))
					.buttonVisibility(showButton ? StripeButton.Visibility.CONDITIONAL : StripeButton.Visibility.HIDDEN)
					.addButtonTitle(locale, buttonTitle)
					.navigationTarget(1)
					.addStripeTitle(locale, category.getTitle())
					.metadataVisibility(fillAspectRatio ? (LayoutUtils.isMobile() ? 128 : 256) : 512)
					.maxItems(restrictSize)
					.build());
		}
		return results;
	}

	@Override
	public boolean isExpired(long cacheDuration) {
		// The stripe keeps no cache state of its own; expiry and invalidation follow the category.
		return category.isExpired(cacheDuration);
	}

	@Override
	public void invalidateChildren() {
		category.invalidateChildren();
	}

	@Override
	public PagerPromise<List<?>> getPagingPromise() {
		// The raw cast re-types the category's promise as a list promise to match
		// Cacheable.Parent.
		return (PagerPromise<List<?>>) (PagerPromise) category.getPagingPromise();
	}

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * Holds a default for every setting, so callers set only what differs. Setters may come in any
	 * order, since nothing is combined until build.
	 */
	public static class Builder {
		private final ItvParentObject category;
		private final String id;
		private boolean wrap;
		private boolean autoAdvance;
		private int rotationFrequency;
		private int maxItems = SHOW_ALL;
		private int stripeType = 16;
		private int metadataVisibility = 512;
		private int progressBarVisibility = 2048;
		private int stripeItemStyle = 2;
		private StripeButton.Visibility buttonVisibility = StripeButton.Visibility.HIDDEN;
		private ArrayMap<String, String> buttonTitles = new ArrayMap<>(); //skip initialization nulled reference checks
		private int navigationTarget = -1;
		private String targetPageId; //for all types of targets
		private int contentTitleVisibility = 16384;
		private ArrayMap<String, String> titles = new ArrayMap<>();
		private int showExpandedMetaDataFlag;
		private boolean showTitle = true; //by default it's shown
		private boolean showHeader = false;
		/**
		 * '\0' when no icon is given or its hex cannot be parsed.
		 */
		private char headerSvgId;
		private ContentType contentType = ContentType.UNKNOWN;

		/**
		 * Both sets start as the shared immutable empty set. The tag setters replace a set with a
		 * HashSet on the first non-empty input and add to it afterwards.
		 */
		private Set<String> imageTagsMandatory = Collections.emptySet();
		private Set<String> imageTagsOptional = Collections.emptySet();

		private ArrayMap<String, String> headerTitles = new ArrayMap<>();

		public Builder(ItvParentObject category, String id) {
			this.category = category;
			this.id = id;
		}
		
		public Builder contentType(ContentType contentType) {
			this.contentType = contentType;
			return this;
		}
		
		Builder stripeType(int stripeType) {
			this.stripeType = stripeType;
			return this;
		}

		Builder metadataVisibility(int metadataVisibility) {
			this.metadataVisibility = metadataVisibility;
			return this;
		}

		public Builder progressBarVisibility(int progressBarVisibility) {
			this.progressBarVisibility = progressBarVisibility;
			return this;
		}

		Builder itemStyle(int stripeItemStyle) {
			this.stripeItemStyle = stripeItemStyle;
			return this;
		}

		public Builder buttonVisibility(StripeButton.Visibility buttonVisibility) {
			this.buttonVisibility = buttonVisibility;
			return this;
		}

		/**
		 * Add a single locale string for the "Show All" button.
		 */

		public Builder addButtonTitle(String locale, String title) {
			this.buttonTitles.put(locale, title);
			return this;
		}

		/**
		 * Add all locale strings for the "Show All" button.
		 */

		public Builder addButtonTitles(Map<String, String> titles) {
			this.buttonTitles.putAll(titles);
			return this;
		}

		public Builder navigationTarget(int navigationTarget) {
			this.navigationTarget = navigationTarget;
			return this;
		}

		Builder targetPageId(String targetPageId) {
			this.targetPageId = targetPageId;
			return this;
		}
		
		Builder showStripeTitle(boolean showTitle) {
			this.showTitle = showTitle;
			return this;
		}

		Builder contentTitleVisibility(int contentTitleVisibility) {
			this.contentTitleVisibility = contentTitleVisibility;
			return this;
		}
		
		Builder showStripeHeader(boolean showHeader) {
			this.showHeader = showHeader;
			return this;
		}

		/**
		 * Add a single locale string for the stripe title.
		 */

		public Builder addStripeTitle(String locale, String title) {
			this.titles.put(locale, title);
			return this;
		}

		/**
		 * Add all locale strings for the stripe title.
		 */

		Builder addStripeTitles(Map<String, String> titles) {
			this.titles.putAll(titles);
			return this;
		}

		Builder maxItems(int maxItems) {
			this.maxItems = maxItems;
			return this;
		}

		public Builder wrap(boolean canWrap) {
			this.wrap = canWrap;
			return this;
		}

		Builder autoAdvance(boolean autoAdvance) {
			this.autoAdvance = autoAdvance;
			return this;
		}

		Builder rotationFrequency(int rotationFrequency) {
			this.rotationFrequency = rotationFrequency;
			return this;
		}

		/**
		 * Empty or null input changes nothing. Tags are split on commas without trimming or
		 * dropping blanks, so "a, b" yields "a" and " b", while "a,a" collapses to {a}.
		 */
		Builder imageTagsMandatory(String commaSeparatedTags) {
			if(!TextUtils.isEmpty(commaSeparatedTags)) {
				List<String> tags = Arrays.asList(commaSeparatedTags.split(","));
				if(imageTagsMandatory.isEmpty()) {
					imageTagsMandatory = new HashSet<>(tags); //we don't want duplicates
				} else {
					imageTagsMandatory.addAll(tags);
				}
			}

			return this;
		}

		/**
		 * Same merging rules as imageTagsMandatory; parseStripeExceptional may call it twice, once
		 * for otags and once for the device orientation.
		 */
		Builder imageTagsOptional(String commaSeparatedTags) {
			if(!TextUtils.isEmpty(commaSeparatedTags)) {
				List<String> tags = Arrays.asList(commaSeparatedTags.split(","));
				if(imageTagsOptional.isEmpty()) {
					imageTagsOptional = new HashSet<>(tags); //we don't want duplicates
				} else {
					imageTagsOptional.addAll(tags);
				}
			}

			return this;
		}

		/**
		 * Builder method requesting a character in String-hex format (like {@code ebc1}).
		 * It's converted via {@link UIUtils#getCharFromHex(String)}
		 *
		 * @param svgId the character for the icon in hex format
		 */

		Builder stripeHeaderIcon(String svgId) {
			// An empty id and an unparsable one both give '\0' rather than throwing.
			try {
				if(TextUtils.isEmpty(svgId))
					this.headerSvgId = '\0';
				else
					this.headerSvgId = UIUtils.getCharFromHex(svgId);
			} catch(NumberFormatException ignored) {
				this.headerSvgId = '\0';
			}

			return this;
		}

		/**
		 * Copies the entries present at call time, so titles added later do not reach the header.
		 */
		Builder addStripeHeaderTitles(Map<String, String> headerTitles) {
			this.headerTitles.putAll(headerTitles);
			return this;
		}

		Builder setShowExpandedMetadataFlag(int showExpandedMetaDataFlag) {
			this.showExpandedMetaDataFlag = showExpandedMetaDataFlag;
			return this;
		}

		/**
		 * For superhero types, maxItems is overwritten with SUPERHERO_STRIPE_MAX_ITEMS and header
		 * stays null. Otherwise a header object is always made, even when showHeader is false, so
		 * its flag decides whether it shows.
		 */
		public Stripe build() {
			StripeHeader header;

			if(StripeStyle.isSuperhero(stripeType)) {
				this.maxItems = SUPERHERO_STRIPE_MAX_ITEMS;
				header = null; //superheros cannot have headers.
			} else {
				header = new StripeHeader(this.showHeader, this.headerTitles, this.headerSvgId); //presence of a header isn't guaranteed.
			}

			return new Stripe(this.id, this.category, this.contentType, this.maxItems,
					new StripeStyle(stripeType, metadataVisibility, progressBarVisibility, stripeItemStyle, contentTitleVisibility,
							wrap, autoAdvance, rotationFrequency, imageTagsMandatory, imageTagsOptional, showExpandedMetaDataFlag),
					new StripeButton(this.buttonVisibility, buttonTitles, this.navigationTarget, this.targetPageId),
					new StripeTitle(this.showTitle, this.titles),
					header);
		}
	}
	
	public enum ContentType {
		Recordings,
		CONTINUE_WATCHING("Continue Watching"),
		LiveTV,
		VOD,
		EPG,
		Channels,
		Search,
		Application,
		APPS_MENU,
		CUSTOM_APP,
		Divider,
		Settings,
		Parental,
		Fullscreen,
		UNKNOWN;
		
		/**
		 * The string matched against the JSON contentType; it is the enum name, except for
		 * CONTINUE_WATCHING.
		 */
		String type;
		
		ContentType() {
			this.type = this.name();
		}

		ContentType(String type) {
			this.type = type;
		}
		
		/**
		 * Exact, case-sensitive match on type. Any other string, including "CONTINUE_WATCHING",
		 * gives UNKNOWN.
		 */
		static ContentType getContentType(String type) {
			for(ContentType t: values()) {
				if(t.type.equals(type))
					return t;
			}
			
			return UNKNOWN;
		}

		/**
		 * Types not named in the switch are supported. CONTINUE_WATCHING needs EPG or VOD, and
		 * LiveTV, EPG and Channels need EPG. VOD needs the storefront manager and Recordings needs
		 * getRecordings_v3. Search is refused on mobile, and UNKNOWN is always refused.
		 */
		boolean isSupported(final ItvSession session) {
			final boolean epgAvailable = session.getEpg() != null;
			final boolean vodAvailable = session.getVodStorefrontManager() != null;
			final boolean mobile = session.isMobileDevice();

			switch(this) { //Note that there's no default case to protect from enumerated type expansion
				case CONTINUE_WATCHING:
					if(!epgAvailable && !vodAvailable)
						return false;
					break;
				case LiveTV:
				case EPG:
				case Channels:
					if(!epgAvailable)
						return false;
					break;
				case VOD:
					if(!vodAvailable)
						return false;
					break;
				case Recordings:
					if(session.getRecordings_v3() == null) {
						return false;
					}
					break;
				case Search:
					if(mobile)
						return false;
					break;
				case UNKNOWN:
					return false;
			}
			
			return true;
		}
	}
}
