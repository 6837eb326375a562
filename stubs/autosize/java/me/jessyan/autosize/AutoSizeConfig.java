package me.jessyan.autosize;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Stand-in for AndroidAutoSize's configuration (me.jessyan:autosize), which no package registry
 * serves for this build. Holds the app's settings and the design size in dp that the manifest
 * gives as meta-data "design_width_in_dp" / "design_height_in_dp". The app asks for it without a
 * context, so it reads them through the running application (ActivityThread.currentApplication).
 */
public final class AutoSizeConfig {
    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();

    private int designWidthInDp;
    private int designHeightInDp;
    private boolean baseOnWidth = true;
    private boolean useDeviceSize;
    private boolean customFragment;
    private boolean log;

    private AutoSizeConfig() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                designWidthInDp = metaData.getInt("design_width_in_dp");
                designHeightInDp = metaData.getInt("design_height_in_dp");
            }
        } catch (Exception e) {
            throw new IllegalStateException("AutoSizeConfig needs the running application", e);
        }
    }

    public static AutoSizeConfig getInstance() {
        return INSTANCE;
    }

    public AutoSizeConfig setBaseOnWidth(boolean baseOnWidth) {
        this.baseOnWidth = baseOnWidth;
        return this;
    }

    public AutoSizeConfig setUseDeviceSize(boolean useDeviceSize) {
        this.useDeviceSize = useDeviceSize;
        return this;
    }

    public AutoSizeConfig setCustomFragment(boolean customFragment) {
        this.customFragment = customFragment;
        return this;
    }

    public AutoSizeConfig setLog(boolean log) {
        this.log = log;
        return this;
    }

    boolean isLog() {
        return log;
    }

    public int getDesignWidthInDp() {
        return designWidthInDp;
    }

    public int getDesignHeightInDp() {
        return designHeightInDp;
    }
}
