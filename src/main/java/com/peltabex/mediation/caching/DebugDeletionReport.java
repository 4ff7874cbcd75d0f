/*
 * Builds JSON array text that describes deleted cache assets, with one object per put call;
 * firstVal decides whether a comma separator goes before the next object.
 */
package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;

import com.peltabex.mediation.util.StringUtil;

public class DebugDeletionReport {
    private StringBuilder sb;
    private boolean firstVal;

    public DebugDeletionReport() {
        sb = new StringBuilder("[");
        firstVal = true;
    }

    public void put(@NonNull Asset asset, int priorityStatus, boolean deletionStatus, long deletionTimestamp) {
        if (firstVal) {
            firstVal = false;
        } else {
            sb.append(",");
        }
        sb.append("{\"file_name\":\"")
                .append(asset.file)
                .append("\",\"serve_id\":\"")
                .append(StringUtil.join(asset.serveIds, ","))
                .append("\",\"priority_status\":\"")
                .append(priorityStatus)
                .append("\",\"deletion_Status\":")
                .append(deletionStatus ? 1 : 0)
                .append(",\"deletion_timestamp\":")
                .append(deletionTimestamp)
                .append("}");
    }

    @Override
    public String toString() {
        sb.append("]");
        return sb.toString();
    }
}
