/*
 * Singleton that starts FTP transfers and file deletions. startDownload and startUpload check the
 * schemes of the source and destination and build a task. submitTask drops finished tasks, rejects
 * a duplicate id and runs each accepted task on its own new thread. Scheduling a file operation
 * first prunes the pending list, then adds and starts the new operation.
 */
package com.rentevio.ik.filemanager;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("unused")
public final class TransferManager {
	private static final String TAG = "g";
	private static volatile TransferManager instance;
	private List<TransferTask> tasks;
	private List<TransferTask> finishedTasks;
	private List<FileOperation> pendingOperations;
	private List<FileOperation> staleOperations;

	private TransferManager() {
		pendingOperations = new ArrayList<>();
		staleOperations = new ArrayList<>();
		tasks = new LinkedList<>();
		finishedTasks = new ArrayList<>(4);
	}

	/**
	 * Double-checked locking on the class. Because instance is volatile, another thread never sees
	 * a half-built manager.
	 */
	public static TransferManager getInstance() {
		if (instance == null) {
			synchronized (TransferManager.class) {
				if (instance == null) {
					instance = new TransferManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Finished tasks are collected into finishedTasks and removed afterwards, because removing
	 * from tasks while iterating over it would throw ConcurrentModificationException.
	 */
	private void submitTask(TransferTask task) {
		// 移除已完成的任务
		for (TransferTask t : tasks) {
			if (t.isFinished()) {
				finishedTasks.add(t);
			}
		}
		tasks.removeAll(finishedTasks);
		finishedTasks.clear();
		// 在新线程中执行任务
		if (findTask(task.getId()) == null) {
			tasks.add(task);
			new Thread(task).start();
		} else {
			Log.e(getClass().getSimpleName(), String.format("任务(id = %s)重复提交!", String.valueOf(task.getId())));
		}
	}

	/**
	 * 异步下载远程目录
	 *
	 * @param sources     远程项目
	 * @param destination 下载到的目的目录
	 */
	public long startDownload(List<DownloadItem> sources, DownloadItem destination) {
		// sources must not be empty, since the first entry is read, and only its scheme is
		// checked: it must be ftp, and the destination must be a file: uri. If either check fails,
		// 0 is returned and nothing starts; otherwise the new task's id is returned.
		if (!"ftp".equals(sources.get(0).getUri().getScheme())) {
			Log.e(TAG, "数据源无效!");
			return 0;
		}
		Uri destUri = destination.getUri();
		String scheme = destUri.getScheme();
		if (!"file".equals(scheme)) {
			Log.e(TAG, "下载目录无效!");
			Log.e(TAG, destUri.toString());
			return 0;
		}
		TransferTask task = new FtpDownloadTask(sources, new File(destUri.getPath()), false);
		submitTask(task);
		return task.getId();
	}

	public TransferTask findTask(long id) {
		for (TransferTask task : tasks) {
			if (task.getId() == id) {
				return task;
			}
		}
		return null;
	}

	public synchronized void deleteFile(File file) {
		FileOperation.execute(file, false);
	}

	/**
	 * Does nothing for a path that no longer exists.
	 */
	public synchronized void scheduleFileOperation(File file, boolean recycle) {
		if (!file.exists()) {
			return;
		}
		FileOperation op = new FileOperation(file, recycle);
		for (FileOperation operation : pendingOperations) {
			if (operation.isDone()) {
				staleOperations.add(operation);// 记录作废的任务
			} else if (operation.getTarget() == op.getTarget()) {// 去除重复项
				operation.cancel();
				staleOperations.add(operation);
			}
		}
		if (staleOperations.size() > 0) {
			pendingOperations.removeAll(staleOperations);
			staleOperations.clear();
		}
		pendingOperations.add(op);
		op.start();
	}

	public long startUpload(List<DownloadItem> sources, DownloadItem destination) {
		// Mirrors startDownload: the first source must be a file: uri and the destination ftp. The
		// destination stays a Uri here instead of becoming a File.
		if (!"file".equals(sources.get(0).getUri().getScheme())) {
			Log.e(TAG, "数据源无效!");
			return 0;
		}
		Uri destUri = destination.getUri();
		String scheme = destUri.getScheme();
		if (!"ftp".equals(scheme)) {
			Log.e(TAG, "上传目录无效!");
			Log.e(TAG, destUri.toString());
			return 0;
		}
		TransferTask task = new UploadTask(sources, destUri, false);
		submitTask(task);
		return task.getId();
	}

	public synchronized void deleteFileRecursively(File file) {
		FileOperation.execute(file, true);
	}
}
