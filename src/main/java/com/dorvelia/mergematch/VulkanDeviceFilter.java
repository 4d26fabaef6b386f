/*
 * Decides at startup whether to force Unity's Vulkan renderer. It asks the package manager whether
 * the device declares the Vulkan dEQP feature at or above a fixed level. select returns the
 * command line, with "-force-vulkan" appended only when the device qualifies, and a one-line
 * diagnostic string that is also logged at info level. Every other outcome leaves the command line
 * unchanged, so Unity makes its default graphics choice.
 */
package com.dorvelia.mergematch;

import android.content.Context;
import android.os.Build;
import android.util.Log;

final class VulkanDeviceFilter {
    private static final String TAG = "VulkanDeviceFilter";
    private static final String POLICY_VERSION = "deqp_20240301_v5";
    private static final String DEQP_FEATURE = "android.software.vulkan.deqp.level";
    /**
     * The minimum feature version passed to hasSystemFeature, which checks it against the version
     * the device declares.
     */
    private static final int MIN_DEQP_LEVEL = 0x07e80301;

    final String commandLine;
    final String diagnostics;

    private VulkanDeviceFilter(String commandLine, String diagnostics) {
        this.commandLine = commandLine;
        this.diagnostics = diagnostics;
    }

    static VulkanDeviceFilter select(Context context, String originalCommandLine) {
        boolean deqpQualified = false;
        String queryError = "none";
        String reason;

        try {
            // Below API 30 the feature is never queried and Vulkan is not forced.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                reason = "android_too_old";
            } else {
                deqpQualified = context.getPackageManager().hasSystemFeature(DEQP_FEATURE, MIN_DEQP_LEVEL);
                reason = deqpQualified ? "deqp_supported" : "deqp_not_qualified";
            }
        } catch (RuntimeException error) {
            reason = "query_error";
            queryError = error.getClass().getName();
        }

        String selected = deqpQualified ? "forced_vulkan" : "default_gles_first";
        String diagnostics = "policy=" + POLICY_VERSION
                + ", reason=" + reason
                + ", selected=" + selected
                + ", query_error=" + queryError
                + ", sdk=" + Build.VERSION.SDK_INT
                + ", device=" + Build.DEVICE
                + ", model=" + Build.MODEL
                + ", fingerprint=" + Build.FINGERPRINT;
        Log.i(TAG, diagnostics);

        String commandLine = updateGraphicsArgument(originalCommandLine, deqpQualified);
        return new VulkanDeviceFilter(commandLine, diagnostics);
    }

    private static String updateGraphicsArgument(String commandLine, boolean forceVulkan) {
        if (!forceVulkan) {
            return commandLine;
        }
        // Examples: null or "" gives "-force-vulkan", and "-foo" gives "-foo -force-vulkan". An
        // existing flag is not checked for, so the flag is appended even if already present.
        if (commandLine == null || commandLine.isEmpty()) {
            return "-force-vulkan";
        }
        return commandLine + " -force-vulkan";
    }
}
