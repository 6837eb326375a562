/*
 * One row of a file or folder listing. It holds a uri, a name taken from the uri's last path
 * segment, an optional uri to show instead, and a selected flag, plus count, dateModified and size
 * fields that listing code fills in. equals and hashCode depend on the uri alone.
 */
package com.rentevio.ik.filemanager;

import android.net.Uri;

import java.util.Comparator;

public final class MediaFolder {
	private Uri uri;
	private String name;
	private Uri displayUri;
	private boolean selected;
	private boolean folder;

	public int count;
	public long dateModified;
	public long size;

	public MediaFolder(Uri uri, boolean folder) {
		this.uri = uri;
		name = uri.getLastPathSegment();
		this.folder = folder;
		// A uri without path segments gets an empty name, so name comparisons never see null.
		if (name == null) {
			name = "";
		}
	}

	public Uri getUri() {
		return uri;
	}

	public void setDisplayUri(Uri displayUri) {
		this.displayUri = displayUri;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getName() {
		return name;
	}

	public boolean isFolder() {
		return folder;
	}

	public boolean isSelected() {
		return selected;
	}

	public Uri getDisplayUri() {
		if (displayUri != null) {
			return displayUri;
		}
		return uri;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof MediaFolder) {
			return ((MediaFolder) o).uri.equals(uri);
		}
		// A MediaFolder also equals a Uri with the same value.
		if (o instanceof Uri) {
			return o.equals(uri);
		}
		return super.equals(o);
	}

	// equals只看uri，hashCode也一样
	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	public static class FolderComparator implements Comparator<MediaFolder> {
		@Override
		public int compare(MediaFolder f1, MediaFolder f2) {
			// folders first
			if (f1.folder && !f2.folder) {
				return -1000;
			}
			if (!f1.folder && f2.folder) {
				return 1000;
			}
			// Both dates must be positive to sort newest first; otherwise names decide.
			if (f1.dateModified > 0 && f2.dateModified > 0) {
				if (f1.dateModified > f2.dateModified) {
					return -1000;
				}
				if (f1.dateModified < f2.dateModified) {
					return 1000;
				}
				return 0;
			}
			return f1.name.compareTo(f2.name);
		}
	}
}
