/*
 * Shows a page of ClassItem rows in a RecyclerView. It owns its own list, which updateSource
 * replaces or extends. Each holder forwards taps to the OnItemClickCallback with the item and its
 * index in that list.
 */
package com.velrevex.iexuetang.hd.xxwkt.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrevex.iexuetang.hd.xxwkt.R;
import com.velrevex.iexuetang.hd.xxwkt.pojo.ClassItem;

import java.util.ArrayList;

/**
 * The class grid of one page. Each item view is focusable and tagged "item_class".
 */
public final class ClassAdapter extends RecyclerView.Adapter<ClassAdapter.ViewHolder> {

    /**
     * Owned by the adapter: items are copied in from the source list, so later changes to that
     * list do not show here.
     */
    private final ArrayList<ClassItem> classItems = new ArrayList<>();
    private final OnItemClickCallback callback;

    public ClassAdapter(OnItemClickCallback callback) {
        this.callback = callback;
    }

    /**
     * @param clear true replaces the shown items, false appends to them
     */
    public void updateSource(ArrayList<ClassItem> source, boolean clear) {
        if (clear)
            classItems.clear();
        classItems.addAll(source);
        // Redraws every row, since both replacing and appending can shift any position.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_class, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ClassItem classItem = classItems.get(position);
        holder.name.setText(classItem.getName());
        // Glide ties the load to the ImageView, so a recycled row drops the previous item's image
        // request.
        Glide.with(holder.image).load(classItem.getImg()).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return classItems.size();
    }

    final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView image;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.item_class_img);
            name = (TextView) itemView.findViewById(R.id.item_class_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is NO_POSITION (-1) while the layout is being updated, and the
            // bounds check skips such clicks as well as stale ones.
            int position = getAdapterPosition();
            if (position >= 0 && position < classItems.size())
                callback.onItemClick(classItems.get(position), position);
        }
    }

    public interface OnItemClickCallback {
        void onItemClick(@NonNull ClassItem classItem, int position);
    }
}
