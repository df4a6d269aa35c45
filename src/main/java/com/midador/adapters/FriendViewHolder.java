/*
 * Caches one row_frnd row's views, including the delete icon, for FriendAdapter's recycling.
 */
package com.midador.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class FriendViewHolder {
    View personLayout;
    ImageView sexIcon;
    ImageView flagIcon;
    TextView ageText;
    TextView nameText;
    ImageView deleteIcon;
}
