/*
 * Shows the saved favorites in a grid and lets the user open, share or clear them. A tap opens a
 * favorite through the hosting activity's OpenFileListener, or toggles its selection in selection
 * mode. A long tap is first offered to the activity's FileActionListener; if the activity does not
 * take it, selection mode starts with that item selected. selectedItems mirrors the selected flags
 * on the store's items and is cleared along with them whenever selection mode ends. Clearing asks
 * for confirmation in a dialog whose answer arrives in c, and the share action shows only in
 * selection mode.
 */
package com.rentevio.ik.filemanager;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.rentevio.remote.App2;
import com.rentevio.remote.AppResources;
import com.rentevio.remote.BaseFragment;
import com.rentevio.remote.Session;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FavoritesFragment extends BaseFragment
		implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		com.avast.android.dialogs.c.c_2 {
	/**
	 * Created in the view callback. The menu code, onSessionChanged, onBackPressed and
	 * setSelectionMode all use it, so they need the view to have been created first.
	 */
	private FavoritesAdapter adapter;
	/**
	 * Selected favorites in the order they were picked, kept in step with each item's selected
	 * flag.
	 */
	private final List<FavoritesStore.FavoriteItem> selectedItems = new ArrayList<>();
	/**
	 * Set from the activity while the options menu is created, and finished whenever selection
	 * mode changes.
	 */
	private android.support.v7.app.a_2 actionMode;

	public FavoritesFragment() {
		super();
	}

	/**
	 * Example: density 2.0 gives itemWidth 288 px. With widthPixels 1080 and a menu width of 240,
	 * that leaves 840 px, and 840 / 288 = 2 columns. Leftover width is dropped by the integer
	 * division. A screen narrower than one item still gets one column.
	 */
	private int calculateColumnCount() {
		Resources res = r();
		DisplayMetrics dm = res.getDisplayMetrics();
		int itemWidth = Math.round(dm.density * 144);
		int screenWidth = dm.widthPixels - res.getDimensionPixelSize(AppResources.DimenRes.rentevio__menu_min_width);
		return Math.max(1, screenWidth / itemWidth);
	}

	private void finishActionMode() {
		if (actionMode != null) {
			actionMode.f();
		}
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		android.support.v4.app.h activity = q();
		// The column count is fixed when the view is created, from the screen width at that
		// moment.
		GridLayoutManager lm = new GridLayoutManager(activity, calculateColumnCount());
		lm.b(1);
		adapter = new FavoritesAdapter(this);
		RecyclerView rv = (RecyclerView) inflater.inflate(AppResources.LayoutRes.rentevio__recyclerview, container, false);
		rv.setLayoutManager(lm);
		rv.setAdapter(adapter);
		return rv;
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		d(true);
	}

	@Override
	public void a(Menu menu) {
		super.a(menu);
		// Share shows only when sharing is supported and enabled, a connected session allows
		// sharing, and selection mode is on.
		MenuItem actionShare = menu.findItem(AppResources.IdRes.action_share);
		if (actionShare != null) {
			boolean visible = App2.isShareSupported() && App2.shareEnabled;
			Session session = App2.getSession();
			if (session == null || !session.isConnected() || !session.isShareAllowed()) visible = false;
			actionShare.setVisible(visible && adapter.isSelectionMode());
		}
	}

	@Override
	public void a(Menu menu, MenuInflater inflater) {
		super.a(menu, inflater);
		inflater.inflate(AppResources.MenuRes.rentevio__menu_favorites, menu);
		android.support.v4.app.h activity = q();
		if (activity != null && activity instanceof android.support.v7.app.c_2) {
			actionMode = ((android.support.v7.app.c_2) activity).g();
		}
	}

	@Override
	protected void onSessionChanged(Session session) {
		super.onSessionChanged(session);
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean a(MenuItem item) {
		int itemId = item.getItemId();
		// Nothing is cleared until the user confirms. The dialog reports back to c with
		// action_clear as the id that c checks.
		if (AppResources.IdRes.action_clear == itemId) {
			Context context = o();
			if (context != null) {// 判断fragment是否有效
				((com.avast.android.dialogs.b.b_2.a_2) com.avast.android.dialogs.b.b_2.a(context, s())
						.b(android.R.string.dialog_alert_title)
						.c(AppResources.StringRes.rentevio__message_clear_favorites)
						.d(android.R.string.ok)
						.e(android.R.string.cancel)
						.a(FavoritesFragment.this, AppResources.IdRes.action_clear)).c();
			}
			return true;
		}
		if (AppResources.IdRes.action_share == itemId) {
			// Only selected favorites whose path is an existing regular file are shared. Selection
			// mode ends only when the activity reports the share as handled.
			if (selectedItems.size() > 0) {
				List<DownloadItem> sources = new ArrayList<>();
				for (FavoritesStore.FavoriteItem item2 : selectedItems) {
					Uri uri = Uri.parse(item2.uri);
					File file = new File(uri.getPath());
					if (file.isFile()) {
						sources.add(new DownloadItem(uri, false));
					}
				}
				android.support.v4.app.h activity = q();
				if (activity != null && activity instanceof FileActionListener) {
					if (((FileActionListener) activity).onShareFiles(sources)) {
						setSelectionMode(false);
					}
				}
			}
			return true;
		}
		return super.a(item);
	}

	@Override
	public boolean onBackPressed() {
		// Back first leaves selection mode and consumes the event. Only outside selection mode
		// does the base class handle it.
		if (adapter.isSelectionMode()) {
			setSelectionMode(false);
			return true;
		}
		return super.onBackPressed();
	}

	/**
	 * Entering only switches the adapter and tells the activity; the caller adds the first
	 * selection. Leaving clears every selected flag and the list before the adapter redraws, so no
	 * checkbox stays ticked. Either way the action mode is finished, and passing the current mode
	 * does nothing.
	 */
	public void setSelectionMode(boolean enabled) {
		if (adapter.isSelectionMode() != enabled) {
			if (enabled) {
				adapter.setSelectionMode(true);
				if (q() instanceof SelectionListener) {
					((SelectionListener) q()).onSelectionModeStarted(this);
				}
			} else {
				for (FavoritesStore.FavoriteItem item : selectedItems) {
					item.setSelected(false);
				}
				selectedItems.clear();
				adapter.setSelectionMode(false);
				if (q() instanceof SelectionListener) {
					((SelectionListener) q()).onSelectionModeEnded(this);
				}
			}
			finishActionMode();
		}
	}

	// region com.avast.android.dialogs.c.c_2 impl
	@Override
	public void c(int what) {
		// In selection mode the store keeps the favorites that are not selected, before the
		// selection is reset. Outside selection mode every favorite is removed.
		if (what == AppResources.IdRes.action_clear) {
			if (adapter.isSelectionMode()) {
				// A copy is filtered so the store's own list is not edited in place. removeAll
				// matches entries through FavoriteItem.equals.
				List<FavoritesStore.FavoriteItem> remaining = new ArrayList<>(FavoritesStore.getInstance().getItems());
				remaining.removeAll(selectedItems);
				adapter.replaceItems(remaining);
				setSelectionMode(false);
			} else {
				adapter.clearFavorites();
			}
		}
	}
	// endregion

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// In selection mode a tap only toggles the item's flag and its place in selectedItems; the
		// adapter then refreshes the checkbox.
		if (adapter.isSelectionMode()) {
			FavoritesStore.FavoriteItem item = adapter.getItem(position);
			item.setSelected(!item.isSelected());
			if (item.isSelected()) {
				selectedItems.add(item);
			} else {
				selectedItems.remove(item);
			}
			return;
		}
		String strUri = String.valueOf(adapter.getItem(position).uri);
		Uri uri = Uri.parse(strUri);
		android.support.v4.app.h activity = q();
		if (activity != null && activity instanceof OpenFileListener) {
			// Only file: uris are checked on disk. A missing file shows a short Snackbar and is
			// not opened, while other schemes are passed on unchecked.
			if ("file".equals(uri.getScheme())) {
				File file = new File(uri.getPath());
				if (!file.exists()) {
					View contentView = q().findViewById(android.R.id.content);
					if (contentView != null) {
						Snackbar.a(contentView, AppResources.StringRes.rentevio__file_not_found,
								Snackbar.LENGTH_SHORT).f();
					}
					Log.d("Favorites", "文件不存在" + strUri);
					return;
				}
			}
			Log.d("Favorites", "打开文件" + strUri);
			((OpenFileListener) activity).onOpenFile(uri);
		} else {
			// Reached when the activity is gone or does not implement OpenFileListener; nothing
			// opens.
			Log.e("Favorites", "内部错误");
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		// In selection mode a long tap is consumed with no effect.
		if (!adapter.isSelectionMode()) {
			android.support.v4.app.h activity = q();
			if (activity != null && activity instanceof FileActionListener) {
				// A true result from the activity claims the long tap, and selection mode is not
				// started.
				if (((FileActionListener) activity).onFileLongClick(
						view, new File(Uri.parse(adapter.getItem(position).uri).getPath()))) {
					return true;
				}
			}
			// The selection restarts with only this item before selection mode is entered, so the
			// first item is already selected.
			selectedItems.clear();
			FavoritesStore.FavoriteItem favoriteItem = adapter.getItem(position);
			favoriteItem.setSelected(true);
			selectedItems.add(favoriteItem);
			// 进入多项选择模式
			setSelectionMode(true);
		}
		return true;
	}

	/**
	 * Implemented by the hosting activity. A true result makes the fragment treat the action as
	 * handled.
	 */
	public interface FileActionListener {
		boolean onFileLongClick(View view, File file);

		boolean onShareFiles(List<DownloadItem> items);
	}

	public interface OpenFileListener {
		boolean onOpenFile(Uri uri);
	}

	/**
	 * Called only if the hosting activity implements it.
	 */
	public interface SelectionListener {
		void onSelectionModeStarted(FavoritesFragment fragment);

		void onSelectionModeEnded(FavoritesFragment fragment);
	}
}
