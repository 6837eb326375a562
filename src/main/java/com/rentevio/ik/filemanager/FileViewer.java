/*
 * Hosts a file browser screen whose single content fragment, tagged "content", is replaced
 * whenever a category in the side menu is chosen: favourites, media types, local storage or remote
 * folders. The chosen category is saved in preferences and restored on the next launch. Selection
 * callbacks from the fragments set selectMode, which decides what the options menu and the
 * floating button show. The floating button either returns the selected URIs to the caller,
 * downloads a remote selection, or uploads a local one through TransferManager. Transfer callbacks
 * then show snackbars, refill favourites or broadcast shared URLs, and static helpers route a URI
 * to the session by file type.
 */
package com.rentevio.ik.filemanager;

import android.content.ClipData;
import android.content.ClipData.Item;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.widget.TextView;
import android.widget.Toast;

import com.rentevio.remote.App2;
import com.rentevio.remote.BaseActivity;
import com.rentevio.remote.ConnectionCallback;
import com.rentevio.remote.R;
import com.rentevio.remote.Session;
import com.rentevio.ik.msg.MsgOpenEbook;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileViewer extends BaseActivity implements
        View.OnClickListener,
        View.OnDragListener,
        BaseFileFragment.SelectionListener,
        BaseFileFragment.TransferListener,
        FavoritesFragment.FileActionListener,
        FavoritesFragment.OpenFileListener,
        FileListAdapter.FileActionListener,
        OnPresentListener.Callback {
    /**
     * Drop target that stays hidden until an image drag starts; onDrag toggles its activated state
     * while a drag hovers over it.
     */
    private View dragSender;
    private FloatingActionButton fab;
    /**
     * Index order matters: initViews hides entries 7 to 9 (computer, note, syncClassroom) when
     * browsing local storage only.
     */
    private View[] menuViews;
    /**
     * Read from the launching intent's "local_storage" extra; it hides the remote entries in the
     * menu.
     */
    private boolean localStorage;
    /**
     * Read from the "select_files" extra; when set, the floating button ends the activity with the
     * selected URIs, and each fragment gets it as "only_select_file".
     */
    private boolean selectFiles;
    /**
     * Assigned only in onCreate, so it reflects the session state when the activity was created,
     * not later reconnects.
     */
    private boolean connected;
    /**
     * Set by onSelectionChanged, cleared by onSelectionCleared and by every fragment switch.
     */
    private boolean selectMode;
    private SharedPreferences prefs;
    /**
     * Taken from uploadFiles' startTx argument; onTransferFinished uses it to choose between the
     * share broadcast and a plain snackbar.
     */
    private boolean uploading;
    private android.support.v4.app.f progressDialog;
    /**
     * Id of the download started from a favourite click; onTransferDone compares against it, and
     * zero means no such download was started.
     */
    private long downloadTaskId = 0;
    // 会话回调只添加一次，回调连接的是最近打开的远程文件页面
    private Session callbackSession;
    /**
     * Latest remote fragment; the session callback reads this field when it fires, so it reaches
     * the newest remote page rather than the one that existed when it was registered.
     */
    private FtpFileSource remoteFileSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App2.setup();
        // Per-activity preferences; only the "file_type" key is used here.
        prefs = getPreferences(MODE_PRIVATE);
        localStorage = getIntent().getBooleanExtra("local_storage", false);
        selectFiles = getIntent().getBooleanExtra("select_files", false);
        final Session session = App2.getSession();
        // A null or not-ready session counts as disconnected.
        connected = session != null && session.isReady();
        setContentView(R.layout.rentevio__activity_file_viewer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);
        g().a(true);
        dragSender = findViewById(R.id.sender);
        // Hidden until onFileLongClick or onStartDragItem starts an image drag.
        dragSender.setVisibility(View.GONE);
        dragSender.setOnDragListener(this);
        // Runs last because it reads prefs, localStorage and selectFiles, and it looks up views in
        // the layout set above.
        initViews();
    }

    /**
     * Wires the ten menu entries, restores the saved category and adjusts entries for local or
     * remote mode.
     */
    private void initViews() {
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(this);
        View menuLayout = findViewById(R.id.menuLayout);
        menuViews = new View[10];
        menuViews[0] = menuLayout.findViewById(R.id.favourite);
        menuViews[1] = menuLayout.findViewById(R.id.image);
        menuViews[2] = menuLayout.findViewById(R.id.video);
        menuViews[3] = menuLayout.findViewById(R.id.audio);
        menuViews[4] = menuLayout.findViewById(R.id.document);
        menuViews[5] = menuLayout.findViewById(R.id.internalSDCard);
        menuViews[6] = menuLayout.findViewById(R.id.externalSDCard);
        menuViews[7] = menuLayout.findViewById(R.id.computer);
        menuViews[8] = menuLayout.findViewById(R.id.note);
        menuViews[9] = menuLayout.findViewById(R.id.syncClassroom);
        int fileType = getSavedFileType();
        // Only the five content categories are restored. A saved storage or remote category, for
        // example internalSDCard, falls back to favourites.
        if (R.id.favourite != fileType
                && R.id.image != fileType
                && R.id.video != fileType
                && R.id.audio != fileType
                && R.id.document != fileType) {
            fileType = R.id.favourite;
        }
        // Every entry gets the click listener; because fileType is one of the first five ids,
        // exactly one entry matches and gets shown and marked active.
        for (int i = 0; i < menuViews.length; i++) {
            menuViews[i].setOnClickListener(this);
            if (menuViews[i].getId() == fileType) {
                showFileType(menuViews[i].getId());
                selectFileType(menuViews[i]);
            }
        }
        // Local-only mode hides the remote entries. Otherwise the ebook entry appears only when a
        // title resource is set.
        if (localStorage) {
            menuViews[7].setVisibility(View.GONE);
            menuViews[8].setVisibility(View.GONE);
            menuViews[9].setVisibility(View.GONE);
        } else {
            if (App2.ebookTitleRes != 0) {
                TextView ebookView = (TextView) menuLayout.findViewById(R.id.ebook);
                ebookView.setVisibility(View.VISIBLE);
                ebookView.setText(App2.ebookTitleRes);
                ebookView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks the session side to open the configured ebook, then closes the
                        // browser.
                        send(new MsgOpenEbook(App2.ebookPath));
                        finish();
                    }
                });
            }
        }
    }

    private int getSavedFileType() {
        // Defaults to favourites when nothing has been saved yet.
        return prefs.getInt("file_type", R.id.favourite);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rentevio__menu_file_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final int fileType = getSavedFileType();
        MenuItem menuItem = menu.findItem(R.id.action_refresh);
        if (menuItem != null) {
            // Refresh is hidden while selecting and on favourites.
            menuItem.setVisible(!selectMode && R.id.favourite != fileType);
        }
        menuItem = menu.findItem(R.id.action_multi_select);
        if (menuItem != null) {
            if (selectMode) {
                menuItem.setVisible(false);
                int actionResId;
                if (selectFiles) {
                    actionResId = R.drawable.rentevio__ic_action_done;
                } else if (R.id.computer == fileType
                        || R.id.note == fileType
                        || R.id.syncClassroom == fileType) {
                    actionResId = R.drawable.rentevio__ic_download;
                } else {
                    actionResId = R.drawable.rentevio__ic_upload;
                }
                fab.setImageResource(actionResId);
                fab.setVisibility(View.VISIBLE);
            } else {
                // Outside selection mode, multi-select is offered only for non-favourite
                // categories and only when connected.
                menuItem.setVisible(R.id.favourite != fileType && isConnected());
                fab.setVisibility(View.GONE);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isConnected() {
        return connected;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_refresh) {
            refreshList();
            return true;
        } else if (id == R.id.action_multi_select) {
            toggleMultiSelect();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only turns selection mode on; it is turned off by the fragments, by the floating button
     * actions, or by switching fragments.
     */
    private void toggleMultiSelect() {
        final android.support.v4.app.g fragment = f().a("content");
        if (fragment != null) {
            if (fragment instanceof BaseFileFragment) {
                ((BaseFileFragment) fragment).setSelectionMode(true);
            } else if (fragment instanceof FavoritesFragment) {
                ((FavoritesFragment) fragment).setSelectionMode(true);
            }
        }
    }

    /**
     * Calls finishActionMode on a file fragment; the favourites fragment is left as it is.
     */
    private void refreshList() {
        final android.support.v4.app.g fragment = f().a("content");
        if (fragment != null && fragment instanceof BaseFileFragment) {
            ((BaseFileFragment) fragment).finishActionMode();
        }
    }

    @Override
    public void onClick(final View v) {
        if (v == fab) {
            if (selectMode) {
                if (selectFiles) {
                    finishWithUris();
                } else {
                    // Both are called, but each one returns unless the content fragment is its
                    // kind (FtpFileSource for download, CategoryFileFragment for upload), so at
                    // most one of them acts.
                    downloadSelected();
                    uploadLocalSelection();
                }
            }
        } else {
            final int newType = v.getId();
            final int oldType = getSavedFileType();
            // Clicking the current category keeps the existing fragment and its state.
            if (oldType != newType) {
                showFileType(newType);
                selectFileType(v);
            }
        }
    }

    /**
     * A result with a "uris" array is set only for a non-empty selection; otherwise the activity
     * finishes without setting a result here.
     */
    private void finishWithUris() {
        final android.support.v4.app.g fragment = f().a("content");
        if (fragment != null && fragment instanceof BaseFileFragment) {
            List<DownloadItem> selectedItems = ((BaseFileFragment) fragment).getSelectedItems();
            if (selectedItems != null && selectedItems.size() > 0) {
                final Uri[] uris = new Uri[selectedItems.size()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = selectedItems.get(i).getUri();
                }
                final Intent data = new Intent();
                data.putExtra("uris", uris);
                setResult(RESULT_OK, data);
            }
        }
        finish();
    }

    private void downloadSelected() {
        final android.support.v4.app.g fragment = f().a("content");
        // Sorts the selection, downloads it into the storage root's Download folder, and shows a
        // progress dialog of type 2 only for a positive task id. Selection mode is cleared either
        // way.
        if (fragment != null && fragment instanceof FtpFileSource) {
            final FtpFileSource fs = (FtpFileSource) fragment;
            List<DownloadItem> from = fs.getSelectedItems();
            Uri targetRoot = getDownloadDir();
            if (from != null && from.size() > 0 && targetRoot != null) {
                Collections.sort(from, new DownloadItem.ItemComparator());
                // downloadTaskId is not updated here, so onTransferDone reports this download with
                // a snackbar instead of adding it to favourites.
                long taskId = TransferManager.getInstance().startDownload(from, new DownloadItem(targetRoot, true));
                if (taskId > 0) {
                    ((com.avast.android.dialogs.b.b_2.a_2) ((com.avast.android.dialogs.b.b_2.a_2) OnPresentListener.create(this, f())
                            .withTaskId(taskId).withType(2)).a("download_task")).c();
                }
            }
            fs.setSelectionMode(false);
        }
    }

    private void uploadLocalSelection() {
        final android.support.v4.app.g fragment = f().a("content");
        if (fragment != null && fragment instanceof CategoryFileFragment) {
            final CategoryFileFragment localFragment = (CategoryFileFragment) fragment;
            // startTx is false, so on completion onTransferFinished shows a snackbar rather than
            // the share broadcast.
            uploadFiles(localFragment.getSelectedItems(), false);
            localFragment.setSelectionMode(false);
        }
    }

    private Uri getDownloadDir() {
        File root = new File(App2.getStorageRoot(), "Download");
        // Returns null when the folder is missing and cannot be created; callers then skip the
        // transfer.
        if (!root.exists() && !root.mkdirs()) {
            return null;
        }
        return Uri.fromFile(root);
    }

    private Uri getUploadUri() {
        // The server URL with an "Upload" segment appended, or null when there is no ready session
        // or no server URL.
        final Session session = App2.getSession();
        if (session != null && session.isReady()) {
            final String serverUrl = session.getServerUrl();
            if (serverUrl != null) {
                return Uri.withAppendedPath(Uri.parse(serverUrl), "Upload");
            }
        }
        return null;
    }

    private void selectFileType(View view) {
        int id = view.getId();
        // commit() writes synchronously, so getSavedFileType sees the new id right away; the loop
        // then marks only the matching entry as active.
        prefs.edit().putInt("file_type", id).commit();
        for (View view1 : menuViews) {
            view1.setActivated(view1.getId() == id);
        }
    }

    @Override
    public void onSelectionChanged(BaseFileFragment fragment) {
        // Any selection change enters selection mode; the menu is then rebuilt through
        // onPrepareOptionsMenu.
        selectMode = true;
        g().f();
    }

    @Override
    public void onSelectionCleared(BaseFileFragment fragment) {
        selectMode = false;
        g().f();
    }

    // Ftp下载完成
    @Override
    public void onTransferDone(final TransferTask task) {
        final File downloadFile = ((FtpDownloadTask) task).getTargetFile();
        // A download started by onFavouriteClick adds every collected file to favourites, then
        // shows favourites again so the list refreshes.
        if (task.getTaskId() == downloadTaskId) {
            List<MediaFolder> files = FileUtils.collectFiles(downloadFile);
            FavoritesStore.getInstance().addAll(files);
            // 收藏页面可能已经打开，直接重新显示以刷新列表
            for (View menuView : menuViews) {
                if (menuView.getId() == R.id.favourite) {
                    showFileType(menuView.getId());
                    selectFileType(menuView);
                }
            }
        } else {
            Snackbar snackbar = Snackbar.a(findViewById(android.R.id.content), R.string.rentevio__download_successful, Snackbar.LENGTH_LONG);
            // Other downloads get a snackbar, with an "open" action only if the target still
            // exists.
            if (downloadFile.exists()) {
                snackbar.a(R.string.rentevio__action_open, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A downloaded folder opens in the internal storage category with that
                        // folder as its starting path; a downloaded file opens with FileUtils.
                        if (downloadFile.isDirectory()) {
                            for (View menuView : menuViews) {
                                if (menuView.getId() == R.id.internalSDCard) {
                                    switchFragment(menuView.getId(), downloadFile.getAbsolutePath());
                                    selectFileType(menuView);
                                }
                            }
                        } else {
                            FileUtils.openFilePath(v.getContext(), downloadFile.getAbsolutePath());
                        }
                    }
                });
            }
            snackbar.f();
        }
    }

    @Override
    public void onDownloadCanceled(TransferTask task) {
        Snackbar.a(findViewById(android.R.id.content), R.string.rentevio__download_canceled, Snackbar.LENGTH_SHORT).f();
    }

    @Override
    public void onTransferFinished(TransferTask task) {
        if (uploading) {
            String serverUrl = null;
            String baseUri = null;
            final Session session = App2.getSession();
            if (session != null && session.isReady()) {
                serverUrl = session.getServerUrl();
                baseUri = session.getBaseUri();
            }
            UploadTask uploadTask = (UploadTask) task;
            String[] filePaths = uploadTask.getFilePaths();
            String[] remotePaths = uploadTask.getRemotePaths();
            // Without a ready session, or without remote paths, no broadcast is sent.
            if (remotePaths != null && serverUrl != null && baseUri != null) {
                // Map uploaded server paths onto the session's base URI
                String[] urls = new String[remotePaths.length];
                for (int i = 0; i < remotePaths.length; i++) {
                    // String.replace swaps every occurrence of the server URL in the path, not
                    // only a leading one.
                    urls[i] = remotePaths[i].replace(serverUrl, baseUri);
                }
                Context context = getApplicationContext();
                Intent intent = new Intent("com.rentevio.ik.Share.files");
                intent.putExtra("files", filePaths);
                intent.putExtra("urls", urls);
                context.sendBroadcast(intent);
            }
        } else {
            Snackbar.a(findViewById(android.R.id.content), R.string.rentevio__upload_successful, Snackbar.LENGTH_SHORT).f();
        }
    }

    // 上传取消
    @Override
    public void onUploadCanceled(TransferTask task) {
        Snackbar.a(findViewById(android.R.id.content), R.string.rentevio__upload_canceled, Snackbar.LENGTH_SHORT).f();
    }

    private void showLoading(int textResId) {
        // Dismisses any previous dialog first, so at most one loading dialog is held in
        // progressDialog.
        hideLoading();
        progressDialog = ((com.avast.android.dialogs.b.a_2.a_3) ((com.avast.android.dialogs.b.a_2.a_3)
                com.avast.android.dialogs.b.a_2.a(this, f()).b(textResId).b(false))
                .a(false)).c();
    }
    private void hideLoading() {
        if (progressDialog != null) {
            progressDialog.c();
            progressDialog = null;
        }
    }

    private void showFileType(int newType) {
        switchFragment(newType, null);
    }

    /**
     * Replaces the content fragment for the category id, commits, and resets selectMode because
     * the new fragment starts with no selection.
     */
    private void switchFragment(int newType, String fallbackPath) {
        final android.support.v4.app.q tran = f().a();
        android.support.v4.app.g fragment;
        if (R.id.favourite == newType) {
            fragment = new FavoritesFragment();
            tran.b(R.id.content, fragment, "content");
        } else if (R.id.computer == newType
                || R.id.note == newType
                || R.id.syncClassroom == newType) {
            final FtpFileSource fragment2 = new FtpFileSource();
            fragment = fragment2;
            final Session session = App2.getSession();
            // Set before the callback check, so an already registered callback reaches this new
            // fragment.
            remoteFileSource = fragment2;
            // A callback is added only once per distinct session object; opening more remote pages
            // on the same session just redirects it through remoteFileSource.
            if (session != null && session != callbackSession) {
                callbackSession = session;
                session.addCallback(new ConnectionCallback() {
                    @Override
                    public void onStart(Session client) {
                        connectSession(remoteFileSource,
                                client.getServerUrl(),
                                client.getBaseUri());
                    }
                    @Override
                    public void onStop(Session client) {
                        connectSession(remoteFileSource, null, null);
                    }
                });
            }
            final Bundle args = new Bundle();
            args.putBoolean("only_select_file", selectFiles);
            // note browses /Snapshot, syncClassroom browses /Record, and computer browses the
            // server root.
            args.putString("root_path", (R.id.note == newType) ? "/Snapshot" :
                    (R.id.syncClassroom == newType) ? "/Record" :
                            File.separator);
            fragment2.g(args);
            tran.b(R.id.content, fragment, "content");
        } else { // 本地文件
            fragment = new CategoryFileFragment();
            final Bundle args = new Bundle();
            // Local categories start at the root separator, which is then overridden per category:
            // media categories pass type patterns, and the SD card entries pass a directory.
            // init_path is null when called from showFileType.
            args.putBoolean("only_select_file", selectFiles);
            args.putString("root_path", File.separator);
            args.putString("init_path", fallbackPath);
            if (R.id.image == newType) {
                args.putString("root_path", "image/*");
            } else if (R.id.video == newType) {
                args.putString("root_path", "video/*");
            } else if (R.id.audio == newType) {
                args.putString("root_path", "audio/*");
            } else if (R.id.document == newType) {
                args.putString("root_path", "document/*");
            } else if (R.id.internalSDCard == newType) {
                args.putString("root_path", "/sdcard");
            } else if (R.id.externalSDCard == newType) {
                args.putString("root_path", "/storage");
            }
            fragment.g(args);
            tran.b(R.id.content, fragment, "content");
        }
        tran.b();
        // Cleared after the commit; the menu is then rebuilt to match.
        selectMode = false;
        g().f();
    }

    @Override
    public void onFavouriteClick(final MediaFolder favorite) {
        Uri remoteUri;
        final Session session = App2.getSession();
        if (session != null && session.isReady()) {
            String baseUri = session.getBaseUri();
            if (baseUri != null) {
                remoteUri = Uri.parse(baseUri);
            } else {
                remoteUri = null;
            }
        } else {
            remoteUri = null;
        }
        FileListTask task = new FileListTask(favorite.getUri(), remoteUri, new FileListTask.ListCallback() {
            @Override
            public void onStart() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        showLoading(R.string.rentevio__message_list_files);
                    }
                });
            }
            @Override
            public void onResult(final Uri parent, final List<MediaFolder> files) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        // An empty listing does nothing beyond hiding the loading dialog.
                        if (files.size() == 0) {
                            return;
                        }
                        long selectedSize = 0;
                        for (MediaFolder f : files) {
                            selectedSize += f.size;
                        }
                        // The limit is 100 * 1024 * 1024 = 104,857,600 bytes. For example, files
                        // that sum to 120 MB are refused with a toast, while 90 MB proceeds.
                        if (selectedSize <= 100 * 1024 * 1024) {
                            Uri rootUri = getDownloadDir();
                            if (rootUri != null) {
                                List<DownloadItem> fromList = new ArrayList<>();
                                // Downloads the listed parent as one item rather than each listed
                                // file.
                                fromList.add(new DownloadItem(parent, true));
                                long taskId = TransferManager.getInstance()
                                        .startDownload(fromList, new DownloadItem(rootUri, true));

                                if (taskId > 0) {
                                    ((com.avast.android.dialogs.b.b_2.a_2) ((com.avast.android
                                            .dialogs.b.b_2.a_2) OnPresentListener.create
                                            (FileViewer.this, f())
                                            .withTaskId(taskId)
                                            .withType(2))
                                            .a("download_task")).c();
                                    // Recorded so that onTransferDone adds this download's files
                                    // to favourites.
                                    downloadTaskId = taskId;
                                }
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.rentevio__message_add_all_limit, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        // Each favourite click starts its own thread.
        new Thread(task).start();
    }

    // 拖放
    @Override
    public boolean onDrag(View v, DragEvent event) {
        final int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_URILIST)) {
                    return true;
                }
                return false;
            case DragEvent.ACTION_DRAG_EXITED:
                dragSender.setActivated(false);
                return true;
            case DragEvent.ACTION_DRAG_ENTERED:
                dragSender.setActivated(true);
                return true;
            case DragEvent.ACTION_DROP:
                // Only the first clip item is used; the drag sources here always add exactly one.
                final Uri uri = event.getClipData().getItemAt(0).getUri();
                final Session session = App2.getSession();
                if (session != null) {
                    session.pushFile(uri);
                }
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                dragSender.setActivated(false);
                dragSender.setVisibility(View.GONE);
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:
                return true;
            default:
                // Any other action hides the drop target and reports the event as not handled.
                dragSender.setActivated(false);
                dragSender.setVisibility(View.GONE);
                break;
        }
        return false;
    }

    /**
     * Sets the base URI, then takes host, port and credentials from serverUrl. For example, user
     * info "u:p" gives user u and password p, while "u" keeps the default password. An empty or
     * null URL clears the server with a zero port.
     */
    public static void connectSession(FtpFileSource folderProvider, String serverUrl, String baseUri) {
        folderProvider.setBaseUri(baseUri);
        if (!TextUtils.isEmpty(serverUrl)) {
            Uri uri = Uri.parse(serverUrl);
            String username = "anonymous";
            String password = "anonymous";
            String userInfo = uri.getUserInfo();
            if (!TextUtils.isEmpty(userInfo)) {
                // split(":") splits on every colon, so only the first two pieces are used.
                String[] split = userInfo.split(":");
                username = split[0];
                if (split.length > 1) {
                    password = split[1];
                }
            }
            // android.net.Uri returns -1 as the port when the URL has none.
            folderProvider.setServer(uri.getHost(), uri.getPort(), username, password);
        } else {
            folderProvider.setServer(null, 0, null, null);
        }
    }

    @Override
    public boolean onFileLongClick(View view, final File file) {
        if (App2.dragEnabled && !selectMode && isConnected()
                && "image/*".equals(FileUtils.getMimeType(file.getName()))) {
            dragSender.setVisibility(View.VISIBLE);
            final View image = view.findViewById(R.id.image);
            final Item item = new Item(Uri.fromFile(file));
            image.startDrag(new ClipData(file.getName(), new String[]{ClipDescription.MIMETYPE_TEXT_URILIST}, item),
                    new DragShadowBuilder(image), null, 0);
            return true;
        }
        return false;
    }

    @Override
    public boolean onStartDragItem(View view, final MediaFolder item4Drag) {
        if (App2.dragEnabled && !selectMode && isConnected()
                && "image/*".equals(FileUtils.getMimeType(item4Drag.getName()))) {
            dragSender.setVisibility(View.VISIBLE);
            final View icon = view.findViewById(R.id.icon);
            final Item item = new Item(item4Drag.getUri());
            icon.startDrag(new ClipData(item4Drag.getName(), new String[]{ClipDescription.MIMETYPE_TEXT_URILIST}, item),
                    new DragShadowBuilder(icon), null, 0);
            return true;
        } else if (!App2.canUpload()) {
            return true;
        }
        return !isConnected();
    }

    @Override
    public boolean onOpenFile(final Uri uri) {
        // With the "open_file" extra, the URI is opened in place and the activity stays open.
        // Otherwise it is returned as the "uri" result and the activity finishes.
        if (getIntent().getBooleanExtra("open_file", false)) {
            FileUtils.openUri(this, uri);
        } else {
            final Intent data = new Intent();
            data.putExtra("uri", uri);
            setResult(RESULT_OK, data);
            finish();
        }
        return true;
    }

    @Override
    public boolean onShareFiles(List<DownloadItem> selectedItems) {
        // Shares only when uploading is allowed and the selection is non-empty; a false return
        // means nothing was started.
        if (App2.canUpload() && selectedItems.size() > 0) {
            uploadFiles(selectedItems, true);
            return true;
        }
        return false;
    }

    private void uploadFiles(List<DownloadItem> from, boolean startTx) {
        // Sorts the items and uploads them to the session's Upload URI. The progress dialog of
        // type 1 and the uploading flag are set only when a positive task id comes back.
        Uri targetRoot = getUploadUri();
        if (from.size() > 0 && targetRoot != null) {
            Collections.sort(from, new DownloadItem.ItemComparator());
            long taskId = TransferManager.getInstance().startUpload(from, new DownloadItem(targetRoot, true));
            if (taskId > 0) {
                ((com.avast.android.dialogs.b.b_2.a_2) ((com.avast.android.dialogs.b.b_2.a_2) OnPresentListener
                        .create(FileViewer.this, f())
                        .withTaskId(taskId)
                        .withType(1))
                        .a("upload_task")).c();
                this.uploading = startTx;
            }
        }
    }


    /**
     * Uses the codes from getFileType: 2 plays video, 3 plays audio, 4 shows an image, and
     * anything else (1 and 0 included) is opened as a document. Nothing happens without a ready
     * session.
     */
    public static void handleUriByType(Uri uri, int fileType) {
        final Session session = App2.getSession();
        if (session != null && session.isReady()) {
            switch (fileType) {
                case 2:
                    session.playVideo(uri);
                    break;
                case 3:
                    session.playAudio(uri);
                    break;
                case 4:
                    session.showImage(uri);
                    break;
                default:
                    session.openDocument(uri);
                    break;
            }
        }
    }

    public static void openUri(Uri uri) {
        int fileType = getFileType(uri);
        handleUriByType(uri, fileType);
    }

    /**
     * The lists are checked in the order image, video, audio, document, so the first match wins.
     * An extension found in none of them returns 0.
     */
    public static int getFileType(Uri uri) {
        final String ext = FileUtils.getExtension(uri.getLastPathSegment());
        if (FileUtils.containsExtension(FileUtils.imageExtensions, ext)) {
            return 4;
        } else if (FileUtils.containsExtension(FileUtils.videoExtensions, ext)) {
            return 2;
        } else if (FileUtils.containsExtension(FileUtils.audioExtensions, ext)) {
            return 3;
        } else if (FileUtils.containsExtension(FileUtils.documentExtensions, ext)) {
            return 1;
        }
        return 0;
    }
}
