/*
 * Backs up and restores three tables through the platform key/value backup stream: the group table
 * at MCPBackupUtils.URI_GRUOP, the city cache and the place cache. onBackup queries each content
 * URI in turn with one cursor variable, turns each result into bytes with an MCPBackupUtils XML
 * helper and writes it as one keyed entity. onRestore first reads every entity into its own byte
 * array and applies them only after the whole stream has been read, so a read failure restores
 * nothing. Group data is always written under the S60 key, but restore also accepts the plain key.
 */
package com.htc.mediamanager.backup;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.htc.lib1.frisbee.HtcBackupAgent;
import com.htc.mediamanager.Constants;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.location.CityCacheDbHelper;
import com.htc.mediamanager.providers.location.LocationBackupRestoreUtil;
import com.htc.mediamanager.providers.location.PlaceCacheDbHelper;

public class MCPBackupAgent extends HtcBackupAgent {

    private static final String THIS_TAG = "MCPBackupAgent";
    /**
     * Only read on restore, where it also stores Constants.PREFS_VALUE_BACKUP_SENSE55 under
     * "PREFS_KEY_BACKUP_SENSE" in the default shared preferences.
     */
    private static final String KEY_MCP_GROUP_TABLE = "key_mcp_group_table";
    private static final String KEY_MCP_GROUP_TABLE_S60 = "key_mcp_group_table_S60";
    private static final String KEY_CITY_TABLE = "key_city_table";
    private static final String KEY_PLACE_TABLE = "key_place_table";

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {
        LOG.D(THIS_TAG, String.format("DNABackupService onBackup+  thread id: %d", Thread.currentThread().getId()));

        ContentResolver cr = this.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = cr.query(MCPBackupUtils.URI_GRUOP, null , null, null, null);
            LOG.D(THIS_TAG, "cursor size = " + (cursor == null ? 0 : cursor.getCount()));
            byte[] mcp_data = MCPBackupUtils.toXML(cursor);
            // A null group result returns before any entity is written, so city and place data are
            // skipped as well; the finally block still closes the cursor.
            if(mcp_data == null){
                LOG.D(THIS_TAG, "onBackup- invalid mcp_data. skip backup");
                return;
            }
            data.writeEntityHeader(KEY_MCP_GROUP_TABLE_S60, mcp_data.length);
            data.writeEntityData(mcp_data, mcp_data.length);

            // backup city data
            LOG.V(THIS_TAG, "Backup city");
            // One variable holds all three cursors, so each must be closed before it is
            // reassigned; the finally block can only reach the last one.
            cursor.close();
            cursor = cr.query(CityCacheDbHelper.CONTENT_URI, null, null, null, null);
            LOG.D(THIS_TAG, "City cursor size = " + (cursor == null ? 0 : cursor.getCount()));
            byte[] city_data = MCPBackupUtils.cityDataToXML(cursor);
            // City and place entities are optional: a null result skips only that entity and the
            // next table is still backed up.
            if (city_data != null) {
                data.writeEntityHeader(KEY_CITY_TABLE, city_data.length);
                data.writeEntityData(city_data, city_data.length);
                LOG.D(THIS_TAG, "City data size: " + city_data.length);
            }
            // back place data
            LOG.V(THIS_TAG, "Backup place");
            cursor.close();
            cursor = cr.query(PlaceCacheDbHelper.CONTENT_URI, null, null, null, null);
            LOG.D(THIS_TAG, "cursor size = " + (cursor == null ? 0 : cursor.getCount()));
            byte[] place_data = MCPBackupUtils.placeDataToXML(cursor);
            if (place_data != null) {
                data.writeEntityHeader(KEY_PLACE_TABLE, place_data.length);
                data.writeEntityData(place_data, place_data.length);
                LOG.D(THIS_TAG, "Place data size: " + place_data.length);
            }
            cursor.close();
            // end of city/place data backup
        }
        catch (Exception e) {
            // Any exception ends the backup at that point, and entities written before it are not
            // undone here.
            e.printStackTrace();
            LOG.E(THIS_TAG, "onBackup write data fail");
        }
        finally {
            // Covers the early return and the exception path, where the current cursor is still
            // open.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        LOG.D(THIS_TAG, "onBackup-");
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) {
        LOG.D(THIS_TAG, String.format("DNABackupService onRestore+  thread id: %d", Thread.currentThread().getId()));

        // Collected during the loop and applied after it, so restore order is always group, city,
        // place, whatever order the stream has.
        byte[] mcp_data = null;
        byte[] city_data = null;
        byte[] place_data = null;
        try{
            while(data.readNextHeader()){
                String key = data.getKey();
                LOG.D(THIS_TAG, "onRestore key = " + key);
                // Both group keys assign mcp_data, so if a stream held both, the one read later
                // would be restored.
                if(key.equals(KEY_MCP_GROUP_TABLE_S60)){
                    mcp_data = MCPBackupUtils.extractData(data);
                } else if(key.equals(KEY_MCP_GROUP_TABLE)) {
                    mcp_data = MCPBackupUtils.extractData(data);

                    // Set shared preference
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    if(prefs != null){
                        SharedPreferences.Editor editor = prefs.edit().putInt("PREFS_KEY_BACKUP_SENSE", Constants.PREFS_VALUE_BACKUP_SENSE55);
                        editor.apply();
                    }
                } else if (key.equals(KEY_CITY_TABLE)) {
                    city_data = MCPBackupUtils.extractData(data);
                    // Keys that match no branch are ignored and the loop moves on to the next
                    // header.
                    LOG.D(THIS_TAG, "City data size: " + city_data.length);
                } else if (key.equals(KEY_PLACE_TABLE)) {
                    place_data = MCPBackupUtils.extractData(data);
                    LOG.D(THIS_TAG, "Place data size: " + place_data.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.E(THIS_TAG, "onRestore- extract data fail");
            // Returning here drops any entities already extracted, so a partly read stream
            // restores no table.
            return;
        }

        if (mcp_data != null) {
            MCPBackupUtils.restoreMCPGroupTable(this, mcp_data);
        } else {
            LOG.W(THIS_TAG, "onRestore- invalid mcp_data. skip restore");
        }
        if (city_data != null) {
            // The same modified flag is set for city and for place, before each table is written.
            LocationBackupRestoreUtil.setLocationCacheContentModified(getApplicationContext(), true);
            LOG.V(THIS_TAG, "Restore city data.");
            MCPBackupUtils.restoreCityTable(this, city_data);
        } else {
            LOG.W(THIS_TAG, "onRestore- invalid city data. skip restore!");
        }
        if (place_data != null) {
            LocationBackupRestoreUtil.setLocationCacheContentModified(getApplicationContext(), true);
            LOG.V(THIS_TAG, "Restore place data.");
            MCPBackupUtils.restorePlaceTable(this, place_data);
        } else {
            LOG.W(THIS_TAG, "onRestore- invalid place data. skip restore!");
        }

        LOG.D(THIS_TAG, "onRestore-");
    }
}
