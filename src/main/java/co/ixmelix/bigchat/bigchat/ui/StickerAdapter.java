/*
 * Shows one sticker pack in a RecyclerView as image tiles and reports which sticker was tapped.
 * The pack list is fetched from StickerModel once, in the constructor. Each holder turns an image
 * click into an adapter position, and the adapter maps that position to a sticker id for its own
 * listener. Glide loads each image from the URL ApiCallHandler builds for the sticker id and
 * clears it when the view is recycled.
 */
package co.ixmelix.bigchat.bigchat.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.ixmelix.bigchat.bigchat.R;
import co.ixmelix.bigchat.bigchat.model.StickerModel;
import co.ixmelix.bigchat.bigchat.net.ApiCallHandler;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.ViewHolder> {
    // Provide a reference to the views for each data item.
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        /**
         * Assigned by the adapter right after the holder is created, before the view can receive a
         * click.
         */
        private OnClickListener mListener;

        public final ImageView mImageView;
        public ViewHolder(ImageView v) {
            super(v);
            mImageView = v;
            mImageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reports the holder's current adapter position rather than the position it was bound
            // at.
            mListener.onClick(getAdapterPosition());
        }

        public void setOnClickListener(OnClickListener l) {
            mListener = l;
        }

        public interface OnClickListener {
            void onClick(int position);
        }
    }

    public interface OnClickListener {
        void onClick(String stickerId);
    }

    // The data set (invariant)
    private final List<StickerModel.StickerInfo> mStickerPack;
    private OnClickListener mListener;

    public StickerAdapter(String packId) {
        mStickerPack = StickerModel.getInstance().getPack(packId);
    }

    /**
     * Without a pack id, the "default" pack is shown.
     */
    public StickerAdapter() {
        mStickerPack = StickerModel.getInstance().getPack("default");
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sticker_item, parent, false);
        ViewHolder vh = new ViewHolder((ImageView)v);
        // mListener is read when the click happens, so the adapter's listener may be set after
        // holders already exist.
        vh.setOnClickListener((position) ->
                mListener.onClick(mStickerPack.get(position).stickerId));
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StickerModel.StickerInfo info = mStickerPack.get(position);
        // DiskCacheStrategy.SOURCE keeps the downloaded original on disk, so scrolling back to a
        // sticker reloads it from the cache.
        Glide.with(holder.mImageView.getContext())
                .load(ApiCallHandler.getStickerUrl(info.stickerId))
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(holder.mImageView);
    }

    // Called on recycle
    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);
        // Clearing cancels any pending load, so a late image cannot appear in a view that has been
        // reused for another sticker.
        Glide.clear(holder.mImageView);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mStickerPack.size();
    }

    public void setOnClickListener(OnClickListener l) {
        mListener = l;
    }
}
