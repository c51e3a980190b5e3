/*
 * Adapts a list of video entries to RecyclerView rows, each showing a cover image, a title and a
 * rating text inflated from the videoitem layout. onBindViewHolder fills a row from the entry at
 * its position and wires taps on the title and on the image to the VideoClickEvent given to the
 * constructor, which receives that entry's video URL and image URL.
 */
package mx.renralia.mxstar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

public class Recy_video extends RecyclerView.Adapter<Recy_video.ViewHolder> {

    private List<List_video> mMenu;
    private Context mContext;
    private View view;
    private VideoClickEvent clickevent;

    Recy_video(Context context, List<List_video> menu, VideoClickEvent clkevent) {
        mMenu = menu;
        mContext = context;
        clickevent = clkevent;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The field only keeps the most recently inflated row; each holder keeps its own view.
        view = LayoutInflater.from(mContext).inflate(R.layout.videoitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final List_video menu = mMenu.get(position);
        // Glide requests the image at 300 by 400 pixels, shows the placeholder until it loads, and
        // center-crops it into the rounded view.
        Glide.with(mContext).load(menu.getImageurl()).placeholder(R.drawable.progress_glide).apply(new RequestOptions().override(300, 400)).centerCrop().into(holder.image);
        holder.name.setText(menu.getVideoname());
        holder.imdb.setText(menu.getImdb());
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickevent.VideoClickEventItem(menu.getVideourl(), menu.getImageurl());
            }
        });
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickevent.VideoClickEventItem(menu.getVideourl(), menu.getImageurl());
            }
        });
        holder.setIsRecyclable(true);
    }
    @Override
    public int getItemCount() {
        return mMenu.size();
    }
    @Override
    public long getItemId(int i) {
        return i;
    }
    @Override
    public int getItemViewType(int pos) {
        // Each position is its own view type, so the recycler pools holders per position and only
        // rebinds a holder at the position it was created for.
        return pos;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        RoundedImageView image;
        TextView imdb;

        ViewHolder(final View v) {
            super(v);
            image = v.findViewById(R.id.image_view);
            name = v.findViewById(R.id.name);
            imdb = v.findViewById(R.id.imdb);
        }
    }
}
