/*
 * Binds the favorites held by FavoritesStore to a RecyclerView grid and passes item taps and long
 * taps to FavoritesFragment. Each item view carries its position as a tag, and the click handlers
 * use it to look the item up. In selection mode each row shows a checkbox mirroring the item's
 * selected flag. Replacing or clearing the store is followed by a full redraw.
 */
package com.rentevio.ik.filemanager;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentevio.remote.AppResources;

import java.lang.ref.SoftReference;
import java.util.List;

final class FavoritesAdapter extends RecyclerView.a_2
		implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * A soft reference, so the adapter does not hold the fragment strongly. Each use checks for
	 * null and skips the work once the reference is cleared.
	 */
	private SoftReference<FavoritesFragment> fragmentRef;
	private List<FavoritesStore.FavoriteItem> items;
	private boolean selectionMode;

	FavoritesAdapter(FavoritesFragment fragment) {
		fragmentRef = new SoftReference<>(fragment);
		items = FavoritesStore.getInstance().getItems();
	}

	/**
	 * Refreshes one row's checkbox after a tap, using the position stored in its tag, so the
	 * toggled state shows without redrawing the list. Outside selection mode the checkbox is
	 * hidden and its checked state is left as it was.
	 */
	private void updateCheckBox(View view) {
		int index = (Integer) view.getTag();
		FavoritesStore.FavoriteItem item = getItem(index);
		CheckBox checkBox = (CheckBox) view.findViewById(AppResources.IdRes.checkbox);
		boolean enabled = selectionMode;
		// 更新选择状态
		if (enabled) {
			checkBox.setChecked(item.isSelected());
		}
		checkBox.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public FavoritesStore.FavoriteItem getItem(int position) {
		return items.get(position);
	}

	/**
	 * Every row gets this adapter as its click and long-click listener. ItemViewHolder makes the
	 * checkbox non-clickable, so taps land on the row.
	 */
	public ItemViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
		View itemView = View.inflate(parent.getContext(), AppResources.LayoutRes.rentevio__item_favorite, null);
		itemView.setOnClickListener(this);
		itemView.setOnLongClickListener(this);
		return new ItemViewHolder(itemView);
	}

	public void bindItem(ItemViewHolder holder, int position) {
		FavoritesStore.FavoriteItem data = items.get(position);
		// onClick, onLongClick and updateCheckBox read this tag back. It is reset on every bind
		// because views are recycled across positions.
		holder.itemView.setTag(position);
		holder.title.setText(data.name);
		boolean enabled = selectionMode;
		// 更新选择状态
		if (enabled) {
			holder.checkBox.setChecked(data.isSelected());
			holder.checkBox.setVisibility(View.VISIBLE);
		} else {
			holder.checkBox.setVisibility(View.GONE);
		}
		// The icon loads only while the fragment is still reachable, since the loader call is
		// given the fragment.
		android.support.v4.app.g fragment = fragmentRef.get();
		if (fragment != null) {
			int fallbackRes = FileUtils.getIconForExtension(FileUtils.getExtension(data.uri));
			com.bumptech.glide.f.f options = new com.bumptech.glide.f.f().b(false)
					.a(fallbackRes).b(fallbackRes);
			com.bumptech.glide.i<Drawable> builder;
			// When the fallback is the image, video or mp4 icon, the favorite's uri itself is
			// loaded, with an object built from lastModified added to the options. Every other
			// type loads only the resolved fallback icon.
			if (AppResources.DrawableRes.rentevio__icon_image == fallbackRes
					|| AppResources.DrawableRes.rentevio__icon_video == fallbackRes
					|| AppResources.DrawableRes.rentevio__icon_mp4 == fallbackRes) {
				options = options.f().a(new com.bumptech.glide.g.b_2("", data.lastModified, 0));
				builder = com.bumptech.glide.c_2.a(fragment).a(data.uri).a(options);
			} else {
				options = options.a(com.bumptech.glide.load.b.j.b);
				builder = com.bumptech.glide.c_2.a(fragment).a(com.rentevio.common.util.ResourceUtils.resolve(holder.icon.getContext(), fallbackRes)).a(options);
			}
			builder.a(holder.icon);
		}
	}

	/**
	 * Writes the new list into the shared store and redraws every row.
	 */
	public void replaceItems(List<FavoritesStore.FavoriteItem> items) {
		FavoritesStore.getInstance().setItems(items);
		notifyDataSetChanged();
	}

	/**
	 * Switching modes redraws every row so each checkbox appears or disappears. Passing the
	 * current mode does nothing.
	 */
	void setSelectionMode(boolean enabled) {
		if (selectionMode != enabled) {
			selectionMode = enabled;
			notifyDataSetChanged();
		}
	}

	boolean isSelectionMode() {
		return selectionMode;
	}

	public void clearFavorites() {
		FavoritesStore.getInstance().clear();
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.x holder, int position) {
		bindItem((ItemViewHolder) holder, position);
	}

	/**
	 * The fragment updates the item's selection before the checkbox is refreshed from the new
	 * state, so this order matters.
	 */
	@Override
	public void onClick(View v) {
		FavoritesFragment fragment = fragmentRef.get();
		if (fragment != null) {
			int index = (Integer) v.getTag();
			long itemId = getItemId(index);
			fragment.onItemClick(null, v, index, itemId);
			updateCheckBox(v);
		}
	}

	@Override
	public RecyclerView.x onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateViewHolder(parent, viewType);
	}

	@Override
	public boolean onLongClick(View v) {
		FavoritesFragment fragment = fragmentRef.get();
		if (fragment != null) {
			int index = (Integer) v.getTag();
			long itemId = getItemId(index);
			fragment.onItemLongClick(null, v, index, itemId);
			return true;
		}
		return false;
	}

	/**
	 * Looks up the icon, title and checkbox views once when the holder is created.
	 */
	static class ItemViewHolder extends RecyclerView.x {
		ImageView icon;
		TextView title;
		CheckBox checkBox;

		ItemViewHolder(View v) {
			super(v);
			icon = (ImageView) v.findViewById(AppResources.IdRes.image);
			title = (TextView) v.findViewById(AppResources.IdRes.text);
			checkBox = (CheckBox) v.findViewById(AppResources.IdRes.checkbox);
			checkBox.setClickable(false);
			checkBox.setFocusable(false);
		}
	}
}
