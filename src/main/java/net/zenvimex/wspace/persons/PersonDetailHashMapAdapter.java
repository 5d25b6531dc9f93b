/*
 * Serves a list of person items to a list view and filters it by name. The constructor stores the
 * given list both as the shown list (mDataList) and as the source for filtering
 * (mFilteredDataList), and creates the single ValueFilter up front. Filtering always starts from
 * that source list, so each new constraint searches all items rather than the previous result.
 * publishResults then swaps the shown list, which getCount and getItem read.
 */
package net.zenvimex.wspace.persons;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.zenvimex.wspace.helpers.ListItemStub;

public class PersonDetailHashMapAdapter extends BaseAdapter implements Filterable {
    private String[] mKeys;
    private HashMap<String, ListItemStub> mData = new HashMap<String, ListItemStub>();
    private List<ListItemStub> mDataList;
    private List<ListItemStub> mFilteredDataList;
    private ValueFilter valueFilter;



    public PersonDetailHashMapAdapter(List<ListItemStub> personsList) {
        mDataList = personsList;
        mFilteredDataList = mDataList;
        // Called only to create the filter right away; the returned instance is already stored in
        // valueFilter.
        getFilter();
    }

    @Override
    public int getCount() {
        return mDataList.size();
    }

    @Override
    public ListItemStub getItem(int position) {
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int arg0) {
        // The row position doubles as the item id.
        return arg0;
    }

    @Override
    public View getView(int pos, View listItem, ViewGroup parent) {
        return listItem;
    }

    @Override
    public Filter getFilter() {
        // Created once and reused for every later getFilter call.
        if(valueFilter==null) {
            valueFilter=new ValueFilter();
        }
        return valueFilter;
    }

    private class ValueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results=new FilterResults();
            // Case-insensitive substring match on getName, e.g. the constraint "ski" matches any
            // name containing "SKI" once upper-cased. Each match is copied into a new
            // PersonListItem with 0 as the last argument, so every item in the source list must be
            // a PersonListItem or the cast fails.
            if(constraint!=null && constraint.length()>0){
                ArrayList<ListItemStub> filterList = new ArrayList<>();
                for(int i=0;i<mFilteredDataList.size();i++){
                    if((mFilteredDataList.get(i).getName().toUpperCase())
                            .contains(constraint.toString().toUpperCase())){
                        PersonListItem filterPerson = new PersonListItem(
                                mFilteredDataList.get(i).getId(),
                                ((PersonListItem) mFilteredDataList.get(i)).getForename(),
                                ((PersonListItem) mFilteredDataList.get(i)).getSurname(),
                                ((PersonListItem) mFilteredDataList.get(i)).getImage(),
                                0
                        );
                        filterList.add(filterPerson);
                    }
                }
                results.count=filterList.size();
                results.values=filterList;
            }else{
                results.count=mFilteredDataList.size();
                results.values=mFilteredDataList;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Filter calls this on the UI thread. It replaces the list that getCount and getItem
            // read, then tells the view to redraw.
            mDataList=(ArrayList<ListItemStub>)results.values;
            notifyDataSetChanged();
        }


    }

}
