package mx.renralia.mxstar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

/**
 * Lists live TV channels: each row loads the channel image from its full url and shows the channel
 * name. Tapping the name or the image starts Tv_player itself with the channel's stream url in the
 * "lives" extra; there is no callback interface, so the launch depends only on the context passed
 * in.
 */
public class Recy_tv extends RecyclerView.Adapter<Recy_tv.ViewHolder> {
    private List<List_tv> mMenu;
    private Context mContext;


    final class ViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView image;
        TextView name;


        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_view);
            name = itemView.findViewById(R.id.name);


        }
    }

    /**
     * Activities are started from mContext without FLAG_ACTIVITY_NEW_TASK, so it needs to be an
     * Activity context.
     */
    Recy_tv(Context mContext, List<List_tv> mMenu) {
        this.mMenu = mMenu;
        this.mContext = mContext;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.tvitem, parent, false);
        return new ViewHolder(view);
    }


    /**
     * Id and view type equal the position, so rows never share a view type; onCreateViewHolder
     * always inflates tvitem.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final @SuppressLint("RecyclerView") int position) {
        final List_tv menu = mMenu.get(position);


        // The image url is used as it stands, with no AppConfig prefix as in the other lists; with
        // no centerCrop, the view's own scale type decides the fit.
        Glide.with(mContext).load(menu.getImageurl()).apply(new RequestOptions().override(300, 300))
                .placeholder(R.drawable.progress_glide)
                .thumbnail(0.05f)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(holder.image);

        holder.name.setText(menu.getTvname());


        // The name and the image listeners build the same intent.
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, Tv_player.class);
                intent.putExtra("lives", menu.getTvurl());
                mContext.startActivity(intent);

            }
        });
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, Tv_player.class);
                intent.putExtra("lives", menu.getTvurl());
                mContext.startActivity(intent);

            }
        });

        // True is RecyclerView's default, so this keeps normal recycling.
        holder.setIsRecyclable(true);


    }


    @Override
    public int getItemCount() {
        return mMenu.size();
    }


}
