package com.rentevio.ik.filemanager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryFileFragment extends BaseFileFragment {
	public CategoryFileFragment() {
		super();
	}

	/**
	 * Groups the cursor's DATA paths by parent directory, with one MediaFolder per distinct parent
	 * and one count per existing file. Null paths and files no longer on disk are skipped, so a
	 * folder's count can be lower than its number of rows. Example: rows /a/1.jpg, /a/2.jpg and
	 * /b/3.jpg give folder a with count 2 and folder b with count 1. An empty cursor gives an
	 * empty collection, and HashMap order is arbitrary, so callers sort afterwards.
	 */
	private static Collection<MediaFolder> collectFolders(Cursor cursor) {
		Map<File, MediaFolder> folders = new HashMap<>();
		if (cursor.moveToFirst()) {
			int dataColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
			do {
				String path = cursor.getString(dataColumn);
				if (path != null) {
					File file = new File(path);
					if (file.exists()) {
						File parent = file.getParentFile();
						MediaFolder folder = folders.get(parent);
						if (folder == null) {
							folders.put(parent, folder = new MediaFolder(Uri.fromFile(parent), true));
						}
						folder.count++;
					}
				}
			} while (cursor.moveToNext());
		}
		return folders.values();
	}

	/**
	 * Categories 0, 1 and 2 query the image, video and audio tables for the DATA column only.
	 * Category 3 and any other value take the document path, which counts files differently. A
	 * null cursor yields an empty list.
	 */
	private static List<MediaFolder> queryMediaFolders(Context context, int category) {
		List<MediaFolder> folders = new ArrayList<>();
		Cursor cursor;
		switch (category) {
			case 0:// 照片
				cursor = context.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null);
				break;
			case 1:// 视频
				cursor = context.getContentResolver().query(
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
						new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null);
				break;
			case 2:// 音频
				cursor = context.getContentResolver().query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						new String[]{MediaStore.Files.FileColumns.DATA}, null, null, null);
				break;
			case 3:// 文档
			default:
				return queryDocumentFolders(context);
		}
		// The cursor is closed only after collectFolders has read every row.
		if (cursor != null) {
			folders.addAll(collectFolders(cursor));
			Collections.sort(folders, new MediaFolder.FolderComparator());
			cursor.close();
		}
		return folders;
	}

	/**
	 * Finds documents in the Files table by MIME type, largest first. A folder's count is not its
	 * number of matching rows. When a parent is first seen, its directory is listed and every
	 * non-hidden regular file with a document extension is counted, so files the MediaStore has
	 * not indexed count too. Later rows from the same folder add nothing.
	 */
	private static List<MediaFolder> queryDocumentFolders(Context context) {
		List<MediaFolder> result = new ArrayList<>();
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Files.getContentUri("external"),
				new String[]{MediaStore.Files.FileColumns.DATA},
				"(mime_type='application/pdf' or mime_type='application/msword' or mime_type='application/mspowerpoint' or mime_type='application/vnd.ms-excel')",
				null, MediaStore.Files.FileColumns.SIZE + " DESC");
		if (cursor != null) {
			Map<File, MediaFolder> folders = new HashMap<>();
			if (cursor.moveToFirst()) {
				int dataColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
				do {
					String path = cursor.getString(dataColumn);
					if (path != null) {
						File file = new File(path);
						if (file.exists()) {
							File parent = file.getParentFile();
							MediaFolder folder = folders.get(parent);
							if (folder == null) {
								folders.put(parent, folder = new MediaFolder(Uri.fromFile(parent), true));
								// 统计文件夹内的文档数量
								File[] files = parent.listFiles();
								if (files != null) {
									for (int i = 0; i < files.length; i++) {
										String filename = files[i].getName();
										// Skips directories, files without a document extension
										// and names that start with a dot.
										if (!files[i].isFile() ||
												!FileUtils.containsExtension(FileUtils.documentExtensions,
														FileUtils.getExtension(filename))
												|| filename.startsWith(".")) {
											continue;
										}
										folder.count++;
									}
								}
							}
						}
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
			// Folders whose listing counted nothing are dropped, for example when listFiles
			// returned null.
			for (MediaFolder folder : folders.values()) {
				if (folder.count > 0) {
					result.add(folder);
				}
			}
			Collections.sort(result, new MediaFolder.FolderComparator());
		}
		return result;
	}

	@Override
	protected boolean isCategoryMode() {
		return true;
	}

	/**
	 * Expands each selected folder into its files, so callers receive only file items. When the
	 * current path is null or starts with the separator, the base selection is returned unchanged.
	 * Any other path, such as a category prefix, means the rows are folders that need expanding.
	 */
	@Override
	public ArrayList<DownloadItem> getSelectedItems() {
		// 将选中的文件夹展开为其中的文件
		String prefix = getCurrentPath();
		if (prefix == null || prefix.startsWith(File.separator)) {
			return super.getSelectedItems();
		}
		ArrayList<DownloadItem> result = new ArrayList<>();
		ArrayList<DownloadItem> selectedItems = super.getSelectedItems();
		// 获取文件夹内的文件
		FileFilter filter = getFileFilter();
		for (DownloadItem item : selectedItems) {
			if (!item.isFolder()) {
				result.add(item);
				continue;
			}
			File folder = new File(item.getUri().getPath());
			// Only direct entries that pass getFileFilter and are regular files are added;
			// subfolders are not walked. Each file inherits the root of the folder it came from.
			File[] files = folder.listFiles(filter);
			if (files != null) {
				for (File file : files) {
					if (file.isFile() && file.exists()) {
						DownloadItem root = new DownloadItem(Uri.fromFile(file), false);
						root.setRoot(item.getRoot());
						result.add(root);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Each known category prefix gets an extension filter that also rejects directories. Any other
	 * prefix gets a filter without extensions, which accepts every existing, non-hidden file or
	 * directory.
	 */
	@Override
	protected FileFilter createFileFilter(String prefix) {
		MediaFileFilter filter;
		if ("image/*".equals(prefix)) {
			filter = new MediaFileFilter(FileUtils.imageExtensions);
		} else if ("audio/*".equals(prefix)) {
			filter = new MediaFileFilter(FileUtils.audioExtensions);
		} else if ("video/*".equals(prefix)) {
			filter = new MediaFileFilter(FileUtils.videoExtensions);
		} else if ("document/*".equals(prefix)) {
			filter = new MediaFileFilter(FileUtils.documentExtensions);
		} else {
			return new MediaFileFilter();
		}
		filter.setExcludeDirectories(true);
		return filter;
	}

	@Override
	protected List<MediaFolder> listItems(String prefix) {
		android.support.v4.app.h activity = q();
		List<MediaFolder> list;
		boolean listFolderIfOne = false;
		if (prefix.equals("image/*")) {
			listFolderIfOne = true;
			list = queryMediaFolders(activity, 0);
		} else if (prefix.equals("video/*")) {
			listFolderIfOne = true;
			list = queryMediaFolders(activity, 1);
		} else if (prefix.equals("audio/*")) {
			listFolderIfOne = true;
			list = queryMediaFolders(activity, 2);
		} else if (prefix.equals("document/*")) {
			listFolderIfOne = true;
			list = queryMediaFolders(activity, 3);
		} else {
			list = super.listItems(prefix);
		}
		// Applies only to category prefixes. Example: if every image sits in one folder, the
		// one-folder list is replaced by the base listing of that folder's path.
		if (listFolderIfOne && list.size() == 1 && list.get(0).isFolder()) {
			// 只有一个文件夹时列出其中的文件
			list = super.listItems(list.get(0).getUri().getPath());
		}
		return list;
	}

	@Override
	protected boolean isEditable() {
		return false;
	}

	/**
	 * Accepts only existing, non-hidden entries. A null extensions array lets any file through.
	 */
	private static class MediaFileFilter implements FileFilter {
		private final String[] extensions;
		private boolean excludeDirectories;

		public MediaFileFilter() {
			this(null);
		}

		public MediaFileFilter(String[] extensions) {
			this.extensions = extensions == null ? null : extensions;
		}

		// 含有.nomedia的文件夹或名称以.开头的文件
		public static boolean isHiddenFile(File file) {
			if (file.isDirectory() && new File(file, ".nomedia").exists()) {
				return true;
			}
			return file.getName().startsWith(".");
		}

		public void setExcludeDirectories(boolean excludeDirectories) {
			this.excludeDirectories = excludeDirectories;
		}

		@Override
		public boolean accept(File file) {
			if (!file.exists() || isHiddenFile(file)) {// 过滤不存在或隐藏文件
				return false;
			}
			// Directories are decided before the extension test. With excludeDirectories false, a
			// directory passes whatever its name ends with.
			if (file.isDirectory()) {
				return !excludeDirectories;
			}
			if (extensions == null) {
				return true;
			}
			String extension = FileUtils.getExtension(file.getName());
			if (!FileUtils.containsExtension(extensions, extension)) {
				return false;
			}
			return true;
		}
	}
}
