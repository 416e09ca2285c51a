/*
 * Shows attachment thumbnails in a RecyclerView followed by one add tile, with at most ten cells
 * in total. Image cells report their adapter position to the listener's onItem and the add tile
 * calls onAdd; swapList replaces the list and redraws everything.
 */
package unique.packagename.features.attachment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import unique.packagename.R;
import unique.packagename.ui.UIHelper;
import unique.packagename.util.imageloader.AppImageLoader;
import unique.packagename.widget.RoundedImageView;

public class ImageRecyclerAdapter
        extends RecyclerView.Adapter<ImageRecyclerAdapter.ViewHolder> {


    private static final int MAX_ITEMS_COUNT = 10;
    private static final int ADD_ONE_FOR_PLUS = 1;
    private ArrayList<MultiAttachmentModel> attachmentPathsList;
    private MultiAttachmentsActivity.IOnOptionClicked mItemClickListener;
    /**
     * Edge length of each square cell in dp, converted to pixels when a holder is created.
     */
    private final float mImageWidth;

    public void swapList(ArrayList<MultiAttachmentModel> uris) {
        this.attachmentPathsList = uris;

        notifyDataSetChanged();
    }

    public ImageRecyclerAdapter(ArrayList<MultiAttachmentModel> imagePaths, float imageWidth,
            MultiAttachmentsActivity.IOnOptionClicked itemClickListener) {
        this.attachmentPathsList = imagePaths;
        this.mItemClickListener = itemClickListener;
        this.mImageWidth = imageWidth;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public String path;

        public ViewHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.image);
        }

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.multi_attachment_item, parent, false);
        ViewHolder vh = new ViewHolder(v);

        // The float width is truncated to an int before conversion, so 72.9 dp is treated as 72
        // dp.
        int dpWidth = UIHelper.getDpAsPx(parent.getContext(), (int) mImageWidth);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                dpWidth, dpWidth);
        vh.imageView.setLayoutParams(layoutParams);

        ((RoundedImageView) vh.imageView).setRoundedCorners(R.color.white, 15);

        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Positions past the end of the list are the add tile: with three attachments, positions 0
        // to 2 show images and position 3 shows the add tile.
        if(position < attachmentPathsList.size()){
            AppImageLoader imageLoader = AppImageLoader.getInstance();
            imageLoader.displayImage(attachmentPathsList.get(position).getFullPath().getPath(),holder.imageView);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than bind time, so the index stays
                    // right if items moved after binding.
                    mItemClickListener.onItem(holder.getAdapterPosition());
                }
            });
        }
        else{
            holder.imageView.setImageResource(R.drawable.add_image);

            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mItemClickListener.onAdd();
                }
            });
        }


    }


    @Override
    public int getItemCount() {
        // The count is the list size plus one for the add tile, capped at MAX_ITEMS_COUNT: 3
        // attachments give 4 cells, 9 give 10, and 10 or more give 10 with no add tile because
        // every position is then below the size. With 12 attachments the last two are never shown.
        return (attachmentPathsList.size() + ADD_ONE_FOR_PLUS) >= MAX_ITEMS_COUNT
                ? MAX_ITEMS_COUNT : (attachmentPathsList.size() + ADD_ONE_FOR_PLUS);
    }
}
