/*
 * Job factory for the job library: it turns the tag that DeviceDataSync.sync schedules back into a
 * new DeviceDataSync for each run, and returns null for any other tag.
 */
package co.galvoza.smartro.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

import co.galvoza.smartro.sync.DeviceDataSync;

/**
 * Creates the app's background jobs by tag.
 */
public class AppJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        if (DeviceDataSync.TAG.equals(tag))
            return new DeviceDataSync();
        return null;
    }
}
