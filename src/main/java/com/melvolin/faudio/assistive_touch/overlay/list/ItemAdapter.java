/*
 * Renders ListItem rows in a RecyclerView. Each row's view type picks its view holder, and taps go
 * to a single ItemClickListener. Action rows report their name and action string, and link rows
 * parse their URL into a Uri. Header and spacer rows only inflate a layout. submitItems hands a
 * new list to ListAdapter's diffing and then redraws every row.
 */
package com.melvolin.faudio.assistive_touch.overlay.list;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.melvolin.faudio.assistive_touch.Ids;
import com.melvolin.faudio.assistive_touch.LayoutIds;
import com.melvolin.faudio.assistive_touch.media.MediaInfo;

import java.util.List;

/**
 * RecyclerView 适配器，负责渲染不同类型的列表项并处理点击事件。
 */
public class ItemAdapter extends ListAdapter<ListItem, ItemAdapter.BaseViewHolder> {

    private ItemClickListener listener;
    /**
     * Both checks use equals. The ListItem classes shown do not override it, so rows match only
     * when they are the same instance, and a rebuilt list counts as all new.
     */
    private static final DiffUtil.ItemCallback<ListItem> diffCallback = new DiffUtil.ItemCallback<ListItem>() {

        @Override
        public boolean areItemsTheSame(ListItem oldItem, ListItem newItem) {
            return oldItem.equals(newItem);
        }

        @Override
        public boolean areContentsTheSame(ListItem oldItem, ListItem newItem) {
            return oldItem.equals(newItem);
        }
    };

    public ItemAdapter() {
        super(diffCallback);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // NETWORK items use the link layout; a view type without a case throws, so each ListItem
        // subclass needs an entry here.
        switch (viewType) {
            case ListItem.ITEM_VIEW_TYPE_ACTION:
                return new ActionViewHolder(parent);
            case ListItem.ITEM_VIEW_TYPE_NETWORK:
                return new LinkViewHolder(parent);
            case ListItem.ITEM_VIEW_TYPE_HEADER:
                return new HeaderViewHolder(parent);
            case ListItem.ITEM_VIEW_TYPE_SPACER:
                return new SpacerViewHolder(parent);
            default:
                throw new IllegalArgumentException("ViewType(" + viewType + ") is unsupported");
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        // The listener is captured at bind time, so a setListener call only reaches rows bound
        // afterwards, for example after submitItems rebinds them.
        holder.bind(getItem(position), listener);
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getViewType();
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void submitItems(List<ListItem> list) {
        // After the diff is committed, notifyDataSetChanged rebinds every row, which also
        // refreshes rows that the identity-based diff treated as unchanged.
        super.submitList(list, new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * An abstract class rather than an interface, so callers must implement onLinkClick but may
     * leave action clicks as a no-op.
     */
    public static abstract class ItemClickListener {

        public void onActionClick(String name, String action) {
        }

        public abstract void onLinkClick(Uri uri);
    }

    public static abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(ListItem item, ItemClickListener listener);

    }

    public static class SpacerViewHolder extends BaseViewHolder {
        public SpacerViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_spacer, parent, false));
        }

        @Override
        public void bind(ListItem item, ItemClickListener listener) {
            // 无需绑定额外的数据。
        }
    }

    public static class HeaderViewHolder extends BaseViewHolder {
        public HeaderViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_header, parent, false));
        }

        @Override
        public void bind(ListItem item, ItemClickListener listener) {
            // 无需绑定额外的数据。
        }
    }

    public static class ActionViewHolder extends BaseViewHolder {
        public ActionViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_action, parent, false));
        }

        @Override
        public void bind(ListItem item, ItemClickListener listener) {
            // The cast holds because this holder is only created for ITEM_VIEW_TYPE_ACTION, and
            // only ActionItem returns that type.
            MediaInfo info = ((ListItem.ActionItem) item).getInfo();
            TextView textView = itemView.findViewById(Ids.item_title);
            textView.setText(info.getName());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The null check lets rows render and be tapped before any listener is set.
                    if (listener != null) {
                        listener.onActionClick(info.getName(), info.getAction());
                    }
                }
            });
        }
    }

    public static class LinkViewHolder extends BaseViewHolder {
        public LinkViewHolder(ViewGroup parent) {
            super(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_link, parent, false));
        }

        @Override
        public void bind(ListItem item, ItemClickListener listener) {
            MediaInfo info = ((ListItem.LinkItem) item).getInfo();
            TextView textView = itemView.findViewById(Ids.item_title);
            textView.setText(info.getName());
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The URL string is parsed only at tap time, so each tap builds a new Uri.
                        listener.onLinkClick(Uri.parse(info.getUrl()));
                    }
                }
            });
        }
    }
}
