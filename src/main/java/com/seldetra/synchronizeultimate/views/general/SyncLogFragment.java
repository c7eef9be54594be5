package com.seldetra.synchronizeultimate.views.general;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seldetra.synchronizeultimate.LocalBinder;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPart;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPartFile;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.util.AppUtils;

import java.util.ArrayList;

/**
 * The files log of one sync worker (viewLogFiles): what its job copied, deleted, skipped and
 * failed on, one file path a line per kind.
 */
public class SyncLogFragment extends Fragment {

    static final String[] KINDS = {"error", "copied_lr", "copied_rl", "deleted_l", "deleted_r", "skipped"};
    static final String[] TITLES = {"Errors", "Copied left to right", "Copied right to left", "Deleted left", "Deleted right", "Skipped"};

    ViewFactory viewFactory = new ViewFactory();
    TextView logText = null;
    serviceAll syncService = null;

    static SyncLogFragment newInstance(DataSaveSettings saveSettings, String workerUniqueId) {
        SyncLogFragment f = new SyncLogFragment();
        Bundle bdl = new Bundle();
        bdl.putSerializable("_DataSaveSettings", saveSettings);
        bdl.putString("_DataWorkerThread_uniqueid", workerUniqueId);
        f.setArguments(bdl);
        return f;
    }

    /**
     * One line per file of the job parts of that kind: "error" = every file whose transfer failed
     * (status -1) with its message; "copied_lr"/"copied_rl" = copies from side 1 to 2 / 2 to 1,
     * "deleted_l"/"deleted_r" = deletes on side 1 / 2 (applyto "2" is side 2), "skipped" = skipped
     * files. A non-empty filter keeps only the lines that contain it.
     */
    public static String buildLogText(ArrayList<DataJobPart> parts, String kind, String filter) {
        StringBuilder sb = new StringBuilder();
        for (DataJobPart part : parts) {
            boolean side2 = part.general_jobtype_applyto.equals("2");
            String partKind = part.general_jobtype.equals("copy") ? (side2 ? "copied_rl" : "copied_lr")
                    : part.general_jobtype.equals("delete") ? (side2 ? "deleted_r" : "deleted_l")
                    : part.general_jobtype;
            for (DataJobPartFile file : part._DataJobPartFile_array) {
                boolean failed = file.general_statistics_status == -1;
                String line;
                if (kind.equals("error") && failed)
                    line = file._DataRemoteaccountsFiles_file.getPath() + ": " + file.general_statistics_error_message;
                else if (!kind.equals("error") && !failed && kind.equals(partKind))
                    line = file._DataRemoteaccountsFiles_file.getPath();
                else
                    continue;
                if (filter == null || filter.equals("") || line.contains(filter))
                    sb.append(line).append("\n");
            }
        }
        return sb.toString();
    }

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            syncService = ((LocalBinder) service).getService();
            refreshLog();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            syncService = null;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = viewFactory.createScrollView(getActivity());
        LinearLayout layout = viewFactory.createVerticalLayout(getActivity());
        layout.setPadding(AppUtils.dpToPx(getActivity(), 10), AppUtils.dpToPx(getActivity(), 10), AppUtils.dpToPx(getActivity(), 10), AppUtils.dpToPx(getActivity(), 10));
        logText = viewFactory.createTextView(getActivity(), "Loading...");
        layout.addView(logText);
        scrollView.addView(layout);
        return scrollView;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) { }
    }

    @Override
    public void onStop() {
        super.onStop();
        try { getActivity().unbindService(serviceConnection); } catch (Exception e) { }
    }

    public void refreshLog() {
        String id = getArguments().getString("_DataWorkerThread_uniqueid", "");
        String text = "";
        for (DataWorkerThread worker : syncService.syncThreads) {
            if (!worker.general_uniqueid.equals(id) || worker._ClassWorkerThreadSynchronize == null || worker._ClassWorkerThreadSynchronize.job == null)
                continue;
            for (int i = 0; i < KINDS.length; i++) {
                String part = buildLogText(worker._ClassWorkerThreadSynchronize.job._DataJobPart_array_1, KINDS[i], "");
                if (!part.equals(""))
                    text += TITLES[i] + ":\n" + part + "\n";
            }
        }
        logText.setText(text.equals("") ? "Nothing yet" : text);
    }
}
