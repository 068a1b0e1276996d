/*
 * Creates a KeepAliveJob for the tag "job_alive_sync" and returns null for any other tag.
 */
package com.quanozo.zarag.helpers;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class KeepAliveService implements JobCreator {
    @Override
    public Job create(String s)
    {
        switch (s) {
            case "job_alive_sync":
                return new KeepAliveJob();
            default:
                return null;
        }
    }
}
