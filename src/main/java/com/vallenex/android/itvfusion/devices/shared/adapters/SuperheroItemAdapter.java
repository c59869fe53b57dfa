/*
 * Shows a stripe as full-width "superhero" tiles, each with a large image and optional title,
 * subtitle, description, rating and HD badge. Loading, subscription and image tagging come from
 * StripeItemAdapter. When the stripe style sets wrap and there are at least two items, the
 * reported count becomes Integer.MAX_VALUE and positions are mapped back with a modulo, so the
 * stripe appears to scroll without end.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.configurables.Stripe;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

public class SuperheroItemAdapter extends StripeItemAdapter {

    private static final int SUPERHERO_STRIPE_WRAPPED_SIZE = Integer.MAX_VALUE;

    SuperheroItemAdapter(Context context, Promise.Holder holder, Stripe stripe, List<CommonInfo> list, ManagerHolder managerHolder) {
        super(context, holder, stripe, list, managerHolder);
    }

    /**
     * Counts of 0 or 1 are returned unchanged even when wrapping, so a single item does not
     * repeat.
     */
    @Override
    public int getItemCount() {
        int count = getRealCount();
        if (1 < count) {
            count = stripe.style.wrap ? SUPERHERO_STRIPE_WRAPPED_SIZE : count;
        }
        return count;
    }

    public int getRealCount() {
        return super.getItemCount();
    }

    @Override
    protected CommonInfo getItem(int position) {
        // In wrap mode, positions cycle over the real items. For example, with 3 items, position 7
        // maps to 7 % 3 = 1.
        position = stripe.style.wrap ? position % getRealCount() : position;
        return super.getItem(position);
    }

    @Override
    public RecyclerVH createViewHolder(View itemView, int viewType) {
        return new SuperheroViewHolder(itemView);
    }

    /**
     * In wrap mode, adapter positions do not match list indices, so the backing list is refilled
     * in place and the whole adapter is refreshed.
     */
    @Override
    public void replaceAll(List<CommonInfo> elements) {
        if (!stripe.style.wrap) {
            super.replaceAll(elements);
        } else {
            final List<CommonInfo> data = getData();
            data.clear();
            data.addAll(elements);
            notifyDataSetChanged();
        }
    }

    /**
     * Every item uses the superhero layout, and createViewHolder always builds a
     * SuperheroViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        return R.layout.superhero_item;
    }

    private class SuperheroViewHolder extends BaseViewHolder<CommonInfo>{

        private TextView title;
        private TextView subtitle;
        private TextView description;
        private TextView rating;
        private View hd;

        SuperheroViewHolder(View v) {
            super(v, R.id.superhero_poster);

            title = v.findViewById(R.id.superhero_item_title);
            subtitle = v.findViewById(R.id.superhero_item_subtitle);
            description = v.findViewById(R.id.superhero_item_description);
            rating = v.findViewById(R.id.superhero_item_rating);
            hd = v.findViewById(R.id.superhero_item_is_hd);

            // The poster spans the full screen width, with its height taken from
            // AppUtils.getStripeHeight.
            ViewGroup.LayoutParams lp = poster.getLayoutParams();

            int height = AppUtils.getStripeHeight(v.getContext(), 64);
            lp.width = LayoutUtils.getScreenWidth();
            lp.height = height;

            poster.setLayoutParams(lp);
        }

        @Override
        public void presentItem(CommonInfo item) {
            presentImage(item, ImageUsage.S_DESC);

            if (stripe.style.isContentTitleVisible()) {
                title.setVisibility(View.VISIBLE);
                title.setText(mInfoProvider.getTitleAndYear(item));
            } else {
                title.setVisibility(View.INVISIBLE);
            }

            // With metadata off, the subtitle, description, rating and HD views become INVISIBLE.
            // With it on, an empty subtitle is hidden with INVISIBLE but an empty rating with
            // GONE.
            if(stripe.style.isMetadataVisible()) {

                String meta = mInfoProvider.getSuperheroSubtitle(item);
                subtitle.setText(meta);
                if (TextUtils.isEmpty(meta)) {
                    subtitle.setVisibility(View.INVISIBLE);
                } else {
                    subtitle.setVisibility(View.VISIBLE);
                }

                description.setText(item.getDescription());

                String rating = item.getRating();
                if (TextUtils.isEmpty(rating)) {
                    this.rating.setVisibility(View.GONE);
                } else {
                    this.rating.setVisibility(View.VISIBLE);
                    this.rating.setText(rating);
                }
                hd.setVisibility(mInfoProvider.isHd(item) ? View.VISIBLE : View.GONE);
            } else {
                subtitle.setVisibility(View.INVISIBLE);
                description.setVisibility(View.INVISIBLE);
                rating.setVisibility(View.INVISIBLE);
                hd.setVisibility(View.INVISIBLE);
            }
        }

    }
}
