/*
 * Backs a drop-down list of linked cloud services whose checkboxes choose which sources are shown.
 * updateDropList rebuilds the list as an "All Sources" entry of type 1 followed by the services
 * sorted by name. updateFilterStatus and onListItemClick set each entry's filtered flag, and
 * getFilterStatus, isMultipleSources and getBeShownLinkedServices read those flags back. Service
 * types are combined as bit masks with OR, and both getBeShownLinkedServices methods start from
 * bit 1. mList, mContext and mInflater come from AdapterBaseDropList.
 */
package com.htc.album.AlbumMain;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.CloudServiceData;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.mediamanager.ServiceObject;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.widget.AdapterBaseDropList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DrawerDropListAdapter extends AdapterBaseDropList<CloudServiceData> {
    private static final String TAG = "DrawerDropListAdapter";
    
    
    /**
     * Orders entries by name with String.compareTo, so the comparison is case-sensitive. A null
     * entry or null name compares equal, and because Collections.sort is stable, equal entries
     * keep their input order.
     */
    private Comparator<CloudServiceData> mListComparator = new Comparator<CloudServiceData>() {

        @Override
        public int compare(CloudServiceData lhs, CloudServiceData rhs) {
            int result = 0;
            
            if(lhs != null && rhs !=null) {
                String name1 = lhs.getName();
                String name2 = rhs.getName();
                
                if(name1 != null && name2 != null) {
                    result = name1.compareTo(name2);
                }
            }
            
            return result;
        }
    };
    
    public DrawerDropListAdapter(Context context) {
        super(context);
    }

    @Override
    public void doPrepareDropList() {
        // The initial list holds only the all-sources entry of type 1, with no service object
        // behind it.
        mList.add(new CloudServiceData(mContext, 1, null));
    }
    
    
    public void updateDropList(ArrayList<ServiceObject> cloudLinkedServices) {
        if(Constants.DEBUG) {
            Log.d(TAG, "[HTCAlbum][DrawerDropListAdapter][updateDropList]");
        }        
        
        if(null == mList) {
            Log.w2(TAG, "[HTCAlbum][DrawerDropListAdapter][updateDropList] skip");
            return;
        }
        
        
        // The list is cleared before the size checks, so null or empty input leaves it fully
        // empty, without even the all-sources entry.
        mList.clear();

        
        int cloudLinkedServicesSize = 0;
        
        if(null != cloudLinkedServices) {
            cloudLinkedServicesSize = cloudLinkedServices.size();
        }
        
        if(0 == cloudLinkedServicesSize) {
            return;
        }
        
        
        
        ArrayList<CloudServiceData> tempList = new ArrayList<CloudServiceData>(cloudLinkedServicesSize);
        
        for(int index = 0; index < cloudLinkedServicesSize; index ++) {
            ServiceObject item = cloudLinkedServices.get(index);
            // Null services are skipped, so the list can end up shorter than the input.
            if(null != item) {                
                int serviceType = item.getType();
                CloudServiceData cloudServiceData = new CloudServiceData(mContext, serviceType, item);
                tempList.add(cloudServiceData);
            }
        }
        
        Collections.sort(tempList, mListComparator);
        
        // The all-sources entry is inserted at index 0 after sorting so it stays first regardless
        // of name; isMultipleSources skips exactly that index.
        mList.add(new CloudServiceData(mContext, 1, null));
        mList.addAll(tempList);

    }
    
    
    /**
     * True when at least one entry after index 0 is not filtered. Example: [all, A filtered, B
     * shown] gives true; with B filtered too, the result is false.
     */
    public boolean isMultipleSources() {
        boolean result = false;
        
        if(mList != null) {
            final int size = getCount();
            if(size > 1) { //skip the first item (all sources)
                for(int index = 1; index < size; index ++) {
                    CloudServiceData item = getItem(index);
                    if(item != null && (! item.isFiltered())) {
                        result = true;
                        break;
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Marks an entry shown when its type shares a bit with beShownServices and hidden otherwise.
     * Example: mask 6 (binary 110) shows types 2 and 4 and hides type 8. The all-sources entry of
     * type 1 is hidden unless bit 1 is set.
     */
    public void updateFilterStatus(int beShownServices) {
        if(Constants.DEBUG) {
            Log.d(TAG, "[HTCAlbum][DrawerDropListAdapter][updateFilterStatus]");
        }        
        
        if(null == mList) {
            Log.w2(TAG, "[HTCAlbum][DrawerDropListAdapter][updateFilterStatus] skip");
            return;
        }
        
        
        final int size = getCount();
        
        for(int index = 0; index < size; index ++) {
            
            CloudServiceData item = getItem(index);
            if(null != item) {
                int itemType = item.getType();
                
                if((itemType & beShownServices) != 0x0) {
                    item.setFiltered(false, true);
                } else {
                    item.setFiltered(true, true);
                }
            }
        }
    }
    
    
    /**
     * Starts from 1 and ORs in every entry type that overlaps beShownServices. Example: entries of
     * types 1, 2 and 8 with mask 6 give 1 | 2 = 3. A null list returns 1.
     */
    public int getBeShownLinkedServices(int beShownServices) {
        int beShownLinkedServices = 1;
        
        if(null == mList) {
            Log.w2(TAG, "[HTCAlbum][DrawerDropListAdapter][getBeShownLinkedServices] skip");
            return beShownLinkedServices;
        }
            
        final int size = getCount();
        
        for(int index = 0; index < size; index ++) {
            
            CloudServiceData item = getItem(index);
            if(null != item) {
                int itemType = item.getType();
                
                if((itemType & beShownServices) != 0x0) {
                    beShownLinkedServices |= itemType;
                }
            }
        }
        
        return beShownLinkedServices;
    }
    
        
    /**
     * Starts from 1 as well, but reads the filter flags from the ServiceObject list rather than
     * from the adapter entries. Example: type 2 unfiltered and type 4 filtered give 1 | 2 = 3.
     */
    public static int getBeShownLinkedServices(ArrayList<ServiceObject> linkedServices) {
        int result = 1;
        
        if(null != linkedServices) {
            int size = linkedServices.size();
            
            for(int index = 0; index < size; index ++) {
                ServiceObject linkedService = linkedServices.get(index);
                if(linkedService.isFiltered() == false) {
                    result |= linkedService.getType();
                }
            }
        }
        
        return result;
    }
    
    
    public void onListItemClick(View view, int position) {
        
        // Ignores negative or out-of-range positions and a null view or list; clicks on the
        // all-sources entry are skipped below, so its checkbox never toggles.
        if(position < 0 || null == view || null == mList) {
            return;
        }
        
        int count = getCount();
        if(0 == count || position >= count) {
            return;
        }
        
        CloudServiceData item = getItem(position);
        if(null != item && item.getType() != 1) {
            HtcCheckBox listItemBox = (HtcCheckBox)view.findViewById(R.id.check_box);
            
            if(listItemBox != null) {
                // The filtered flag is set to the opposite of the new checked state, keeping
                // getView's rule that checked means shown. The row's checkbox is updated directly
                // rather than through getView.
                boolean newChecked = ! listItemBox.isChecked();
                item.setFiltered(newChecked? false : true, false);
                listItemBox.setChecked(newChecked);
            }
        }

    }

    
    /**
     * Result holder for getFilterStatus. Its setters are private but reachable from the enclosing
     * adapter under Java nesting rules. The two masks hold the ORed types of services whose filter
     * was changed to shown or to hidden.
     */
    public static class FilterStatus {
        boolean mIsModified = false;
        int mModifiedToShownServices = 0;
        int mModifiedToHiddenServices = 0;
        
        
        private void setModified(boolean isModified) {
            mIsModified = isModified;
        }
        
        public boolean isModified() {
            return mIsModified;
        }
        
        
        private void setModifiedToShownServices(int modifiedToShownServices) {
            mModifiedToShownServices = modifiedToShownServices;
        }
        
        public int getModifiedToShownServices() {
            return mModifiedToShownServices;
        }
        
        
        private void setModifiedToHiddenServices(int modifiedToHiddenServices) {
            mModifiedToHiddenServices = modifiedToHiddenServices;
        }
        
        public int getModifiedToHiddenServices() {
            return mModifiedToHiddenServices;
        }
    }
    
    
    /**
     * Visits each entry whose filter was modified and adds its type to the shown or hidden mask
     * according to its current flag. Example: type 2 modified and now shown, type 4 modified and
     * now hidden, and type 8 unmodified give modified true, shown 2, hidden 4. A null list returns
     * an unmodified status with both masks 0.
     */
    public FilterStatus getFilterStatus() {
        FilterStatus filterStatus = new FilterStatus();
        
        
        if(null == mList) {
            Log.w2(TAG, "[HTCAlbum][DrawerDropListAdapter][getFilterStatus] skip");
            return filterStatus;
        }
        
        
        boolean isModified = false;
        int modifiedToShownServices = 0;
        int modifiedToHiddenServices = 0;

        

        final int size = getCount();
        
        for(int index = 0; index < size; index ++) {
            
            CloudServiceData item = getItem(index);
            if(null != item && item.isFilterModified()) {
                isModified = true;
                
                int itemType = item.getType();
                if(item.isFiltered() == false) {
                    modifiedToShownServices |= itemType;
                } else {
                    modifiedToHiddenServices |= itemType;
                }
            }
        }
        
        
        filterStatus.setModified(isModified);
        filterStatus.setModifiedToHiddenServices(modifiedToHiddenServices);
        filterStatus.setModifiedToShownServices(modifiedToShownServices);
        
        return filterStatus;
    }
    
    
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        
        
        // Inflates the dark popup row only when there is no recycled view; a recycled row is
        // relabeled below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.common_gallery_htc_list_item_popup_2text_dark, parent, false);
        }
        
        
        CloudServiceData item = getItem(pos);
        if(null != convertView && null != item) {                  
            
            HtcListItem2LineText listItemContent = (HtcListItem2LineText)convertView.findViewById(R.id.text);
            
            if(listItemContent != null) {
                listItemContent.setSecondaryTextVisibility(View.GONE);
                listItemContent.setPrimaryTextStyle(R.style.darklist_primary_m);
                
                
                String text = item.getName();
                listItemContent.setPrimaryText(text);
            }
            

            HtcCheckBox listItemBox = (HtcCheckBox)convertView.findViewById(R.id.check_box);
            if(listItemBox != null) {
                int itemType = item.getType();
                
                // The all-sources row is always checked and disabled. Other rows are checked
                // exactly when not filtered, which matches onListItemClick.
                if(itemType == 1) {
                    // "All Sources"
                    listItemBox.setEnabled(false);
                    listItemBox.setChecked(true);
                    
                } else {
                    listItemBox.setEnabled(true);
                    listItemBox.setChecked(item.isFiltered() ? false :true);
                }
            }
        }
        
        return convertView;
    }
}
