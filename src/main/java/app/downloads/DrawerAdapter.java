/*
 * Adapter for the drawer list; each row's TextView shows the item's title with its icon drawn at
 * the start side.
 */
package app.downloads;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.moldovian.cocklebur.harmony.R;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer: the item's icon beside its title.
 */
public final class DrawerAdapter extends ItemAdapter<DrawerItem> {

    public DrawerAdapter(Context context, ArrayList<DrawerItem> items) {
        super(R.layout.drawer_row);
        // The given list is kept, not copied, so later changes to it show after
        // notifyDataSetChanged.
        this.items = items;
    }

    @Override
    protected ViewHolder<DrawerItem> createViewHolder(final View view) {
        return new ViewHolder<DrawerItem>() {
            @Override
            protected void bindItem(DrawerItem item, int position) {
                // The view is the one captured in createViewHolder, so each bind looks up this
                // row's own TextView.
                TextView title = (TextView) view.findViewById(R.id.drawer_row_title);
                title.setText(item.title);
                title.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
            }
        };
    }
}
