package mx.renralia.mxstar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

/**
 * Feeds the album grid: each row loads its cover from AppConfig.music_url plus the album's image
 * path, sized to 200x200, and shows the album name. Tapping the name reports the album's url,
 * image and name through ClickEvent.albomitem, and the listener decides what opens next.
 */
public class Recy_albom extends RecyclerView.Adapter<Recy_albom.ViewHolder> {
    private List<List_albom> mMenu;
    private Context mContext;
    private ClickEvent clickevent;

    final class ViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView image;
        TextView name;


        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_view);
            name = itemView.findViewById(R.id.name);
        }
    }
    Recy_albom(Context mContext, List<List_albom> mMenu,ClickEvent event) {
        this.mMenu = mMenu;
        this.mContext = mContext;
        this.clickevent = event;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.albom_item, parent, false);
        return new ViewHolder(view);
    }


    /**
     * Ids and view types both equal the position, so every row has its own view type and holders
     * are not shared between positions. onCreateViewHolder ignores viewType and always inflates
     * albom_item.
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
        final List_albom menu = mMenu.get(position);


        // progress_glide shows while loading and zoom_in2 animates the arrival; the 200x200
        // override comes before centerCrop fills the view.
        Glide.with(mContext).load(AppConfig.music_url + menu.getAlbomimage()).apply(
                new RequestOptions().override(200, 200))
                .placeholder(R.drawable.progress_glide)
                .transition(GenericTransitionOptions.with(R.anim.zoom_in2))
                .centerCrop().into(holder.image);

        holder.name.setText(menu.getAlbomname());


        // Only the name takes clicks; the cover has no listener.
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                clickevent.albomitem(menu.getAlbomurl(), menu.getAlbomimage(), menu.getAlbomname());


            }
        });


        holder.setIsRecyclable(true);


    }


    @Override
    public int getItemCount() {
        return mMenu.size();
    }






}
