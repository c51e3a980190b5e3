package mx.renralia.mxstar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds the track list: each row shows a cover, the track name, an option button and a
 * saved/unsaved marker. mMenuchecker holds the music urls saved in Database, loaded once in the
 * constructor and then updated by the long-press toggle, so markers follow local edits without a
 * fresh query. Taps, option presses and downloads leave through ClickEvent, whose implementer does
 * the actual playing and downloading.
 */
public class Recy_music extends RecyclerView.Adapter<Recy_music.ViewHolder> {
    private List<List_music> mMenu;
    private Context mContext;
    private ClickEvent clickevent;
    /**
     * Changes to the database made outside this adapter only show after a new adapter is built.
     */
    private ArrayList<String> mMenuchecker;

    final class ViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView image;
        TextView name;
        Button itemoption;
        Button saver;
        CircularProgressBar progress;
        TextView progress_text;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_view);
            name = itemView.findViewById(R.id.name);
            saver = itemView.findViewById(R.id.save);
            progress = itemView.findViewById(R.id.circularProgressBar);
            itemoption = itemView.findViewById(R.id.option);
            progress_text = itemView.findViewById(R.id.progres_text);

        }
    }


    Recy_music(Context mContext, List<List_music> mMenu, ClickEvent event) {
        // Reads the constructor argument, since this.mContext is not set yet.
        mMenuchecker = Database.listsaved(mContext);
        this.mMenu = mMenu;
        this.mContext = mContext;
        this.clickevent = event;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.musicitem, parent, false);
        return new ViewHolder(view);
    }


    /**
     * Position doubles as id and view type, giving each row its own view type; onCreateViewHolder
     * ignores it.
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
        final List_music menu = mMenu.get(position);

        // Any id other than "0" loads the cover from external storage: id "17" reads
        // mxstar/image/17.img. Id "0" loads the image path from AppConfig.music_url instead.
        if (!menu.getIdmusic().equals("0")) {

            Uri fileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "mxstar/image/" + menu.getIdmusic() + ".img"));
            // thumbnail(0.05f) first shows a copy at 5% size; DiskCacheStrategy.DATA caches the
            // source data.
            Glide.with(mContext).load(fileUri).apply(
                    new RequestOptions().override(300, 300))
                    .placeholder(R.drawable.progress_glide)
                    .centerCrop().thumbnail(0.05f)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(holder.image);
        } else {

            Glide.with(mContext).asBitmap().load(AppConfig.music_url + menu.getImageurl()).apply(
                    new RequestOptions().override(300, 300))
                    .placeholder(R.drawable.progress_glide)
                    .centerCrop().thumbnail(0.05f)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(holder.image);

        }

        holder.name.setText(menu.getMusicname());


        // The name and the cover report the same url, image url and position, and both flash the
        // cover for 700 ms with repeat(2).
        holder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickevent.clickEventItem(menu.getMusicurl(), menu.getImageurl(), position);
                YoYo.with(Techniques.Flash)
                        .duration(700)
                        .repeat(2)
                        .playOn(holder.image);

            }
        });

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickevent.clickEventItem(menu.getMusicurl(), menu.getImageurl(), position);
                YoYo.with(Techniques.Flash)
                        .duration(700)
                        .repeat(2)
                        .playOn(holder.image);

            }
        });
        // Unlike a tap, the option button also passes the track name.
        holder.itemoption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickevent.optionmusicitem(menu.getMusicurl(), menu.getMusicname(), menu.getImageurl(), position);

            }
        });


        // Both branches set the marker, since a holder bound again would otherwise keep its
        // earlier background.
        if (!mMenuchecker.contains(menu.getMusicurl())) {
            holder.saver.setBackground(ContextCompat.getDrawable(mContext, R.drawable.unsave));
        } else {
            holder.saver.setBackground(ContextCompat.getDrawable(mContext, R.drawable.save));
        }

        holder.image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Not yet saved: start a download under the next row id, mark it saved at once and
                // vibrate for 100 ms. Already saved: delete the database entry and mark it unsaved.
                if (!mMenuchecker.contains(menu.getMusicurl())) {
                    // The id from Database.nextId is read here and sent with the download request.
                    int id = Database.nextId(mContext);
                    clickevent.downloadmusicitem(menu.getMusicurl(), menu.getMusicname(), menu.getImageurl(), position,id);
                    holder.saver.setBackground(ContextCompat.getDrawable(mContext, R.drawable.save));

                    Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(100);


                    // Adding the url at once makes the next long press take the delete path, even
                    // before the download ends.
                    mMenuchecker.add(menu.getMusicurl());

                } else {

                    holder.saver.setBackground(ContextCompat.getDrawable(mContext, R.drawable.unsave));
                    // Removes the entry by music url, the same key mMenuchecker holds.
                    Database.delete(menu.getMusicurl(), mContext);
                    mMenuchecker.remove(menu.getMusicurl());

                }


                // Returning true consumes the long press.
                return true;
            }
        });

        holder.setIsRecyclable(true);


    }


    @Override
    public int getItemCount() {
        return mMenu.size();
    }


}
