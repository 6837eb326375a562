/*
 * Shows the teacher client's file transfer tasks in a dialog list. onCreate opens a TaskDialog,
 * which builds a RecyclerView backed by TaskAdapter; from C() until D(), refreshTask redraws the
 * rows and asks the client to refresh its tasks every second. refreshContent copies the client's
 * current tasks into the adapter and toggles the empty hint, and a new Intent makes the open
 * dialog run it again. Each row's status button closes a finished task or cancels a running one,
 * and tapping the row opens the task's file.
 */
package com.rentevio.smartclass.teacher;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rentevio.common.util.FileCopier;
import com.rentevio.remote.AppContext;
import com.rentevio.smartclass.teacher.handler.TransferTask;
import com.rentevio.smartclass.teacher.util.FileOpener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileTaskActivity extends AppContext implements com.avast.android.dialogs.c.d {

	public static class TaskDialog extends com.avast.android.dialogs.b.b_2 {
		private View emptyHint;
		private TaskAdapter taskAdapter;
		private Handler refreshHandler;

		/**
		 * Redraws the adapter's current task objects without reloading the list, so tasks added
		 * later only appear through refreshContent.
		 */
		private final Runnable refreshTask = new Runnable() {
			@Override
			public void run() {
				if (taskAdapter != null && w() && x()) {
					taskAdapter.notifyDataSetChanged();
				}
				final TeacherClient client = App.getClient();
				if (client != null) {
					client.refreshTasks();
				}
				// Reposts even when the view checks fail or there is no client, so the loop runs
				// until D() removes the callback.
				refreshHandler.postDelayed(this, 1000);
			}
		};

		/**
		 * Replaces the rows with client.getTasks() and shows emptyHint only for an empty list,
		 * changing visibility only when it differs. Skipped when the adapter is not built yet or
		 * w() or x() returns false.
		 */
		private void refreshContent() {
			if (taskAdapter != null && w() && x()) {
				TeacherClient client = App.getClient();
				if (client != null) {
					taskAdapter.setTasks(client.getTasks());
					if (taskAdapter.getItemCount() > 0) {
						if (emptyHint != null && emptyHint.getVisibility() != View.INVISIBLE) {
							emptyHint.setVisibility(View.INVISIBLE);
						}
					} else {
						if (emptyHint != null && emptyHint.getVisibility() != View.VISIBLE) {
							emptyHint.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}

		@Override
		public void C() {
			super.C();
			refreshContent();
			refreshHandler.post(refreshTask);
		}

		@Override
		public void D() {
			super.D();
			// Without this removal the self-reposting Runnable would keep running on the handler
			// after the dialog goes.
			refreshHandler.removeCallbacks(refreshTask);
		}

		@Override
		protected com.avast.android.dialogs.a.b_2.a_2 a(com.avast.android.dialogs.a.b_2.a_2 b) {
			LayoutInflater inflater = q().getLayoutInflater();
			View view = inflater.inflate(R.layout.teacher_dialog_files, null);
			b.a(view);

			TextView titleView = (TextView) view.findViewById(R.id.title);
			titleView.setText(R.string.file_tasks);
			emptyHint = view.findViewById(R.id.emptyHint);
			RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
			LinearLayoutManager llm = new LinearLayoutManager(q());
			llm.b(LinearLayoutManager.VERTICAL);
			recyclerView.setLayoutManager(llm);
			refreshHandler = App.getHandler();
			taskAdapter = new TaskAdapter();
			recyclerView.setAdapter(taskAdapter);
			return b;
		}
	}

	static class TaskAdapter extends RecyclerView.Adapter<TaskViewHolder> implements View.OnClickListener {
		private List<TransferTask> tasks = new ArrayList<>();

		/**
		 * The row click goes to the adapter's onClick, which opens the file; the status view gets
		 * its own listener for closing or cancelling.
		 */
		public TaskViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
			View view = View.inflate(parent.getContext(), R.layout.teacher_dialog_file_item, null);
			view.setOnClickListener(this);
			TaskViewHolder holder = new TaskViewHolder(view);
			holder.statusView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the position that bindTask stored in the tag, so the listener acts on
					// whichever task the recycled view shows now.
					int pos = (int) v.getTag();
					TransferTask task = getTask(pos);
					final TeacherClient client = App.getClient();
					if (client != null && client.isConnected()) {
						// Acts only with a connected client: a task at 100 is closed, an
						// unfinished one is cancelled, and a task done below 100, shown as
						// canceled, is left alone.
						if (task.getProgress() == 100) {
							client.closeTask(task);
						} else if (!task.isDone()) {
							client.cancelTask(task);
						}
					}
				}
			});
			return holder;
		}

		TransferTask getTask(int position) {
			return tasks.get(position);
		}

		@Override
		public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return inflateViewHolder(parent, viewType);
		}

		public void bindTask(TaskViewHolder holder, int position) {
			TransferTask task = getTask(position);
			holder.itemView.setTag(position);
			holder.nameView.setText(task.getFileName());
			long fileSize = task.getFileSize();
			int progress = task.getProgress();
			// A partial task shows "transferred / total"; for fileSize 2000 at progress 35 it is
			// 2000 / 100 * 35 = 700, so formatSize(700) / formatSize(2000). With a zero size or at
			// 100 only the total is shown.
			if (fileSize > 0 && progress != 100) {
				long transferredSize = fileSize / 100 * progress;
				String sizeText = FileCopier.formatSize(transferredSize);
				String sizeText2 = FileCopier.formatSize(fileSize);
				String infoText = sizeText + " / " + sizeText2;
				holder.infoView.setText(infoText);
			} else {
				holder.infoView.setText(FileCopier.formatSize(fileSize));
			}
			holder.progressBar.setProgress(progress);
			holder.statusView.setTag(position);
			// The three labels match the click actions: 100 shows open, done below 100 shows
			// canceled, anything else shows cancel.
			if (progress == 100) {
				holder.statusView.setText(R.string.file_action_open);
				holder.statusView.setTextColor(0xFFFFFFFF);
				holder.statusView.setBackgroundResource(R.drawable.bg_file_action_open);
			} else {
				if (task.isDone()) {
					holder.statusView.setText(R.string.task_state_canceled);
					holder.statusView.setTextColor(0xFF000000);
					holder.statusView.setBackgroundResource(R.drawable.bg_file_status);
				} else {
					holder.statusView.setText(R.string.file_action_cancel);
					holder.statusView.setTextColor(0xFFFFFFFF);
					holder.statusView.setBackgroundResource(R.drawable.bg_file_action_cancel);
				}
			}
		}

		/**
		 * Copies into the adapter's own list, so changes to the client's collection do not add or
		 * remove rows until the next setTasks.
		 */
		public void setTasks(Collection<TransferTask> tasks) {
			this.tasks.clear();
			this.tasks.addAll(tasks);
			notifyDataSetChanged();
		}

		@Override
		public int getItemCount() {
			return tasks.size();
		}

		@Override
		public void onBindViewHolder(TaskViewHolder viewHolder, int position) {
			bindTask(viewHolder, position);
		}

		@Override
		public void onClick(View view) {
			// The tag holds the position set in bindTask; a task with no file does nothing.
			int position = (int) view.getTag();
			TransferTask task = getTask(position);
			File file = task.getFile();
			if (file != null) {
				FileOpener.openFile(view.getContext(), file);
			}
		}
	}

	static class TaskViewHolder extends RecyclerView.ViewHolder {

		ProgressBar progressBar;
		TextView nameView;
		TextView infoView;
		TextView statusView;

		TaskViewHolder(View view) {
			super(view);
			progressBar = (ProgressBar) view.findViewById(R.id.progress);
			nameView = (TextView) view.findViewById(R.id.name);
			infoView = (TextView) view.findViewById(R.id.info);
			statusView = (TextView) view.findViewById(R.id.status);
		}
	}

	@Override
	public void d(int which) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TaskDialog taskDialog = new TaskDialog();
		// The dialog's simple class name is the same tag that onNewIntent passes to f().a(...) to
		// find it again.
		taskDialog.a(f(), TaskDialog.class.getSimpleName());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		android.support.v4.app.g fragment = f().a(TaskDialog.class.getSimpleName());
		// Only an existing TaskDialog is refreshed; no new dialog is created here.
		if (fragment != null && fragment instanceof TaskDialog) {
			((TaskDialog) fragment).refreshContent();
		}
	}
}
