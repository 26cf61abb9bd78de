/*
 * Lists countries with their dialing codes from VTPhoneNumUtils and returns the tapped entry's
 * code, prefixed with "+", in the result intent. A SectionIndexer maps the 27 characters "A" to
 * "Z" plus "!" to list positions and back, using each entry's index character, so the
 * IndexableListView index bar can jump through the list. Both directions of the mapping account
 * for list header views. The adapter and the indexer read the same mTotalDatas list, which
 * onCreate fills only after the adapter is attached.
 */
package com.mi.suliao.business.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.mi.suliao.R;
import com.mi.suliao.business.utils.VTPhoneNumUtils;
import com.mi.suliao.business.view.VoipTitleBar;
import com.mi.suliao.business.view.listview.IndexableListView;

import java.util.List;

public class CountryCodeSelectorActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private IndexableListView countryCodeListView;
    private CountryCodeDataAdapter mAdapter;
    /**
     * Shared by the adapter and the indexer; it is null until the end of onCreate, and both treat
     * null as no data.
     */
    private List<VTPhoneNumUtils.CountryPhoneNumData> mTotalDatas;
    private VoipTitleBar titleBar;

    private SectionIndexer mSectionIndexer = new SectionIndexer() {

        @Override
        public Object[] getSections() {
            // Builds one single-character section for each character, 27 in all, with "!" last.
            String[] sections = new String["ABCDEFGHIJKLMNOPQRSTUVWXYZ!".length()];
            for(int i=0;i<"ABCDEFGHIJKLMNOPQRSTUVWXYZ!".length();i++) {
                sections[i] = String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ!".charAt(i));
            }
            return sections;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            // Walks backward from the requested section to the nearest one that has an entry,
            // returning that entry's first list index plus the header count.
            if (mTotalDatas != null) {
                for (int currentSection = sectionIndex; currentSection >= 0; currentSection--) {
                    // Section 0 returns position 0 without searching, so "A" always jumps to the
                    // very top, headers included.
                    if (currentSection == 0 ) {
                        sectionIndex= currentSection;
                        return sectionIndex;
                    }else {
                        for (int j = 0; j < mTotalDatas.size(); j++) {
                            VTPhoneNumUtils.CountryPhoneNumData countryCode = mTotalDatas.get(j);
                            char firstLetter = countryCode.index;
                            // The match ignores case. Example: for 'C' (section 2) with no C
                            // entries and the first B entry at list index 5 with one header, the
                            // result is 6.
                            if (String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ!".charAt(currentSection)).equalsIgnoreCase(String.valueOf(firstLetter))) {
                                sectionIndex = j + countryCodeListView.getHeaderViewsCount();//考虑到有header
                                return sectionIndex;
                            }
                        }
                    }
                }
            }
            // Also reached when mTotalDatas is null.
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            int sectionIndex = position;
            // A header row maps to a section equal to its own position.
            if (position < countryCodeListView.getHeaderViewsCount()) {
                sectionIndex = position;
            } else if (mTotalDatas == null || mTotalDatas.isEmpty()) {
                sectionIndex = 0;
            } else {
                VTPhoneNumUtils.CountryPhoneNumData countryCode;
                countryCode = mTotalDatas.get(position - countryCodeListView.getHeaderViewsCount());
                char firstLetter = countryCode.index;
                // Unlike the lookup above, indexOf is case-sensitive, and it gives -1 for a
                // character that is not in the section string.
                sectionIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ!".indexOf(firstLetter);
            }
            return sectionIndex;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_code_selector);

        titleBar = (VoipTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.select_country_or_region);

        countryCodeListView =  (IndexableListView) findViewById(R.id.country_code_list);
        countryCodeListView.setDivider(null);
        mAdapter = new CountryCodeDataAdapter(this);
        countryCodeListView.setAdapter(mAdapter);
        countryCodeListView.setSectionIndexer(mSectionIndexer);
        countryCodeListView.enableHighlightIndexBar(true);//设置可以显示A,B,C等section
        countryCodeListView.setOnItemClickListener(this);

        // Assigned after setAdapter, but getCount and getItem read the field on every call, so the
        // adapter picks up the list the next time the view asks.
        mTotalDatas = VTPhoneNumUtils.getCountryPhoneNumDataList();
    }

    @Override
    protected String getTag() {
        return getClass().getName();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent result = new Intent();
        VTPhoneNumUtils.CountryPhoneNumData countryPhoneNumData = (VTPhoneNumUtils.CountryPhoneNumData)parent.getAdapter().getItem(position);
        // A countryCode of "44" gives "+44", the same format shown in each row.
        result.putExtra("selected_country_code", String.format("+%1$s",countryPhoneNumData.countryCode));
        setResult(RESULT_OK, result);
        finish();
    }

    public class CountryCodeDataAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public CountryCodeDataAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mTotalDatas == null ? 0 : mTotalDatas.size();        }

        @Override
        public Object getItem(int position) {
            return mTotalDatas == null ? null : mTotalDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A position past the data returns the recycled view unchanged, which may be null.
            if (position >= getCount()) {
                return convertView;
            }

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.country_code_item, null);
                ViewHolder holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.country_name);
                holder.code = (TextView) convertView.findViewById(R.id.country_code);
                // The holder is stored under the layout id key so that the untyped tag set below
                // can hold the data item separately.
                convertView.setTag(R.layout.country_code_item, holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag(R.layout.country_code_item);
            // Clears both texts first, so a recycled row never keeps the previous entry's text
            // when the item is null.
            resetViewHolder(holder);

            VTPhoneNumUtils.CountryPhoneNumData countryPhoneNumData = (VTPhoneNumUtils.CountryPhoneNumData) getItem(position);

            convertView.setTag(countryPhoneNumData);

            if (countryPhoneNumData != null) {
                holder.name.setText(countryPhoneNumData.countryName);
                holder.code.setText(String.format("+%1$s", countryPhoneNumData.countryCode));
            }

            return convertView;
        }

        void resetViewHolder(ViewHolder holder) {
            holder.name.setText("");
            holder.code.setText("");
        }

        class ViewHolder
        {
            public TextView name;
            public TextView code;
        }
    }
}
