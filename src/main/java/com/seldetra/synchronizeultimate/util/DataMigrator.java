/*
 * Rewrites a deserialized DataSaveAll in place so that data saved under an older format version
 * has the fields and values the current code expects. needsMigration tells a caller whether a
 * version has a step at all. migrateData applies the single step keyed to that exact version and
 * returns the same object. Steps are not chained: data at version 13 gets only the version 13 step
 * and never the 18 or 20 steps.
 */
package com.seldetra.synchronizeultimate.util;

import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveAll;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesNotification;

public class DataMigrator {

    /**
     * Applies the migration step for the given data version to the loaded data.
     *
     * @param data The DataSaveAll object to migrate.
     * @param dataVersion The version at which this data was saved.
     * @return The migrated DataSaveAll object.
     */
    public static DataSaveAll migrateData(DataSaveAll data, int dataVersion) {
        // Any Exception or Error stops the migration and the object is returned as it is. Changes
        // already made to earlier entries stay, because everything is edited in place.
        try {
            // Version 13: remote accounts of type "amazons31" are renamed to "s31_amazon1". An
            // account with no destination host takes it from its stored _amazons3_endpoint.
            if (dataVersion == 13) {
                for (DataRemoteaccounts dra : data._data_remoteaccounts) {
                    if (dra.general_remoteaccounttype.equals("amazons31")) {
                        dra.general_remoteaccounttype = "s31_amazon1";
                        // Both null and an empty string count as missing here; a host that is
                        // already set is kept.
                        if (dra._dest_host == null || dra._dest_host.equals("")) {
                            dra._dest_host = dra._amazons3_endpoint;
                        }
                    }
                }
            }

            // Version 18: every profile gets _sync_folder_empty set to true. Each notification's
            // combined type is split into the type "stopped" plus four yes/no flags, where an
            // empty string marks a flag that the old type said nothing about.
            if (dataVersion == 18) {
                for (DataSyncprofiles sp : data._data_syncprofiles) {
                    sp._sync_folder_empty = true;
                    for (DataSyncprofilesNotification one : sp.general_data_notifications) {
                        if (one.general_type.equals("stopped_ok")) {

                            one.general_type = "stopped";
                            one.general_syncprofile_did_error = "no";
                            one.general_syncprofile_did_cancelled = "no";
                            one.general_syncprofile_did_something = "yes";
                            one.general_syncprofile_did_allowedtorun = "yes";

                        } else if(one.general_type.equals("stopped_error")) {

                            // For example, "stopped_error" becomes "stopped" with error "yes" and
                            // cancelled "no", and the did-something and allowed-to-run flags are
                            // left empty.
                            one.general_type = "stopped";
                            one.general_syncprofile_did_error = "yes";
                            one.general_syncprofile_did_cancelled = "no";
                            one.general_syncprofile_did_something = "";
                            one.general_syncprofile_did_allowedtorun = "";

                        } else if(one.general_type.equals("stopped_cancelled")) {

                            one.general_type = "stopped";
                            one.general_syncprofile_did_error = "no";
                            one.general_syncprofile_did_cancelled = "yes";
                            one.general_syncprofile_did_something = "";
                            one.general_syncprofile_did_allowedtorun = "";

                        } else if(one.general_type.equals("stopped_didsomething")) {

                            one.general_type = "stopped";
                            one.general_syncprofile_did_error = "no";
                            one.general_syncprofile_did_cancelled = "no";
                            one.general_syncprofile_did_something = "yes";
                            one.general_syncprofile_did_allowedtorun = "";

                        } else if(one.general_type.equals("notallowedtorun")) {

                            // Only the allowed-to-run flag carries information here; the other
                            // three are cleared.
                            one.general_type = "stopped";
                            one.general_syncprofile_did_error = "";
                            one.general_syncprofile_did_cancelled = "";
                            one.general_syncprofile_did_something = "";
                            one.general_syncprofile_did_allowedtorun = "no";

                        } else {

                            // Any other type keeps its name, and all four flags are set to empty
                            // strings so that none of them is left unset after this step.
                            one.general_syncprofile_did_error = "";
                            one.general_syncprofile_did_cancelled = "";
                            one.general_syncprofile_did_something = "";
                            one.general_syncprofile_did_allowedtorun = "";

                        }
                    }
                }
            }
            else if (dataVersion == 20) {
                // Version 20: every profile gets _sync_file_empty set to true. This else only
                // pairs with the version 18 test, and since the versions are distinct values the
                // two branches never both apply.
                for (DataSyncprofiles sp : data._data_syncprofiles) {
                    sp._sync_file_empty = true;
                }
            }
        } catch (Exception | Error e) {
            // Ignore; the data is returned as it is.
        }
        return data;
    }

    /**
     * Whether data saved at the given version needs migrating.
     */
    public static boolean needsMigration(int dataVersion) {
        // Must list exactly the versions that migrateData handles; any other value means that no
        // step exists.
        return dataVersion == 13 || dataVersion == 18 || dataVersion == 20;
    }
}
