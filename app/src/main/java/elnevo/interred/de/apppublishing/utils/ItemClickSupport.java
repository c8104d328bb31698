/*
 * Gives every row view of a RecyclerView one click handler when the row is attached to the window,
 * and forwards each click with the row's adapter position to a listener that can be replaced. The
 * instance is stored as a tag on the RecyclerView, so addTo returns the existing one and
 * removeFrom can find it to detach.
 */
package elnevo.interred.de.apppublishing.utils;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import elnevo.interred.de.apppublishing.R;

/** Reports clicks on the rows of a RecyclerView to one listener. */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View view);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (onItemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                // Without a listener clicks are ignored; getAdapterPosition can be NO_POSITION
                // (-1) when the adapter changed since the last layout.
                onItemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), view);
            }
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(@NonNull View view) {
            // Setting the listener on each attach covers recycled and newly created rows alike;
            // nothing is undone on detach.
            view.setOnClickListener(onClickListener);
        }

        @Override
        public void onChildViewDetachedFromWindow(@NonNull View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        Object support = view.getTag(R.id.item_click_support);
        // Reusing the tagged instance keeps a second call from adding another attach listener.
        return support instanceof ItemClickSupport ? (ItemClickSupport) support : new ItemClickSupport(view);
    }

    public static ItemClickSupport removeFrom(RecyclerView view) {
        Object support = view.getTag(R.id.item_click_support);
        if (support instanceof ItemClickSupport) {
            view.removeOnChildAttachStateChangeListener(((ItemClickSupport) support).attachListener);
            // Clearing the tag lets a later addTo create a fresh instance.
            view.setTag(R.id.item_click_support, null);
            return (ItemClickSupport) support;
        }
        return null;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }
}
