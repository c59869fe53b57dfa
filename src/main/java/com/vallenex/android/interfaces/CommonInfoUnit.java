package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.constants.ImageUsage;

import java.util.List;

/**
 * Contains the common information of a content item: URI, title, description, images.
 */
public interface CommonInfoUnit extends Parcelable {

    String getUri();

    void setUri(String uri);

    String getTitle();

    void setTitle(String title);

    String getContentId();

    String getDescription();

    String getChildren();

    String getThumbnail();

    /**
     * Null means no image of that usage, and CommonInfo.hasImage depends on it.
     */
    ItvCommonObject.Image getImage(ImageUsage usage);

    List<ItvCommonObject.Image> getImages();

    void setImages(List<ItvCommonObject.Image> images);

    ImageUsage getDefaultImageUsage();

    String getAnalyticsSubObjectId();

    boolean isTechnicallyPlayable();

    // --- keys
    /**
     * Key strings are namespaced with "CommonInfoUnit.".
     */
    String URI = "CommonInfoUnit.uri";
    /**
     * The prefix keeps equally named keys of different units apart. For example, SOURCES is
     * "MultipleSourcesUnit.sources" in one unit and "MultipleAvailableSourcesUnit.sources" in
     * another.
     */
    String TITLE = "CommonInfoUnit.title";
    String CONTENT_ID = "CommonInfoUnit.content_id";
    String DESCRIPTION = "CommonInfoUnit.description";
    String REDUCED_DESCRIPTION = "CommonInfoUnit.reduced_description";
    String CHILDREN = "CommonInfoUnit.children";
    String THUMBNAIL = "CommonInfoUnit.thumbnail";
    String IMAGES = "CommonInfoUnit.images";
    String TECHNICALLY_PLAYABLE = "CommonInfoUnit.technically_playable";
    String ANALYTICS_SUB_OBJECT_ID = "CommonInfoUnit.analytics_sub_object_id";
}
