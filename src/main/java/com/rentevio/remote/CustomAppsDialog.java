/*
 * Dialog that lists the custom apps reported by the bound RemoteControl. On a tap it sends a
 * MsgShowCustomApp carrying that app's path and name, then calls c(). create returns a Builder for
 * this class, and the Builder's overridden a() and d() both return the Builder itself. The list is
 * empty when the service is unbound or reports no apps.
 */
package com.rentevio.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevio.ik.msg.MsgCustomApps.AppInfo;
import com.rentevio.ik.msg.MsgShowCustomApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomAppsDialog extends com.avast.android.dialogs.b.b_2 {

    public static Builder create(Context context, android.support.v4.app.l fm) {
        return new Builder(context, fm, CustomAppsDialog.class);
    }

    public static class Builder extends com.avast.android.dialogs.b.b_2.a_2 {

        private Builder(Context context, android.support.v4.app.l fm, Class<? extends com.avast.android.dialogs.b.b_2> clazz) {
            super(context, fm, clazz);
        }

        @Override
        protected com.avast.android.dialogs.a.a_2 a() {
            return self();
        }

        @Override
        protected com.avast.android.dialogs.b.b_2.a_2 d() {
            return self();
        }

        protected Builder self() {
            return this;
        }
    }

    /**
     * Copies the array into its own list, so a null array gives an empty list; item ids are simply
     * positions.
     */
    private static class AppsAdapter extends BaseAdapter {
        private List<AppInfo> items;
        private LayoutInflater inflater;

        AppsAdapter(LayoutInflater inflater, AppInfo[] items) {
            this.inflater = inflater;
            this.items = new ArrayList<>(4);
            if (items != null) {
                this.items.addAll(Arrays.asList(items));
            }
        }

        public AppInfo getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row is inflated once and its text view is stored as the row's tag, so recycled
            // rows skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.rentevio__list_item_text1, null);
                convertView.setTag(convertView.findViewById(R.id.text));
            }
            AppInfo info = getItemAt(position);
            ((TextView) convertView.getTag()).setText(info.name);
            return convertView;
        }
    }

    @Override
    protected com.avast.android.dialogs.a.b_2.a_2 a(com.avast.android.dialogs.a.b_2.a_2 builder) {
        LayoutInflater inflater = q().getLayoutInflater();
        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.rentevio__dialog_custom_apps, null);
        builder.a(dialogView);

        TextView title = dialogView.findViewById(R.id.title);
        title.setText(R.string.rentevio__switch_app);

        RemoteControl remote = App2.getRemote();
        // remote is read once, while the dialog content is built, and later taps use this same
        // captured reference.
        AppInfo[] appInfos = remote != null ? remote.getCustomApps() : null;

        final AppsAdapter adapter = new AppsAdapter(inflater, appInfos);
        ListView listView = dialogView.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no remote, a tap does nothing and the dialog stays open.
                if (position != ListView.INVALID_POSITION) {
                    AppInfo appInfo = adapter.items.get(position);
                    if (remote != null) {
                        MsgShowCustomApp customApp = new MsgShowCustomApp();
                        customApp.path = appInfo.path;
                        customApp.name = appInfo.name;
                        remote.a(null, customApp);
                        c();
                    }
                }
            }
        });

        return builder;
    }
}
