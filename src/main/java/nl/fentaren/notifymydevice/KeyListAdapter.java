/*
 * Backs a list view with subscription rows held in a raw List, where each element is cast to
 * ServerApi.Subscription. getView reuses recycled row views through a ViewHolder kept in the
 * view's tag, then fills in the name, the description, the enabled checkbox and a type icon.
 * Checkbox clicks and delete clicks are forwarded to a KeyActionListener. The login name captured
 * at construction decides whether a type-3 row offers deletion.
 */
package nl.fentaren.notifymydevice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.notify.AppPrefs;

import java.util.List;

public class KeyListAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller keeps this list and may change it in place; the changes appear after
     * notifyDataSetChanged. Every element must be a ServerApi.Subscription, or getView throws
     * ClassCastException.
     */
    private List keys;
    private KeyActionListener listener;
    /**
     * Read once in the constructor, so a later change of login is not seen by this adapter.
     */
    private String owner;


    public KeyListAdapter(Context context, KeyActionListener listener, List keys) {
        this.context = context;
        this.keys = keys;
        this.listener = listener;
        this.owner = AppPrefs.getInstance().getLoginName();
    }

    @Override
    public int getCount() {
        return keys.size();
    }

    @Override
    public Object getItem(int position) {
        return keys.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions, so they are not stable when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ServerApi.Subscription subscription = (ServerApi.Subscription) keys.get(position);

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_keyinfo, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameView.setText(subscription.applicationName);
        holder.descView.setText(subscription.applicationDescription);
        // enable is an int, and any nonzero value shows as checked.
        holder.enableBox.setChecked(subscription.enable != 0);
        // The listener is replaced on every bind so that a recycled checkbox reports this row's
        // subscription, together with its state after the click.
        holder.enableBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.updateKey(subscription.applicationName, subscription.apiKeySubscribe, subscription.type,
                        ((CheckBox) v).isChecked());
            }
        });

        // A recycled view may still carry another row's delete listener.
        holder.deleteView.setOnClickListener(null);
        // Types 1 and 2 clear the delete image and leave it without a click listener. Type 3 shows
        // the cancel icon only when the row's owner differs from the logged-in name.
        switch (subscription.type) {
            case 1:
                holder.deleteView.setImageBitmap(null);
                holder.typeView.setImageResource(R.drawable.ic_nuapp_conn2);
                break;
            case 2:
                holder.deleteView.setImageBitmap(null);
                holder.typeView.setImageResource(R.drawable.ic_idapp);
                break;

            case 3:
                // Type-3 rows need a non-null owner, because equals is called on it.
                if (subscription.owner.equals(owner)) {
                    holder.deleteView.setImageBitmap(null);
                } else {
                    holder.deleteView.setImageResource(R.drawable.ic_action_cancel);
                    holder.deleteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.confirmDelete(subscription.applicationName, subscription.apiKeySubscribe);
                        }
                    });
                }
                holder.typeView.setImageResource(R.drawable.ic_pubapp);
                break;
        }
        return convertView;
    }

    /**
     * Holds the child views looked up once per inflated row, so rebinding a recycled row skips
     * findViewById.
     */
    class ViewHolder {
        TextView nameView, descView;
        CheckBox enableBox;
        ImageView deleteView, typeView;


        ViewHolder(View view) {
            enableBox = view.findViewById(R.id.cbEnable);
            nameView = view.findViewById(R.id.tvName);
            descView = view.findViewById(R.id.tvDescription);
            deleteView = view.findViewById(R.id.ivDelete);
            typeView = view.findViewById(R.id.ivType);
        }


    }
}
