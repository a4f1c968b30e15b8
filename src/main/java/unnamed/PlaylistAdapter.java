package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivorio.dev27966.app200789.AudioItem;
import com.mivorio.dev27966.app200789.Playlist;
import com.mivorio.dev27966.app200789.R;

/**
 * The rows of a playlist: each shows its track's title and description and is marked (activated)
 * while it is the playlist's current track. A tap goes to the item listener, a long press opens
 * the row menu that the action listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemListener {
        /** The row at this position was tapped. */
        void onItemSelected(int index);
    }

    public interface PlaylistActionListener {
        /** Fills the menu of the row at this position. */
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistActionListener actionListener;
    private final int layoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
            PlaylistActionListener actionListener, Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.actionListener = actionListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at this position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        final String description = item != null ? item.description : null;
        holder.description.setText(description);
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.playlist_item_title);
            description = row.findViewById(R.id.playlist_item_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemListener != null) {
                itemListener.onItemSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (actionListener != null) {
                actionListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
