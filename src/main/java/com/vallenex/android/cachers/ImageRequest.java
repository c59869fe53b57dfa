package com.vallenex.android.cachers;

import android.os.Message;
import android.widget.ImageView;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Definitions of an image request. As a basis needs a CommonInfo object and a View to be
 * filled with the result. Otherwise it's just an Object holding the data
 *
 */
public class ImageRequest {

    private final CommonInfo itvObject;
    private final ImageUsage usage;
    private final int width;
    private final int height;
    private final boolean isStackOfPosters;
    private final boolean useDefaultImage;
    private final WeakReference<ImageView> imageView;
    private final ItvEdgeManager edgeManager;
    private final boolean isBlurImageRequested;
    private final Message message;
    private final String url;
    private final Set<String> mandatoryTags;
    private final Set<String> optionalTags;

    public static enum DeviceOrientation{
        VERTICALDEVICE,
        HORIZONTALDEVICE,
        Unknown
    }

    /**
     * This is global, mutable state shared by all requests. Changing it affects only requests
     * built afterwards, and their hashes then differ from earlier ones.
     */
    private static DeviceOrientation DEFAULT_ORIENTATION = DeviceOrientation.Unknown;

    private ImageRequest(CommonInfo itvObject, ImageUsage usage, int width, int height,boolean isStackOfPosters,
                         WeakReference<ImageView> imageView, ItvEdgeManager edgeManager, boolean isBlurImageRequested,
                         Message message, String url, boolean useDefaultImage, Set<String> mandatoryTags, Set<String> optionalTags) {
        this.itvObject = itvObject;
        // An explicit usage wins. With a null usage and an item present, the item's default usage
        // is used. With neither, usage stays null.
        this.usage = (usage == null && itvObject != null) ? itvObject.getDefaultImageUsage() : usage;
        this.width = width;
        this.height = height;
        this.isStackOfPosters = isStackOfPosters;
        this.imageView = imageView;
        this.edgeManager = edgeManager;
        this.isBlurImageRequested = isBlurImageRequested;
        this.message = message;
        this.url = url;
        this.useDefaultImage = useDefaultImage;

        // The device orientation is appended as an extra optional tag only when the request
        // already carries some tag and the orientation is known. A request with no tags keeps both
        // sets empty, so its hash is not affected by orientation.
        if((mandatoryTags.size() > 0 || optionalTags.size() > 0) && DEFAULT_ORIENTATION != DeviceOrientation.Unknown){
            // A new set is made instead of adding to the argument, because the argument may be
            // Collections.emptySet() or a set still owned by a Builder that can be built again.
            Set<String> tags = new HashSet<>(optionalTags);
            tags.add(DEFAULT_ORIENTATION.toString());
            optionalTags = tags;
        }

        // The request holds the Builder's own mandatory set behind a read-only view. Later
        // addTagsMandatory calls on that Builder replace its set and do not show through this view.
        this.mandatoryTags = Collections.unmodifiableSet(mandatoryTags);
        this.optionalTags = Collections.unmodifiableSet(optionalTags);
    }

    public CommonInfo getItvObject() {
        return itvObject;
    }

    public ImageUsage getUsage() {
        return usage;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
    public boolean isStackOfPosters() {
        return isStackOfPosters;
    }

    public ImageView getImageView() {
        return imageView != null ? imageView.get() : null;
    }

    public ItvEdgeManager getEdgeManager() {
        return edgeManager;
    }

    public boolean isBlurImageRequested() {
        return isBlurImageRequested;
    }

    public Message getMessage() {
        return message;
    }

    /**
     * With no item, the explicit url is the hash, which may be null. With an item, edgeManager
     * must be non-null or this throws. The stack flag is passed as 1 or 0 for both stack
     * arguments.
     */
    public String getHash() {
        return itvObject == null ? url : edgeManager.getThumbnailHash(itvObject, usage, width, height, isStackOfPosters?1:0, isStackOfPosters?1:0, isBlurImageRequested, edgeManager.getImagesUrl(), mandatoryTags, optionalTags);
    }

    public Set<String> getMandatoryTags() {
        return mandatoryTags;
    }

    public Set<String> getOptionalTags() {
        return optionalTags;
    }

    /**
     * Aborting sends the message with a null obj, so the receiver can tell a cancelled request
     * from a finished one. A request with no message does nothing.
     */
    public void abort() {
        if (message != null) {
            message.obj = null;
            message.sendToTarget();
        }
    }

    public static void setDefaultOrientation(DeviceOrientation orientation){
        DEFAULT_ORIENTATION = orientation;
    }

    public static DeviceOrientation getDefaultOrientation(){
        return DEFAULT_ORIENTATION;
    }

    @Override
    public String toString() {
        // Only size and edge manager are printed. Tags and item are left out.
        return String.format(Locale.ROOT, "width : %d, height : %d, edgeManager : %s", width, height, edgeManager);
    }

    public static final class Builder {
        public CommonInfo itvObject;
        private ImageUsage usage;
        private final int width;
        private final int height;
        private boolean isStackOfPosters;
        private final ItvEdgeManager edgeManager;
        private WeakReference<ImageView> imageView;
        private boolean isBlurImageRequested;
        private Message message;
        private String url;
        private boolean useDefaultImage;
        private Set<String> mandatoryTags;
        private Set<String> optionalTags;

        /**
         * This is a shallow copy. Both builders share the same tag sets and the same weak
         * reference until one of them replaces its set.
         */
        public Builder(Builder builder) {
            itvObject = builder.itvObject;
            usage = builder.usage;
            width = builder.width;
            height = builder.height;
            isStackOfPosters = builder.isStackOfPosters;
            imageView = builder.imageView;
            edgeManager = builder.edgeManager;
            isBlurImageRequested = builder.isBlurImageRequested;
            message = builder.message;
            url = builder.url;
            useDefaultImage = builder.useDefaultImage;
            mandatoryTags = builder.mandatoryTags;
            optionalTags = builder.optionalTags;
        }

        /**
         * Builder Constructor
         *
         * @param width           the width of the image
         * @param height          the height of the image
         * @param edgeManager     the instance of ItvEdgeManager this request will be bound to
         */
        public Builder(ItvEdgeManager edgeManager, int width, int height) {
            this.edgeManager = edgeManager;
            this.width = width;
            this.height = height;
            // Immutable empty sets stand in until the first add, which swaps in a mutable HashSet.
            mandatoryTags = Collections.emptySet();
            optionalTags = Collections.emptySet();
        }

        /**
         * Set the itvObject of this ImageRequest
         */
        public Builder setCommonInfo(CommonInfo itvObject) {
            this.itvObject = itvObject;
            return this;
        }

        /**
         * Set the image usage to be used for the image downloading
         * If usage is not set then the default usage of the itvObject will be used
         *
         * @param usage the usage to be used for the image downloading
         */
        public Builder setImageUsage(ImageUsage usage) {
            this.usage = usage;
            return this;
        }

        /**
         * Set the isStackOfPosters to be used for the image downloading.
         *
         * @param isStackOfPosters the isStackOfPosters to be used for the image downloading
         */
        public Builder createStack(boolean isStackOfPosters) {
            this.isStackOfPosters = isStackOfPosters;
            return this;
        }

        /**
         * Set the isBlurImageRequested to be used for the image downloading.
         *
         * @param isBlurImageRequested the isBlurImageRequested to be used for the image downloading
         */
        public Builder blurImage(boolean isBlurImageRequested) {
            this.isBlurImageRequested = isBlurImageRequested;
            return this;
        }

        /**
         * Set the ImageView to be filled with the image. It is held through a weak reference.
         *
         * @param view the ImageView to be used for filling with Poster on image download finish
         */
        public Builder setImageView(ImageView view) {
            // A null view still creates a reference, and getImageView then returns null.
            this.imageView = new WeakReference<>(view);
            return this;
        }

        /**
         * Set a message to be sent when image download is ready.
         *
         * @param message the message to be sent on image download finish
         */
        public Builder setMessage(Message message) {
            this.message = message;
            return this;
        }

        /**
         * This sets an explicit hash for the request
         *
         * @param url an explicit hash, used only when no itvObject is set
         */
        public Builder setHash(String url) {
            this.url = url;
            return this;
        }

        /**
         * Set the useDefaultImage to be used for the image downloading
         * @param useDefaultImage whether fallback images should be used
         */
        public Builder setUseDefaultImage(boolean useDefaultImage){
            this.useDefaultImage = useDefaultImage;
            return this;
        }

        /**
         * Add mandatory tags to be used for the image downloading
         *
         * @param tags tagsMandatory for the image downloading
         */
        public Builder addTagsMandatory(Collection<String> tags) {
            // Every add works on a new copy, so built requests and copied builders keep their own
            // sets. addAll on a null collection throws.
            mandatoryTags = new HashSet<>(mandatoryTags);

            mandatoryTags.addAll(tags);
            return this;
        }

        /**
         * Add optional tags to be used for the image downloading
         *
         * @param tags tagsOptional for the image downloading
         */
        public Builder addTagsOptional(Collection<String> tags) {
            // Every add works on a new copy, as for the mandatory tags.
            optionalTags = new HashSet<>(optionalTags);

            optionalTags.addAll(tags);
            return this;
        }

        public String getHash() {
            return url;
        }

        /**
         * Construct an Request based on the data provided through the Builder
         */
        public ImageRequest build() {
            return new ImageRequest(itvObject, usage, width, height, isStackOfPosters, imageView, edgeManager, isBlurImageRequested, message, url, useDefaultImage, mandatoryTags, optionalTags);
        }

        public CommonInfo getItvObject() {
            return itvObject;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public ImageUsage getUsage() {
            return usage;
        }

        public boolean isBlurImageRequested() {
            return isBlurImageRequested;
        }

        public boolean isStackOfPosters() {
            return isStackOfPosters;
        }

        public boolean isUseDefaultImage() {
            return useDefaultImage;
        }
    }
}
