/*
 * Shows a single-choice list whose rows carry a label, an optional icon and an on/off radio image.
 * setItems replaces the icons, labels and selected position together. labels sets the row count,
 * and a non-null icons array needs an entry for each label because getView reads icons[i]. getView
 * picks the layout by whether icons is present and shows the radio on only at selectedIndex.
 */
package com.midador.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midador.languagematcher.R;

public class RadioAdapter extends BaseAdapter {

    private int[] icons;
    private String[] labels;
    /**
     * Position drawn with the radio on; a value matching no position, such as -1, leaves every
     * radio off.
     */
    private int selectedIndex;
    private RadioLabelFormatter labelFormatter;

    public RadioAdapter(
            int[] icons,
            String[] labels,
            int selectedIndex,
            RadioLabelFormatter labelFormatter) {
        this.labelFormatter = labelFormatter;
        setItems(icons, labels, selectedIndex);
    }

    /**
     * Replaces all three at once without calling notifyDataSetChanged.
     */
    public void setItems(int[] icons, String[] labels, int selectedIndex) {
        this.icons = icons;
        this.labels = labels;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return labels.length;
    }

    @Override
    public Object getItem(int i) {
        return labels[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View row, ViewGroup viewGroup) {
        RadioViewHolder mh;
        // The layout depends on icons when the row is inflated; in text-only rows mh.icon stays
        // null, so a recycled row of the other kind is inflated anew.
        if (row == null || (icons != null) != (((RadioViewHolder) row.getTag()).icon != null)) {
            mh = new RadioViewHolder();
            if (icons != null) {
                row = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.row_radio_img_txt, viewGroup, false);
                mh.icon = (ImageView) row.findViewById(R.id.iv_image);
            } else {
                row = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.row_radio_txt, viewGroup, false);
            }
            mh.label = (TextView) row.findViewById(R.id.tv_label);
            mh.radioIcon = (ImageView) row.findViewById(R.id.iv_onoff);
            row.setTag(mh);
        } else {
            mh = (RadioViewHolder) row.getTag();
        }

        if (icons != null) {
            mh.icon.setImageResource(icons[i]);
        }
        // The formatter, fixed at construction, gets the raw label and position and supplies the
        // shown text.
        if (labelFormatter != null) {
            mh.label.setText(labelFormatter.formatLabel(labels[i], i));
        } else {
            mh.label.setText(labels[i]);
        }
        // Compared against the raw label, not the formatted text, so a formatter cannot change
        // which row is treated as the more entry.
        if ("##more".equals(labels[i])) {
            // the "more" entry keeps its radio slot but hides it
            mh.radioIcon.setVisibility(View.INVISIBLE);
        } else {
            mh.radioIcon.setVisibility(View.VISIBLE);
            if (selectedIndex == i) {
                mh.radioIcon.setImageResource(R.drawable.ic_radio_on);
            } else {
                mh.radioIcon.setImageResource(R.drawable.ic_radio_off);
            }
        }
        return row;
    }
}
