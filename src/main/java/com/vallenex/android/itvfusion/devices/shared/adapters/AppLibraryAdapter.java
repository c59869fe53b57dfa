/*
 * Binds app library entries into a stripe of poster tiles. The base adapter inflates the one
 * layout this class gives as its view type, and each holder loads the entry's image by URL and
 * shows its English name below the poster. When the image request fails, the holder writes the
 * name onto the tile over a solid default colour instead. Poster sizes and the stripe style come
 * from the inherited stripe adapter.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

public class AppLibraryAdapter extends StripeItemAdapter {
    public static final String TAG = "AppLibraryAdapter";


    public AppLibraryAdapter(final Context context, final Promise.Holder hopes,
                             final Stripe stripe, final List<CommonInfo> dataSet, final ManagerHolder managers) {
        super(context, hopes, stripe, dataSet, managers);
    }

    @Override
    public AppLibraryViewHolder createViewHolder(final View itemView, final int viewType) {
        return new AppLibraryViewHolder(itemView);
    }

    /**
     * Every position reports the same layout resource id, which the base adapter's
     * onCreateViewHolder inflates directly as the view type.
     */
    @Override
    public int getItemViewType(int position) {
        return R.layout.asset_item;
    }

    private class AppLibraryViewHolder extends RecyclerAdapter<CommonInfo>.RecyclerVH<CommonInfo> {
        private final TextView title;
        private final View tint;
        private final TextView infoTitle;


        private AppLibraryViewHolder(@NonNull View itemView) {

            // The base holder looks up the poster by this id and keeps the layout's starting
            // drawable; the poster is then sized from the stripe's poster height and width.
            super(itemView, R.id.assets_item_poster);

            title = itemView.findViewById(R.id.assets_subcat_title);
            tint = itemView.findViewById(R.id.assets_item_tint);
            infoTitle = itemView.findViewById(R.id.assets_title_below_the_poster);

            UIUtils.setLayoutParams(poster, mPosterHeight, mPosterWidth);
        }

        @Override
        public void presentItem(@NonNull final CommonInfo obj) {

            final boolean isHorizontal = stripe.style.isHorizontal();

            // Cancels any image request left from an earlier binding and clears item, so a late
            // result cannot land on this reused view; item must be set again afterwards.
            recycle();

            // The title only holds text after an image failure, so it is cleared here for reuse.
            title.setText(null);
            title.setBackground(null);

            if(poster != null)
                poster.setImageDrawable(ImageCacher.getPlaceholderImageSingle(itemView.getContext(), isHorizontal));

            // Throws ClassCastException if the data set holds anything other than an
            // AppLibraryItem.
            final AppLibraryItem current = (AppLibraryItem) obj;
            // Set after recycle, which nulls item, because onImage reads it back when the request
            // fails.
            item = current;

            imagePromise = ImagePromise.forURL(current.getImage().getUrl());
            imagePromise.subscribe(imageCallback);
            infoTitle.setText(current.getName("eng"));


            if (stripe.style.isMetadataVisible())
                infoTitle.setVisibility(View.VISIBLE);
            else
                infoTitle.setVisibility(View.GONE);

            tint.setVisibility(View.GONE);

        }

        @Override
        protected void onImage(ImagePromise.Result imageResult) {
            /**
             * In case we need a special graphics for a placeholder image
             * */

            super.onImage(imageResult);

            // A null result only comes from the callback's error path, so the English name is
            // drawn on a default-coloured title in place of the poster.
            if (imageResult == null) {

                title.setText(((AppLibraryItem) item).getName("eng"));
                title.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.default_poster_color));
            }

        }
    }
}
