package com.vallenex.android.interfaces;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;

import java.util.List;

/**
 * This interface wraps the common information of every content item, delegating to its
 * {@link CommonInfoUnit} and its {@link ParentallyRestrictedUnit}.
 */
public interface CommonInfo extends CommonInfoUnit, ParentallyRestrictedUnit {

    /**
     * Every default below delegates to one of these units, so they must be set before any
     * delegating method is called.
     */
    CommonInfoUnit getCommonInfoUnit();
    void setCommonInfo(CommonInfoUnit commonInfo);

    ParentallyRestrictedUnit getParentallyRestrictedUnit();
    void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentallyRestricted);

    /**
     * The Parcelable methods inherited through CommonInfoUnit have no defaults here, so
     * implementers still write them.
     */
    default String getUri() {
        return getCommonInfoUnit().getUri();
    }

    default void setUri(String uri) {
        getCommonInfoUnit().setUri(uri);
    }

    default String getTitle() {
        return getCommonInfoUnit().getTitle();
    }

    default void setTitle(String title) {
        getCommonInfoUnit().setTitle(title);
    }

    default String getContentId() {
        return getCommonInfoUnit().getContentId();
    }

    default String getDescription() {
        return getCommonInfoUnit().getDescription();
    }

    default String getChildren() {
        return getCommonInfoUnit().getChildren();
    }

    default String getThumbnail() {
        return getCommonInfoUnit().getThumbnail();
    }

    default ItvCommonObject.Image getImage(ImageUsage usage) {
        return getCommonInfoUnit().getImage(usage);
    }

    /**
     * @return true if an image with the given usage is there (and shown, see {@link #getImage})
     */
    default boolean hasImage(ImageUsage usage) {
        // This relies on getImage returning null when no image of that usage is there.
        return getImage(usage) != null;
    }

    default List<ItvCommonObject.Image> getImages() {
        return getCommonInfoUnit().getImages();
    }

    default void setImages(List<ItvCommonObject.Image> images) {
        getCommonInfoUnit().setImages(images);
    }

    default ImageUsage getDefaultImageUsage() {
        return getCommonInfoUnit().getDefaultImageUsage();
    }

    default String getAnalyticsSubObjectId() {
        return getCommonInfoUnit().getAnalyticsSubObjectId();
    }

    default boolean isTechnicallyPlayable() {
        return getCommonInfoUnit().isTechnicallyPlayable();
    }

    /**
     * Whether a set-top box transcoder can stream this item; only common objects can.
     */
    default boolean isTranscoderAvailable() {
        // Overrides return true; here the default is false.
        return false;
    }

    default ExternalSourceType getExternalSourceType() {
        // Items that don't override this count as coming from the back office.
        return ExternalSourceType.BACKOFFICE;
    }

    // --- parental

    default ItvObjectType getType() {
        return getParentallyRestrictedUnit().getType();
    }

    default int getAdult() {
        return getParentallyRestrictedUnit().getAdult();
    }

    default ParentalControlManager.AssetParentalData getRatingData() {
        return getParentallyRestrictedUnit().getRatingData();
    }

    /**
     * @return the rating shown to the user (e.g. "TV-14"), empty if unrated
     */
    default String getRating() {
        ParentalControlManager.AssetParentalData data = getRatingData();
        String rating = data != null ? data.getRating() : null;
        // This never returns null: missing rating data or a missing rating both give "".
        return rating != null ? rating : "";
    }

    default ParentalControlManager.Response getParentalResponseObject() {
        return getParentallyRestrictedUnit().getParentalResponseObject();
    }

    /**
     * Checks this item against the session's parental control in its current lock state.
     *
     * @return true if the item may not be shown now
     */
    default boolean isRestricted() {
        ItvSession session = ItvSession.getInstance();
        ParentalControlManager parental = session != null ? session.getParental() : null;
        // With no session or no parental manager, nothing is restricted.
        return parental != null && !parental.getPermissions(this).isAllowed();
    }
}
