package app.downloads;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List adapter over an ArrayList of items: each row is inflated once from the given layout and
 * keeps a ViewHolder in its tag, which binds the item of the row's position.
 */
public abstract class ItemAdapter<T> extends BaseAdapter {

    public ArrayList<T> items = new ArrayList<>();
    private final int layoutRes;

    protected ItemAdapter(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public ArrayList<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            convertView.setTag(createViewHolder(convertView));
        }
        ((ViewHolder<T>) convertView.getTag()).bindItem(getItem(position), position);
        return convertView;
    }

    protected abstract ViewHolder<T> createViewHolder(View view);

    public abstract static class ViewHolder<T> {
        protected abstract void bindItem(T item, int position);
    }
}
