/*
 * Static helpers that turn a file selection into a job, move job files between remote clients and
 * the device, list and delete remote entries, and fill placeholder tokens in names and paths. The
 * batch methods copyFiles, downloadFiles and deleteFiles each walk a list of DataJobPartFile
 * entries and publish a running count. Each entry gets up to retryAttempts extra tries, and the
 * result is a clone marked with status 2 on success or -1 with the error message on failure.
 * copyFiles picks one of three strategies from the two accounts; the last of them chains
 * downloadFile and uploadFile. The token methods are layered: replaceNameVariables and
 * replaceFileVariables first call replaceTimeVariables, which hands its free-form pattern token to
 * replaceDateFormatVariables.
 */
package com.seldetra.synchronizeultimate.sync;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.listener.ProgressListener;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPart;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPartFile;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Has no fields; every method is static and works only through its arguments, so the same client
 * objects can be passed to several calls in turn.
 */
public class TransferUtils {






    /**
     * Builds a new job whose two side slots both receive clones of the given file manager and of
     * its remote account. A single job part, whose job type is the job name, gets one
     * DataJobPartFile per selected entry, each holding a clone of that entry. An empty selection
     * still yields a job with one part and no files. Identifiers for the job, the part and every
     * file entry come from separate randomUniqueCode(18) calls.
     */
    public static DataJob createJob(DataFilemanager datafileman, ArrayList<DataRemoteaccountsFiles> sourceselected, String sendfrom, String name) throws Exception {
        DataJob con = new DataJob();

        // general
        con.general_uniqueid = AppUtils.randomUniqueCode(18);
        con.general_name = name;
        con.general_sendfrom = sendfrom;

        // source
        con._DataFilemanager_1 = (DataFilemanager) datafileman.clone();
        con._DataFilemanager_2 = (DataFilemanager) datafileman.clone();
        con._DataRemoteaccounts_1 = (DataRemoteaccounts) datafileman._DataRemoteaccounts.clone();
        con._DataRemoteaccounts_2 = (DataRemoteaccounts) datafileman._DataRemoteaccounts.clone();

        // jobpart
        DataJobPart pa = new DataJobPart();
        pa.general_uniqueid = AppUtils.randomUniqueCode(18);
        pa.general_jobtype = con.general_name;

        // content
        for (DataRemoteaccountsFiles fe : sourceselected) {
            DataJobPartFile t = new DataJobPartFile();
            t.general_uniqueid = AppUtils.randomUniqueCode(18);
            // The manager's current folder is stored as the start path, which downloadFile later
            // passes to getParentWithoutStartPath to place the file under a local directory.
            t.general_startpath = datafileman.general_currentfolder;
            t._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles) fe.clone();
            pa._DataJobPartFile_array.add(t);
        }
        con._DataJobPart_array_1.add(pa);

        return con;
    }





    /**
     * Returns a clone of fileFrom whose parent is moved to targetpath, so the returned entry names
     * the file's place on the target side. The progress text says copying for accounts whose type
     * starts with internal and uploading otherwise, with %file% replaced by the source name; the
     * flag passed is the inverse of supportsResume. The client work is the call to canRefreshFile
     * on the target client. af is returned whatever that call yields, so only an exception tells
     * the caller it failed.
     */
    public static DataRemoteaccountsFiles uploadFile(Context context, ProgressListener TransferListener, RemoteClient TransferClientTarget, DataRemoteaccountsFiles fileFrom, String targetpath) throws Exception {
        DataRemoteaccountsFiles af = (DataRemoteaccountsFiles) fileFrom.clone();
        af.updateParent(targetpath);

        if (TransferClientTarget.account.general_remoteaccounttype.startsWith("internal"))
            TransferListener.publishProgress("", "" + context.getString(R.string.copying_x).replace("%file%", fileFrom.getName()), !TransferClientTarget.supportsResume());
        else
            TransferListener.publishProgress("", "" + context.getString(R.string.uploading_x).replace("%file%", fileFrom.getName()), !TransferClientTarget.supportsResume());

        TransferClientTarget.canRefreshFile(fileFrom);

        return af;
    }



    /**
     * Works out where fileFrom lands on the device, hands the work to the source client's
     * canCopyFile and returns the destination record. Without fileTo, the destination parent is
     * localpath with the result of getParentWithoutStartPath(startpath) appended, and the record
     * is the source clone moved to that parent. With fileTo, its parent is the directory and a
     * clone of fileTo is the record. Both localpath and the chosen parent are passed to mkdirs
     * first, so the directory exists before the client is called.
     */
    public static DataRemoteaccountsFiles downloadFile(Context context, ProgressListener TransferListener, RemoteClient TransferClientSource, String localpath, DataJobPartFile fileFrom, DataRemoteaccountsFiles fileTo) throws Exception {
        new File(localpath).mkdirs();
        String ff_par = FileUtils.appendPath(localpath, fileFrom._DataRemoteaccountsFiles_file.getParentWithoutStartPath(fileFrom.general_startpath));
        if (fileTo!=null)
            ff_par = fileTo.getParent();
        new File(ff_par).mkdirs();


        DataRemoteaccountsFiles af;
        // A supplied fileTo fixes the exact destination name; otherwise only the parent of the
        // cloned source entry changes and its name is kept.
        if (fileTo!=null) {
            af = (DataRemoteaccountsFiles) fileTo.clone();
        } else {
            af = (DataRemoteaccountsFiles) fileFrom._DataRemoteaccountsFiles_file.clone();
            af.updateParent(ff_par);
        }


        if (TransferClientSource.account.general_remoteaccounttype.startsWith("internal"))
            TransferListener.publishProgress("", "" + context.getString(R.string.copying_x).replace("%file%", fileFrom._DataRemoteaccountsFiles_file.getName()), !TransferClientSource.supportsResume());
        else
            TransferListener.publishProgress("", "" + context.getString(R.string.downloading_x).replace("%file%", fileFrom._DataRemoteaccountsFiles_file.getName()), !TransferClientSource.supportsResume());
        // The destination record af goes in as the second argument, so the client receives the
        // location chosen above; af is returned regardless of what canCopyFile yields.
        TransferClientSource.canCopyFile(fileFrom._DataRemoteaccountsFiles_file, af);



        return af;
    }


















    /**
     * Replaces the fixed date and time tokens in rep with values from the current Calendar. It
     * then handles the %general_time_ pattern token, month and weekday names and the AM/PM marker,
     * and on demand the ANDROID_ID and the stored unique_id_user_gen preference. Numbers are zero
     * padded: in the third month Calendar.MONTH returns 2, and 2 + 1 = 3 becomes 03. Every step
     * reassigns rep. Any Exception or Error is swallowed, so tokens replaced before the failing
     * step stay replaced and later ones remain literal.
     */
    @SuppressLint("NewApi")
    public static String replaceTimeVariables(Context context, String rep) {
        try {
            // One Calendar snapshot serves every token, so all fields describe the same instant
            // even if the replacements take time.
            Calendar now = Calendar.getInstance();

            rep = rep.replace("%year%", AppUtils.leftPad("" + now.get(Calendar.YEAR), "0", 4));
            rep = rep.replace("%month%", AppUtils.leftPad("" + (now.get(Calendar.MONTH) + 1), "0", 2));
            rep = rep.replace("%day%", AppUtils.leftPad("" + now.get(Calendar.DATE), "0", 2));
            rep = rep.replace("%hour%", AppUtils.leftPad("" + now.get(Calendar.HOUR_OF_DAY), "0", 2));
            rep = rep.replace("%minute%", AppUtils.leftPad("" + now.get(Calendar.MINUTE), "0", 2));
            rep = rep.replace("%second%", AppUtils.leftPad("" + now.get(Calendar.SECOND), "0", 2));

            // Tokens are matched together with their closing percent sign, so replacing %day%
            // earlier leaves %dayofyear% intact.
            rep = rep.replace("%dayofyear%", AppUtils.leftPad("" + now.get(Calendar.DAY_OF_YEAR), "0", 3));
            rep = rep.replace("%millisecond%", AppUtils.leftPad("" + now.get(Calendar.MILLISECOND), "0", 3));
            rep = rep.replace("%weekofyear%", AppUtils.leftPad("" + now.get(Calendar.WEEK_OF_YEAR), "0", 2));


            // Handles tokens such as %general_time_HHmm%, where the text between the prefix and
            // the next percent sign is a SimpleDateFormat pattern; at 14:05 that token becomes
            // 1405.
            rep = TransferUtils.replaceDateFormatVariables(rep, "%general_time_", now.getTimeInMillis());

            // SimpleDateFormat built from a pattern alone uses the default locale, so month and
            // day names follow the device language.
            rep = rep.replace("%month_name_short%", (new SimpleDateFormat("MMM")).format(now.getTime()));
            rep = rep.replace("%month_name_long%", (new SimpleDateFormat("MMMM")).format(now.getTime()));
            rep = rep.replace("%day_name_short%", (new SimpleDateFormat("EEE")).format(now.getTime()));
            rep = rep.replace("%day_name_long%", (new SimpleDateFormat("EEEE")).format(now.getTime()));



            rep = rep.replace("%time_ampm%", (new SimpleDateFormat("aaa")).format(now.getTime()));



            // The ANDROID_ID lookup runs only when the token appears; if getString returns null,
            // concatenating it with the empty string produces the text null, which is what gets
            // inserted.
            if (rep.contains("%android_id%")) {
                String androidId = "" + Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                rep = rep.replace("%android_id%", androidId);
            }

            // PreferenceStore is created only when the token is present, and the value is read
            // with an empty-string default.
            if (rep.contains("%unique_id_user_generated%")) {
                PreferenceStore ps = new PreferenceStore(context);
                rep = rep.replace("%unique_id_user_generated%", ps.getString("unique_id_user_gen",""));
            }

        } catch (Exception e) {
        } catch (Error e) {}

        return rep;
    }



    // Replaces the time variables and the file name variables.
    public static String replaceNameVariables(Context context, String rep, DataRemoteaccountsFiles fe) {
        // Time tokens go first, so a name template can mix time and file tokens. With fe null only
        // the time tokens change and the file tokens stay in the text as they are. For a file
        // named report.pdf, %namefull% becomes report.pdf, while %namewithoutext% and %ext% take
        // whatever getNameWithoutExtension and getExtension return.
        rep = replaceTimeVariables(context, rep);


        if (fe!=null) {
            rep = rep.replace("%namefull%", fe.getName());
            rep = rep.replace("%namewithoutext%", fe.getNameWithoutExtension());
            rep = rep.replace("%ext%", fe.getExtension());

        }

        return rep;
    }

    /**
     * Inserts the counter in plain decimal with no padding, so 7 gives 7 and 12 gives 12; every
     * occurrence of the token is replaced.
     */
    public static String replaceIncrementalCounter(String rep, int ic) {
        rep = rep.replace("%incrementalcounter%", "" + ic);
        return rep;
    }








    /**
     * Expands every token that starts with prefix and ends at the next percent sign, using the
     * text in between as a SimpleDateFormat pattern applied to time in milliseconds. With prefix
     * %file_created_ and input x_%file_created_yyyy%_y, the pattern is yyyy and the result is x_,
     * then the year, then _y. Each pass searches again from the start. The loop stops when no
     * prefix remains, or when a prefix has no closing percent sign, in which case the rest is
     * returned unexpanded. An invalid pattern makes the SimpleDateFormat constructor throw, and
     * that exception reaches the caller.
     */
    public static String replaceDateFormatVariables(String dateFormatString, String prefix, long time) throws Exception {
        if (!dateFormatString.contains(prefix))
            return dateFormatString;

        boolean done = false;
        String rep = dateFormatString;
        while (!done) {

            int pos1 = rep.indexOf(prefix, 0);
            if (pos1==-1)
                return rep;

            // The search starts past the prefix, so the prefix's own leading percent sign is never
            // taken as the closing one.
            int pos2 = rep.indexOf("%", pos1 + prefix.length());
            if (pos2==-1)
                return rep;

            // str0 is the text before the token, str1 the pattern and str2 the text after the
            // closing percent sign; only the first token found is rebuilt in each pass.
            String str0 = rep.substring(0, pos1);
            String str1 = rep.substring(pos1 + prefix.length(), pos2);
            String str2 = rep.substring(pos2 + 1, rep.length());




            SimpleDateFormat format = new SimpleDateFormat(str1);
            // A Calendar set to the given time supplies the Date to format, and the formatter
            // applies the default time zone.
            Calendar resultdate = Calendar.getInstance();
            resultdate.setTimeInMillis(time);

            String text2 = format.format(resultdate.getTime());

            rep = str0 + text2 + str2;
        }

        return rep;

    }






    /**
     * Copies each entry of contenttocopy from the source account to the target. An entry goes
     * under StartFolderTo at the path it had below StartFolder, or to its custom destination when
     * one is set. The strategy is chosen once per call. The client's own copyFile is used when the
     * accounts qualify below and canMoveFile(null, null) returns true. Otherwise renameFile is
     * used when both clients' moveFile checks pass. Otherwise each file is downloaded and then
     * uploaded. Every strategy returns one record per entry it finishes and publishes a running
     * count.
     */
    public static ArrayList<DataJobPartFile> copyFiles(SyncWorker StartSyncerSyncer, FileManagerThread FileThreadManager, ProgressListener TransferListener, EventLogger TransferLogger, RemoteClient TransferClientSource, RemoteClient TransferClientTarget, DataRemoteaccounts TransferSource, DataRemoteaccounts TransferTarget, String StartFolder, String StartFolderTo, String localdirectory, ArrayList<DataJobPartFile> contenttocopy, int retryAttempts, boolean retryFail) throws Exception {

        ArrayList<DataJobPartFile> result = new ArrayList<DataJobPartFile>();

        // Types starting with internal include internal1 and internalroot1, but any
        // internalpermission1 type on either side rules out the first clause. The second clause
        // applies whenever both accounts share a general_uniqueid. Both clauses also require
        // canMoveFile, called with null files, to return true.
        if (    (TransferSource.general_remoteaccounttype.startsWith("internal") && TransferTarget.general_remoteaccounttype.startsWith("internal") &&
                    !TransferSource.general_remoteaccounttype.startsWith("internalpermission1") &&
                    !TransferTarget.general_remoteaccounttype.startsWith("internalpermission1") && TransferClientSource.canMoveFile((DataRemoteaccountsFiles) null, (DataRemoteaccountsFiles) null)) ||
                (TransferSource.general_uniqueid.equals(TransferTarget.general_uniqueid) && TransferClientSource.canMoveFile((DataRemoteaccountsFiles) null, (DataRemoteaccountsFiles) null))) {
            // Use the client's built-in copy within the same account.
            // When only the target is a root account, the target client does the copy.


            RemoteClient FF = TransferClientSource;
            // When both accounts are internalroot1, or neither is, FF stays the source client.
            if (!TransferSource.general_remoteaccounttype.equals("internalroot1") && TransferTarget.general_remoteaccounttype.equals("internalroot1"))
                FF = TransferClientTarget;

            // lastparent remembers the parent handled for the previous file, so the target
            // directory step runs once per run of files sharing a parent; for files a/x, a/y and
            // b/z it runs for a/x and b/z only.
            String lastparent = "";
            int counter = 1;
            for (DataJobPartFile fe : contenttocopy) {
                // The count is published once per entry before its attempts begin, so retries of
                // one entry do not advance it.
                TransferListener.publishCount(counter, contenttocopy.size());
                counter++;

                // Attempts run from 0 to retryAttempts inclusive, so retryAttempts 2 allows up to
                // three tries; every success path ends with break so an entry is recorded once.
                for (int try_as=0; try_as<=retryAttempts; try_as++) {
                    try {
                        if (fe._DataRemoteaccountsFiles_file.isDirectory()) {
                            // Create a directory on the target.

                            if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                TransferListener.publishProgress("", TransferLogger.context.getString(R.string.creating_directory_x).replace("%directory%", fe._DataRemoteaccountsFiles_custom_dest.getName()), true);
                            else
                                TransferListener.publishProgress("", TransferLogger.context.getString(R.string.creating_directory_x).replace("%directory%", fe._DataRemoteaccountsFiles_file.getName()), true);
                            // The directory keeps its path below StartFolder under StartFolderTo,
                            // and a custom destination replaces the whole path.
                            String td = FileUtils.appendPath(StartFolderTo, fe._DataRemoteaccountsFiles_file.getPathWithoutStartPath(StartFolder));
                            if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                td = fe._DataRemoteaccountsFiles_custom_dest.getPath();
                            DataRemoteaccountsFiles fo = (DataRemoteaccountsFiles) fe._DataRemoteaccountsFiles_file.clone();
                            fo.setIsDir(true);
                            fo.setIsFile(false);
                            fo.setPath(td);
                            fo.updateFromPath();
                            // The condition reduces to canChangePermissions being false or canRead
                            // being false; only then is canWrite2 called, and any exception it
                            // throws is ignored so the directory entry is still recorded.
                            if ((TransferClientTarget.canChangePermissions(fo) && !TransferClientTarget.canRead(fo)) || (!TransferClientTarget.canChangePermissions(fo))) {
                                try {
                                    TransferClientTarget.canWrite2(fo);
                                } catch (Exception e2) {}
                            }
                            // A directory record stores the target entry as both its local and
                            // complete file, with status 2; no copyFile call is made for
                            // directories in this strategy.
                            DataJobPartFile t = (DataJobPartFile) fe.clone();
                            t._DataRemoteaccountsFiles_file_local = fo;
                            t._DataRemoteaccountsFiles_file_complete = fo;
                            t.general_statistics_status = 2;
                            result.add(t);
                            break;
                        } else {
                            // Create the directory if it doesn't exist.
                            if (!lastparent.equals(fe._DataRemoteaccountsFiles_file.getParent() ) || (fe._DataRemoteaccountsFiles_custom_dest!=null && !lastparent.equals(fe._DataRemoteaccountsFiles_custom_dest.getParent() ))) {
                                // The step also runs when a custom destination's parent differs
                                // from lastparent, since lastparent stores that custom parent
                                // whenever one is set.
                                lastparent = fe._DataRemoteaccountsFiles_file.getParent();
                                if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                    lastparent = fe._DataRemoteaccountsFiles_custom_dest.getParent();
                                String td;
                                td = FileUtils.appendPath(StartFolderTo, fe._DataRemoteaccountsFiles_file.getParentWithoutStartPath(StartFolder));
                                if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                    td = fe._DataRemoteaccountsFiles_custom_dest.getParent();

                                // A bare directory record is built from the target parent path and
                                // passed to canWrite2 under the same condition as for directory
                                // entries; this strategy makes no createDirectory call.
                                DataRemoteaccountsFiles fo = new DataRemoteaccountsFiles();
                                fo.setIsDir(true);
                                fo.setIsFile(false);
                                fo.setPath(td);
                                fo.updateFromPath();
                                if ((TransferClientTarget.canChangePermissions(fo) && !TransferClientTarget.canRead(fo)) || (!TransferClientTarget.canChangePermissions(fo))) {
                                    try {
                                        TransferClientTarget.canWrite2(fo);
                                    } catch (Exception e) {

                                    }
                                }
                            }
                            // The target path is StartFolderTo joined with the file's path below
                            // StartFolder unless a custom destination gives the full path; fo
                            // starts as a clone of the source, so its other attributes come from
                            // the source entry.
                            String CurrentFileName = FileUtils.joinPath(StartFolderTo, fe._DataRemoteaccountsFiles_file.getPathWithoutStartPath(StartFolder));
                            if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                CurrentFileName = fe._DataRemoteaccountsFiles_custom_dest.getPath();
                            DataRemoteaccountsFiles fo = (DataRemoteaccountsFiles) fe._DataRemoteaccountsFiles_file.clone();
                            fo.setPath(CurrentFileName);
                            fo.updateFromPath();

                            if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                TransferListener.publishProgress("", TransferLogger.context.getString(R.string.copying_x).replace("%file%", fe._DataRemoteaccountsFiles_custom_dest.getName()), !FF.supportsResume());
                            else
                                TransferListener.publishProgress("", TransferLogger.context.getString(R.string.copying_x).replace("%file%", fe._DataRemoteaccountsFiles_file.getName()), !FF.supportsResume());
                            // The chosen client copies the source file onto fo, and fo is then
                            // stored as the completed target in the result record.
                            FF.copyFile(fe._DataRemoteaccountsFiles_file, fo);

                            DataJobPartFile t = (DataJobPartFile) fe.clone();
                            t._DataRemoteaccountsFiles_file_complete = fo;

                            t.general_statistics_status = 2;
                            result.add(t);
                            break;
                        }
                    } catch (Exception e) {
                        // On failure the error is logged and broadcast with the attempt number.
                        // Another attempt is made only while attempts remain and neither
                        // FileThreadManager nor StartSyncerSyncer has stopped; a null worker
                        // counts as running.
                        Log.e("Copy file error ("+try_as+") 2", "Copy file error ("+try_as+") 2", e);
                        TransferLogger.broadcastUpdate("Copy file error ("+try_as+"): " + e.getMessage()+ ".");

                        if (try_as!=retryAttempts && (FileThreadManager==null || FileThreadManager.running) && (StartSyncerSyncer==null || StartSyncerSyncer.running))
                                continue;

                        // Once attempts run out, retryFail or a stopped worker aborts the whole
                        // batch with an exception carrying the last message. Otherwise the entry
                        // is recorded with status -1 and the error message, and the loop moves on.
                        // With retryAttempts 0 and retryFail false, a single failure becomes one
                        // -1 record.
                        if (retryFail || (FileThreadManager!=null && !FileThreadManager.running) || (StartSyncerSyncer!=null && !StartSyncerSyncer.running)) {
                            throw new Exception(TransferLogger.context.getString(R.string.copy_error) + " - (" + try_as + "): " + e.getMessage());
                        } else {
                            DataJobPartFile t = (DataJobPartFile) fe.clone();
                            t.general_statistics_status = -1;
                            t.general_statistics_error_message = e.getMessage();
                            result.add(t);
                            break;
                        }
                    }
                }
            }

        } else if (TransferClientSource.moveFile(TransferClientTarget, null, null) && TransferClientTarget.moveFile(null, null, null)) {
            // Use the special "server2server" copy.
            String lastparent = "";
            // This branch needs the source client's moveFile, given the target client and two
            // nulls, and the target client's moveFile, given three nulls, both to return true. Its
            // directory handling and retry rules match the first strategy.
            int counter = 1;
            for (DataJobPartFile fe : contenttocopy) {
                TransferListener.publishCount(counter, contenttocopy.size());
                counter++;

                for (int try_as=0; try_as<=retryAttempts; try_as++) {
                    try {
                        if (fe._DataRemoteaccountsFiles_file.isDirectory()) {
                            if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                TransferListener.publishProgress("", "" + TransferLogger.context.getString(R.string.creating_directory_x).replace("%directory%", fe._DataRemoteaccountsFiles_custom_dest.getName()), true);
                            else
                                TransferListener.publishProgress("", "" + TransferLogger.context.getString(R.string.creating_directory_x).replace("%directory%", fe._DataRemoteaccountsFiles_file.getName()), true);
                            String td = FileUtils.appendPath(StartFolderTo, fe._DataRemoteaccountsFiles_file.getPathWithoutStartPath(StartFolder));
                            if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                td = fe._DataRemoteaccountsFiles_custom_dest.getPath();
                            DataRemoteaccountsFiles fo = (DataRemoteaccountsFiles) fe._DataRemoteaccountsFiles_file.clone();
                            fo.setIsDir(true);
                            fo.setIsFile(false);
                            fo.setPath(td);
                            fo.updateFromPath();
                            if ((TransferClientTarget.canChangePermissions(fo) && !TransferClientTarget.canRead(fo)) || (!TransferClientTarget.canChangePermissions(fo))) {
                                try {
                                    TransferClientTarget.canWrite2(fo);
                                } catch (Exception e) { ; }
                            }
                            DataJobPartFile t = (DataJobPartFile) fe.clone();
                            t._DataRemoteaccountsFiles_file_local = fo;
                            t._DataRemoteaccountsFiles_file_complete = fo;
                            t.general_statistics_status = 2;
                            result.add(t);
                            break;
                        } else {
                            // create the directory if it doesn't exist
                            if (!lastparent.equals(fe._DataRemoteaccountsFiles_file.getParent()) || (fe._DataRemoteaccountsFiles_custom_dest!=null && !lastparent.equals(fe._DataRemoteaccountsFiles_custom_dest.getParent()))) {
                                lastparent = fe._DataRemoteaccountsFiles_file.getParent();
                                if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                    lastparent = fe._DataRemoteaccountsFiles_custom_dest.getParent();
                                String td;
                                td = FileUtils.appendPath(StartFolderTo, fe._DataRemoteaccountsFiles_file.getParentWithoutStartPath(StartFolder));
                                if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                    td = fe._DataRemoteaccountsFiles_custom_dest.getParent();

                                DataRemoteaccountsFiles fo = new DataRemoteaccountsFiles();
                                fo.setIsDir(true);
                                fo.setIsFile(false);
                                fo.setPath(td);
                                fo.updateFromPath();
                                if ((TransferClientTarget.canChangePermissions(fo) && !TransferClientTarget.canRead(fo)) || (!TransferClientTarget.canChangePermissions(fo))) {
                                    try {
                                        TransferClientTarget.canWrite2(fo);
                                    } catch (Exception e2) {}
                                }
                                // After the canWrite2 check, the source client gets
                                // createDirectory on lastparent and the target client gets
                                // changeDirectory on the target parent record, so both clients
                                // receive a directory call before renameFile runs.
                                createDirectory(TransferListener, TransferClientSource, lastparent);
                                TransferClientTarget.changeDirectory(fo);
                            }

                            String CurrentFileName = FileUtils.joinPath(StartFolderTo, fe._DataRemoteaccountsFiles_file.getPathWithoutStartPath(StartFolder));
                            if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                CurrentFileName = fe._DataRemoteaccountsFiles_custom_dest.getPath();
                            DataRemoteaccountsFiles fo = (DataRemoteaccountsFiles) fe._DataRemoteaccountsFiles_file.clone();
                            fo.setPath(CurrentFileName);
                            fo.updateFromPath();

                            if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                TransferListener.publishProgress("", TransferLogger.context.getString(R.string.server2server_x).replace("%file%", fe._DataRemoteaccountsFiles_custom_dest.getName()) + "", true);
                            else
                                TransferListener.publishProgress("", "" + TransferLogger.context.getString(R.string.server2server_x).replace("%file%", fe._DataRemoteaccountsFiles_file.getName()), true);
                            // renameFile on the source client, given the target client, the source
                            // file and the target record, is the transfer step here; its progress
                            // text uses server2server_x and always passes true as the flag.
                            TransferClientSource.renameFile(TransferClientTarget, fe._DataRemoteaccountsFiles_file, fo);


                            DataJobPartFile t = (DataJobPartFile) fe.clone();
                            t._DataRemoteaccountsFiles_file_complete = fo;
                            t.general_statistics_status = 2;
                            result.add(t);
                            break;
                        }
                    } catch (Exception e) {
                        // Same retry rules as the first strategy, with a server-to-server label in
                        // the log and broadcast text.
                        Log.e("Copy server 2 server file error ("+try_as+") 2", "Copy server 2 server file error ("+try_as+") 2", e);
                        TransferLogger.broadcastUpdate("Copy server 2 server file error ("+try_as+"): " + e.getMessage()+ ".");

                        if (try_as!=retryAttempts && (FileThreadManager==null || FileThreadManager.running) && (StartSyncerSyncer==null || StartSyncerSyncer.running))
                            continue;

                        if (retryFail || (FileThreadManager!=null && !FileThreadManager.running) || (StartSyncerSyncer!=null && !StartSyncerSyncer.running)) {
                            throw new Exception(TransferLogger.context.getString(R.string.copy_error) + " - (" + try_as + "): " + e.getMessage());
                        } else {
                            DataJobPartFile t = (DataJobPartFile) fe.clone();
                            t.general_statistics_status = -1;
                            t.general_statistics_error_message = e.getMessage();
                            result.add(t);
                            break;
                        }
                    }
                }
            }

        } else {
            // Download the file, then upload it.

            String lastparent = "";
            // Two parent caches are kept, lastparent for the source side and lastparent2 for the
            // target side, so each side's directory step runs only when its own parent changes.
            String lastparent2 = "";
            int counter = 1;
            for (DataJobPartFile fe : contenttocopy) {
                TransferListener.publishCount(counter, contenttocopy.size());

                counter++;

                for (int try_as=0; try_as<=retryAttempts; try_as++) {
                    try {
                        if (fe._DataRemoteaccountsFiles_file.isDirectory()) {
                            // Create a directory on the target.

                            if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                TransferListener.publishProgress("", "" + TransferLogger.context.getString(R.string.creating_directory_x).replace("%directory%", fe._DataRemoteaccountsFiles_custom_dest.getName()), true);
                            else
                                TransferListener.publishProgress("", "" + TransferLogger.context.getString(R.string.creating_directory_x).replace("%directory%", fe._DataRemoteaccountsFiles_file.getName()), true);

                            String td = FileUtils.appendPath(StartFolderTo, fe._DataRemoteaccountsFiles_file.getPathWithoutStartPath(StartFolder));
                            if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                td = fe._DataRemoteaccountsFiles_custom_dest.getPath();
                            DataRemoteaccountsFiles fo = (DataRemoteaccountsFiles) fe._DataRemoteaccountsFiles_file.clone();
                            fo.setIsDir(true);
                            fo.setIsFile(false);
                            fo.setPath(td);
                            fo.updateFromPath();
                            // Unlike the other strategies, a canWrite2 failure here is not caught
                            // locally, so it goes to the retry handling below and can fail the
                            // directory entry.
                            if ((TransferClientTarget.canChangePermissions(fo) && !TransferClientTarget.canRead(fo)) || (!TransferClientTarget.canChangePermissions(fo))) {
                                TransferClientTarget.canWrite2(fo);
                            }
                            DataJobPartFile t = (DataJobPartFile) fe.clone();
                            t._DataRemoteaccountsFiles_file_local = fo;
                            t._DataRemoteaccountsFiles_file_complete = fo;
                            t.general_statistics_status = 2;
                            result.add(t);
                            break;
                        } else {
                            // Check if a new parent path should be created.
                            boolean lpt = lastparent.equals(fe._DataRemoteaccountsFiles_file.getParent());
                            // On a change of source parent, the source client gets createDirectory
                            // with the source file's parent, not lastparent, so a custom
                            // destination does not redirect this call.
                            if (!lpt || (fe._DataRemoteaccountsFiles_custom_dest!=null && !lastparent.equals(fe._DataRemoteaccountsFiles_custom_dest.getParent()))) {
                                lastparent = fe._DataRemoteaccountsFiles_file.getParent();
                                if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                    lastparent = fe._DataRemoteaccountsFiles_custom_dest.getParent();

                                createDirectory(TransferListener, TransferClientSource, fe._DataRemoteaccountsFiles_file.getParent());
                            }


                            // For targets of type internal1 the download itself places the file:
                            // downloadFile gets StartFolderTo, or the custom destination, as its
                            // location, so no upload step follows.
                            if (TransferClientTarget.account.general_remoteaccounttype.startsWith("internal1")) {

                                // create the directory if necessary
                                boolean lpt2 = lastparent2.equals(fe._DataRemoteaccountsFiles_file.getParent());
                                if (!lpt2 || (fe._DataRemoteaccountsFiles_custom_dest!=null && !lastparent2.equals(fe._DataRemoteaccountsFiles_custom_dest.getParent()))) {
                                    lastparent2 = fe._DataRemoteaccountsFiles_file.getParent();
                                    if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                        lastparent2 = fe._DataRemoteaccountsFiles_custom_dest.getParent();
                                    String td;
                                    td = FileUtils.appendPath(StartFolderTo, fe._DataRemoteaccountsFiles_file.getParentWithoutStartPath(StartFolder));
                                    if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                        td = fe._DataRemoteaccountsFiles_custom_dest.getParent();

                                    DataRemoteaccountsFiles fo = new DataRemoteaccountsFiles();
                                    fo.setIsDir(true);
                                    fo.setIsFile(false);
                                    fo.setPath(td);
                                    fo.updateFromPath();
                                    if ((TransferClientTarget.canChangePermissions(fo) && !TransferClientTarget.canRead(fo)) || (!TransferClientTarget.canChangePermissions(fo))) {
                                        try {
                                            TransferClientTarget.canWrite2(fo);
                                        } catch (Exception e2) { ;
                                        }
                                    }
                                    // The target parent record goes through the canWrite2 check
                                    // and then to createDirectory on the target client, before any
                                    // file is placed there.
                                    createDirectory(TransferListener, TransferClientTarget, td);
                                }

                                // download the file straight to the target
                                DataRemoteaccountsFiles localfile;
                                // With a custom destination the local path passed is empty, and
                                // downloadFile takes the directory from the destination's parent
                                // instead.
                                if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                    localfile = downloadFile(TransferLogger.context, TransferListener, TransferClientSource, "",fe, fe._DataRemoteaccountsFiles_custom_dest);
                                else
                                    localfile = downloadFile(TransferLogger.context, TransferListener, TransferClientSource, StartFolderTo, fe, null);

                                DataJobPartFile t = (DataJobPartFile) fe.clone();
                                t._DataRemoteaccountsFiles_file_local = localfile;
                                // The downloaded record serves as the local entry and, cloned, as
                                // the complete entry, because here the download is itself the
                                // final placement.
                                t._DataRemoteaccountsFiles_file_complete = (DataRemoteaccountsFiles) localfile.clone();
                                t.general_statistics_status = 2;
                                result.add(t);
                                break;
                            } else {

                                // download the file
                                DataRemoteaccountsFiles localfile = null;
                                // A source of type internal1 is used in place, with a clone of its
                                // entry as the local file; other sources are first downloaded into
                                // localdirectory below their start path.
                                if (!TransferClientSource.account.general_remoteaccounttype.startsWith("internal1")) {
                                    localfile = downloadFile(TransferLogger.context, TransferListener, TransferClientSource, localdirectory, fe, null);
                                } else {
                                    localfile = (DataRemoteaccountsFiles) fe._DataRemoteaccountsFiles_file.clone();
                                }


                                // create the directory if necessary
                                boolean lpt2 = lastparent2.equals(fe._DataRemoteaccountsFiles_file.getParent());
                                if (!lpt2 || (fe._DataRemoteaccountsFiles_custom_dest!=null && !lastparent2.equals(fe._DataRemoteaccountsFiles_custom_dest.getParent()))) {
                                    lastparent2 = fe._DataRemoteaccountsFiles_file.getParent();
                                    if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                        lastparent2 = fe._DataRemoteaccountsFiles_custom_dest.getParent();
                                    String td;
                                    td = FileUtils.appendPath(StartFolderTo, fe._DataRemoteaccountsFiles_file.getParentWithoutStartPath(StartFolder));
                                    if (fe._DataRemoteaccountsFiles_custom_dest!=null)
                                        td = fe._DataRemoteaccountsFiles_custom_dest.getParent();

                                    DataRemoteaccountsFiles fo = new DataRemoteaccountsFiles();
                                    fo.setIsDir(true);
                                    fo.setIsFile(false);
                                    fo.setPath(td);
                                    fo.updateFromPath();
                                    if ((TransferClientTarget.canChangePermissions(fo) && !TransferClientTarget.canRead(fo)) || (!TransferClientTarget.canChangePermissions(fo))) {
                                        try {
                                            TransferClientTarget.canWrite2(fo);
                                        } catch (Exception e2) { ;
                                        }
                                    }
                                    createDirectory(TransferListener, TransferClientTarget, td);
                                }

                                // upload the file
                                DataRemoteaccountsFiles af = uploadFile(TransferLogger.context, TransferListener, TransferClientTarget, localfile, fe._DataRemoteaccountsFiles_custom_dest!=null ? fe._DataRemoteaccountsFiles_custom_dest.getParent() : FileUtils.appendPath(StartFolderTo, fe._DataRemoteaccountsFiles_file.getParentWithoutStartPath(StartFolder)));


                                // The record's local entry is the downloaded or source file, and
                                // its complete entry is the record returned by uploadFile, whose
                                // parent is the target directory.
                                DataJobPartFile t = (DataJobPartFile) fe.clone();
                                t._DataRemoteaccountsFiles_file_local = localfile;
                                t._DataRemoteaccountsFiles_file_complete = af;

                                t.general_statistics_status = 2;
                                result.add(t);
                                // Only a temporary download is deleted; for an internal1 source,
                                // localfile is the source file's own path and must stay. The
                                // delete runs after the record is added, and its boolean result is
                                // not checked.
                                if (!TransferClientSource.account.general_remoteaccounttype.startsWith("internal1"))
                                    new File(localfile.getPath()).delete();
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // Same retry rules as the other two strategies.
                        Log.e("Copy file error ("+try_as+") 1", "Copy file error ("+try_as+") 1", e);
                        TransferLogger.broadcastUpdate("Copy file error ("+try_as+"): " + e.getMessage() + ".");

                        if (try_as!=retryAttempts && (FileThreadManager==null || FileThreadManager.running) && (StartSyncerSyncer==null || StartSyncerSyncer.running))
                            continue;

                        if (retryFail || (FileThreadManager!=null && !FileThreadManager.running) || (StartSyncerSyncer!=null && !StartSyncerSyncer.running)) {
                            throw new Exception(TransferLogger.context.getString(R.string.copy_error) + " - (" + try_as + "): " + e.getMessage());
                        } else {
                            DataJobPartFile t = (DataJobPartFile) fe.clone();
                            t.general_statistics_status = -1;
                            t.general_statistics_error_message = e.getMessage();
                            result.add(t);
                            break;
                        }
                    }
                }
            }

        }

        // Reached only when no entry aborted the batch; a count of zero is published after all
        // entries.
        TransferListener.publishCount(0,0);
        return result;
    }






    /**
     * Brings each entry of contenttodownload into localdirectory, keeping its path below
     * StartFolder. Each returned record's local and complete fields point to the same record. An
     * internal1 source needs no transfer: each record points at the source file with status 2, and
     * no count is published for it. Other sources are handled one entry at a time with the same
     * retry rules as copyFiles.
     */
    public static ArrayList<DataJobPartFile> downloadFiles(SyncWorker StartSyncerSyncer, FileManagerThread FileThreadManager, ProgressListener TransferListener, EventLogger TransferLogger, RemoteClient TransferClientSource, DataRemoteaccounts TransferSource, String StartFolder, String localdirectory, ArrayList<DataJobPartFile> contenttodownload, int retryAttempts, boolean retryFail) throws Exception {
        ArrayList<DataJobPartFile> result = new ArrayList<DataJobPartFile>();

        if (TransferSource.general_remoteaccounttype.startsWith("internal1")) {
            for (DataJobPartFile fe : contenttodownload) {
                DataJobPartFile t = (DataJobPartFile) fe.clone();
                t._DataRemoteaccountsFiles_file_local = fe._DataRemoteaccountsFiles_file;
                t._DataRemoteaccountsFiles_file_complete = t._DataRemoteaccountsFiles_file_local;
                t.general_statistics_status = 2;
                result.add(t);
            }
        } else {

            int counter = 1;
            String lastparent = "";
            for (DataJobPartFile fe : contenttodownload) {
                TransferListener.publishCount(counter, contenttodownload.size());
                counter++;
                for (int try_as=0; try_as<=retryAttempts; try_as++) {
                    try {
                        if (fe._DataRemoteaccountsFiles_file.isDirectory()) {
                            // map the directory to its local path
                            String CurrentFileNameP = FileUtils.appendPath(localdirectory, fe._DataRemoteaccountsFiles_file.getPathWithoutStartPath(StartFolder));
                            // Directories are not fetched; their record is only moved to the
                            // matching path under localdirectory through updateFromPath, and the
                            // folder is created only when downloadFile's mkdirs runs for a file
                            // inside it.
                            DataRemoteaccountsFiles fo = (DataRemoteaccountsFiles) fe._DataRemoteaccountsFiles_file.clone();
                            fo.updateFromPath(CurrentFileNameP);

                            DataJobPartFile t = (DataJobPartFile) fe.clone();
                            t._DataRemoteaccountsFiles_file_local = fo;
                            t._DataRemoteaccountsFiles_file_complete = t._DataRemoteaccountsFiles_file_local;
                            t.general_statistics_status = 2;
                            result.add(t);
                            break;
                        } else {
                            // prepare the parent directory when it changes
                            if (!lastparent.equals(fe._DataRemoteaccountsFiles_file.getParent())) {
                                // Each change of source parent gives the source client a
                                // createDirectory call on that parent before the file is
                                // downloaded.
                                lastparent = fe._DataRemoteaccountsFiles_file.getParent();
                                createDirectory(TransferListener, TransferClientSource, lastparent);
                            }

                            // download the file
                            DataRemoteaccountsFiles af = downloadFile(TransferLogger.context, TransferListener, TransferClientSource, localdirectory, fe, null);

                            DataJobPartFile t = (DataJobPartFile) fe.clone();
                            t._DataRemoteaccountsFiles_file_local = af;
                            t._DataRemoteaccountsFiles_file_complete = t._DataRemoteaccountsFiles_file_local;
                            t.general_statistics_status = 2;
                            result.add(t);
                            break;
                        }
                    } catch (Exception e) {
                        Log.e("Download file error ("+try_as+") 1", "Download file error ("+try_as+") 1", e);
                        TransferLogger.broadcastUpdate("Download file error ("+try_as+"): " + e.getMessage() + ".");

                        // Another attempt needs both workers running or absent. When attempts run
                        // out, the batch throws if retryFail is set or a worker has stopped;
                        // otherwise the entry gets status -1 with the message.
                        if (try_as!=retryAttempts && (FileThreadManager==null || FileThreadManager.running) && (StartSyncerSyncer==null || StartSyncerSyncer.running))
                            continue;
                        if (retryFail || (FileThreadManager!=null && !FileThreadManager.running) || (StartSyncerSyncer!=null && !StartSyncerSyncer.running)) {
                            throw new Exception(TransferLogger.context.getString(R.string.download_error) + " - (" + try_as + "): " + e.getMessage());
                        } else {
                            DataJobPartFile t = (DataJobPartFile) fe.clone();
                            t.general_statistics_status = -1;
                            t.general_statistics_error_message = e.getMessage();
                            result.add(t);
                            break;
                        }
                    }
                }
            }
        }

        TransferListener.publishCount(0,0);
        return result;
    }

    /**
     * Deletes each entry through deleteFile on the source client and returns one record per entry,
     * with status 2, or -1 and the message on failure. Unlike copyFiles and downloadFiles, worker
     * state is not checked, so every attempt is made even after a stop, and failures are only
     * broadcast, not logged. With retryFail set, the last failed attempt throws and later entries
     * are not processed.
     */
    public static ArrayList<DataJobPartFile> deleteFiles(SyncWorker StartSyncerSyncer, FileManagerThread FileThreadManager, ProgressListener TransferListener, EventLogger TransferLogger, RemoteClient TransferClientSource, String StartFolder, ArrayList<DataJobPartFile> contenttodelete, int retryAttempts, boolean retryFail) throws Exception {
        ArrayList<DataJobPartFile> result = new ArrayList<DataJobPartFile>();

        int counter = 1;
        for (DataJobPartFile fe : contenttodelete) {
            TransferListener.publishCount(counter, contenttodelete.size());
            counter++;
            for (int try_as = 0; try_as <= retryAttempts; try_as++) {
                try {
                    // delete the file on the server\drive
                    deleteFile(TransferListener, TransferClientSource, fe._DataRemoteaccountsFiles_file);
                    DataJobPartFile t = (DataJobPartFile) fe.clone();
                    t.general_statistics_status = 2;
                    result.add(t);
                    break;
                } catch (Exception e) {
                    TransferLogger.broadcastUpdate("Delete file error (" + try_as + "): " + e.getMessage() + ".");
                    // Earlier failed attempts only broadcast and fall through to the next try; the
                    // outcome is decided on the final attempt.
                    if (try_as == retryAttempts) {
                        if (!retryFail) {
                            DataJobPartFile t = (DataJobPartFile) fe.clone();
                            t.general_statistics_status = -1;
                            t.general_statistics_error_message = e.getMessage();
                            result.add(t);
                            break;
                        } else {
                            throw new Exception(TransferLogger.context.getString(R.string.delete_error) + " - (" + try_as + "): " + e.getMessage());
                        }
                    }
                }
            }
        }

        TransferListener.publishCount(0,0);
        return result;
    }


    /**
     * Recursively lists FileDir on the client, depth first, with each directory followed directly
     * by its own listing; a plain file yields an empty list. Only per-entry work is retried, while
     * an exception from changeDirectory or the client's listFiles call reaches the caller at once.
     * An entry that keeps failing is skipped unless retryFail is set, which makes the call throw.
     * A further attempt needs every supplied worker to be running, with null ones counting as
     * running.
     */
    public static ArrayList<DataRemoteaccountsFiles> listFiles(SyncWorker StartSyncer, FolderSyncer FolderSync, SortOptions sortop, FolderSyncer2 FolderSync2, FolderSyncer3 FolderSync3, FileManagerThread FileThreadManager, ProgressListener TransferListener, EventLogger TransferLogger, SyncRuleEngine FileScan, RemoteClient TransferClientSource, DataRemoteaccountsFiles FileDir, int retryAttempts, boolean retryFail) throws Exception {
        if (FileDir.isFile()) {
            return new ArrayList<DataRemoteaccountsFiles>();
        }

        ArrayList<DataRemoteaccountsFiles> result = new ArrayList<DataRemoteaccountsFiles>();

        TransferClientSource.changeDirectory(FileDir);



        // sort files at the start
        HashMap<String, DataRemoteaccountsFiles> lof = TransferClientSource.listFiles();
        ArrayList<DataRemoteaccountsFiles> la = new ArrayList<DataRemoteaccountsFiles>(lof.values());

        // The comparator returns 1 when only the left entry is a directory, so files sort before
        // directories. Entries of the same kind compare equal, and because Collections.sort is
        // stable they keep the map's iteration order. For a file f and a directory d, compare(d,
        // f) is 1 and the order is f, d.
        Collections.sort(la, new Comparator<DataRemoteaccountsFiles>() {
            @Override
            public int compare(DataRemoteaccountsFiles lhs, DataRemoteaccountsFiles rhs) {
                boolean ld = lhs.isDirectory();
                boolean rd = rhs.isDirectory();
                if (ld ^ rd)
                    return ld ^ false ? 1 : -1;
                else
                    return 0;
            }
        });

        for (DataRemoteaccountsFiles fe : la) {
            for (int try_as = 0; try_as <= retryAttempts; try_as++) {
                try {
                    // a file the rules reject is checked again on every attempt and never added
                    if (FileScan != null && !FileScan.matchesInclExcl(fe))
                        continue;

                    // The filter check comes first, so a directory the rules reject is neither
                    // added nor descended into.
                    if (fe.isFile()) {
                        result.add(fe);
                    } else if (fe.isDirectory()) {
                        result.add(fe);
                        // Every argument is passed through unchanged, so the same filter, retry
                        // limits and stop checks apply at each depth.
                        ArrayList<DataRemoteaccountsFiles> d1 = listFiles(StartSyncer, FolderSync, sortop, FolderSync2, FolderSync3, FileThreadManager, TransferListener, TransferLogger, FileScan, TransferClientSource, fe, retryAttempts, retryFail);
                        result.addAll(d1);
                    }
                    break;
                } catch (Exception e) {
                    TransferLogger.broadcastUpdate("List files error (" + try_as + "): " + e.getMessage() + ".");
                    if (try_as != retryAttempts && (StartSyncer==null || StartSyncer.running) && (FolderSync==null || FolderSync.context.running) && (sortop==null || sortop.job.running) && (FolderSync2==null || FolderSync2.ctx.running) && (FolderSync3==null || FolderSync3.context.running) && (FileThreadManager==null || FileThreadManager.running))
                        continue;
                    if (retryFail)
                        throw new Exception(TransferLogger.context.getString(R.string.list_error) + " - (" + try_as + "): " + e.getMessage());
                    break;
                }
            }
        }

        return result;
    }





    /**
     * Hands RemoteFile to canDeleteFile on the client; nothing is returned, so only an exception
     * signals a problem.
     */
    public static void deleteFile(ProgressListener TransferListener, RemoteClient TransferClientSource, DataRemoteaccountsFiles RemoteFile) throws Exception {
        TransferClientSource.canDeleteFile(RemoteFile);
    }

    /**
     * Builds a directory record for dir and passes it to the client's changeDirectory. The result
     * is always true, so callers learn of a problem only through an exception from updateFromPath
     * or changeDirectory.
     */
    public static boolean createDirectory(ProgressListener TransferListener, RemoteClient TransferClientSource, String dir) throws Exception {

        DataRemoteaccountsFiles fo = new DataRemoteaccountsFiles();
        fo.setIsDir(true);
        fo.setIsFile(false);
        fo.setPath(dir);
        fo.updateFromPath();

        TransferClientSource.changeDirectory(fo);


        return true;
    }






    /**
     * Expands the time tokens first. When fe is set, it then expands tokens built from the file:
     * date patterns for modification, creation and access times, size in readable and byte form,
     * owner, version, group, id, name parts, package name, permissions, type, path part count,
     * PID, UID, and content type, encoding and disposition. With fe null only the time tokens
     * change. Any Exception or Error ends the expansion and keeps what was replaced so far; a
     * getter returning null makes String.replace throw, which stops at that token.
     */
    @SuppressLint("NewApi")
    public static String replaceFileVariables(Context context, String rep, DataRemoteaccountsFiles fe) {
        try {
            rep = replaceTimeVariables(context, rep);

            if (fe!=null) {
                // Each family has its own prefix, so %file_created_yyyy% formats createdTime while
                // %file_lastmodified_yyyy% formats lastModified.
                rep = replaceDateFormatVariables(rep, "%file_lastmodified_", fe.lastModified());
                rep = replaceDateFormatVariables(rep, "%file_created_", fe.createdTime());
                rep = replaceDateFormatVariables(rep, "%file_accessed_", fe.accessedTime());

                // A 2048-byte file gives 2048 for %file_size_bytes%, while the readable form is
                // whatever FileUtils.formatSize returns for the same length.
                rep = rep.replace("%file_size_readable%", "" + FileUtils.formatSize(fe.length()));
                rep = rep.replace("%file_size_bytes%", "" + fe.length());


                rep = rep.replace("%file_owner_id%", fe.getOwnerID());
                rep = rep.replace("%file_owner_name%", fe.getOwnerName());

                rep = rep.replace("%file_version_id%", fe.getVersionID());
                rep = rep.replace("%file_version_name%", fe.getVersionName());

                rep = rep.replace("%file_group_id%", fe.getGroupID());
                rep = rep.replace("%file_group_name%", fe.getGroupName());

                rep = rep.replace("%file_id%", fe.getID());
                // %file_name% and %file_name_withoutextension% do not clash despite the shared
                // start, because each token includes its closing percent sign.
                rep = rep.replace("%file_name%", fe.getName());
                rep = rep.replace("%file_name_withoutextension%", fe.getNameWithoutExtension());
                rep = rep.replace("%file_extension%", fe.getExtension());
                rep = rep.replace("%file_packagename%", fe.getPackageName());


                rep = rep.replace("%file_permission_octal%", fe.getPermissionsOctal());
                rep = rep.replace("%file_permission_readable%", fe.getPermissionsReadable());

                rep = rep.replace("%file_type%", fe.getType());

                // Numeric values are turned into text by concatenation with an empty string before
                // they replace their tokens.
                rep = rep.replace("%file_path_partamount%", ""+ fe.getPathPartAmount());

                rep = rep.replace("%file_pid%", "" + fe.getPID());
                rep = rep.replace("%file_uid%", "" + fe.getUID());

                rep = rep.replace("%file_content_type%", fe.getContentType());
                rep = rep.replace("%file_content_encoding%", fe.getContentEncoding());
                rep = rep.replace("%file_content_disposition%", fe.getContentDisposition());
            }

        } catch (Exception e) {
        } catch (Error e) {}
        return rep;
    }




}
