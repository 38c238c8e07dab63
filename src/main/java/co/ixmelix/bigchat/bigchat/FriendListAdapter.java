/*
 * Shows a list of Matrix users as rows with a name and an avatar, optionally with a tick box, and
 * narrows the list by a display-name search. swapFriendList wraps each User in an Item and keeps
 * those Items in originalList, while the adapter's own contents hold only what is shown at the
 * moment; the filter rebuilds the shown contents from originalList. Both lists hold the same Item
 * objects, so a tick set through setItemChecked on a shown row is still there after the query
 * changes. getView picks the row layout from resource, which the first constructor switches to the
 * checkbox layout for the create-chat type.
 */
package co.ixmelix.bigchat.bigchat;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.matrix.androidsdk.MXSession;
import org.matrix.androidsdk.db.MXMediasCache;
import org.matrix.androidsdk.rest.model.User;

public class FriendListAdapter extends ArrayAdapter<FriendListAdapter.Item> implements Filterable {

    private Context context;
    /**
     * Layout inflated for each new row; getView binds the checkbox only when this is the checkbox
     * layout.
     */
    private int resource;
    private FriendListFilter filter;
    String type;
    private final MXSession session;
    private final MXMediasCache mediasCache;
    /**
     * Full, unfiltered set of wrapped users from the last swapFriendList call; filtering reads it
     * but never changes it.
     */
    private ArrayList<Item> originalList;

    /**
     * Row model that pairs a user with its tick state.
     */
    static class Item {
        Item() {this.isTicked = false;}
        User user;
        boolean isTicked;
    }


    /**
     * Uses the plain row layout unless type equals FriendListActivity.CREATECHAT, in which case
     * the checkbox layout replaces it after the delegated constructor has run.
     */
    public FriendListAdapter(Context context, MXSession session, MXMediasCache mediasCache, String type) {
        this(context, session, mediasCache, R.layout.friendlist_cell, type);
        if (type.equals(FriendListActivity.CREATECHAT))
            this.resource = R.layout.friendlist_checkbox_cell;
    }

    public FriendListAdapter(Context context, MXSession session, MXMediasCache mediasCache, int resource, String type) {
        // Rows are not built from the layout given to the superclass, because getView inflates
        // resource itself.
        super(context, R.layout.friendlist_cell);

        this.context = context;
        this.resource = resource;
        this.type = type;
        this.session = session;
        this.mediasCache = mediasCache;
    }

    /**
     * Replaces all items. A null list leaves both the adapter and originalList empty; otherwise
     * each user gets a fresh, unticked Item, so earlier ticks are dropped.
     */
    public void swapFriendList(@Nullable List<User> list) {
        this.originalList = new ArrayList<>();
        clear();

        if (list != null) {
            for (User obj : list) {
                Item newItem = new Item();
                newItem.user = obj;
                originalList.add(newItem);
            }
            addAll(originalList);
        }
    }

    /**
     * Position refers to the list as currently shown, which may be filtered; the redraw makes the
     * checkbox show the new state.
     */
    public void setItemChecked(int position, boolean checked) {
        Item item = getItem(position);
        item.isTicked = checked;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Recycled rows are reused as they are, so every view below must be reset for this item
        // rather than set only when a value exists.
        if(row == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(resource, parent, false);
        }

        Item item = getItem(position);
        if (item != null) {
            if (resource == R.layout.friendlist_checkbox_cell) {
                CheckBox checkBox = row.findViewById(R.id.checkBox);
                checkBox.setChecked(item.isTicked);
            }
            User friend = item.user;
            TextView textView = row.findViewById(R.id.textView1);
            // The name falls back in order: display name, then a formatted phone number for ids on
            // that server, then the raw user id.
            String name = null;
            // User has display name set
            if (friend.displayname != null) {
                name = friend.displayname;
            } else if (friend.user_id.endsWith(":matrix.messenger.example")) {
                // The local part of the user id holds the phone number
                String number = friend.user_id.substring(2, friend.user_id.indexOf(':'));
                try {
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    // Two leading characters are dropped and everything from the first ':' is cut.
                    // The rest is parsed with a '+' in front and the unknown region "ZZ", so the
                    // number must carry its own country code. A parse failure leaves name null,
                    // and the raw id is shown.
                    Phonenumber.PhoneNumber phone = phoneUtil.parse("+" + number, "ZZ");
                    name = phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
                } catch (NumberParseException e) {
                }
            }

            if (name == null) {
                name = friend.user_id;
            }
            textView.setText(name);

            RoundedImageView imageView = row.findViewById(R.id.imageView);
            // Cancel the recycled row's pending load and reset to the default avatar first, so the
            // row never gets another friend's picture when this friend has no URL.
            Glide.clear(imageView);
            imageView.setImageResource(R.drawable.anonymous);
            // set the thumbnail

            String url = friend.getAvatarUrl();

            if (!TextUtils.isEmpty(url)) {
                // Matrix content URIs are turned into a downloadable URL through the session's
                // content manager; other URLs are loaded unchanged.
                if (url.startsWith("mxc://")) {
                    url = session.getContentManager().getDownloadableUrl(url);
                }

                Glide
                        .with( imageView.getContext() )
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.anonymous)
                        .centerCrop()
                        .into( imageView );

            }
        }
        return row;
    }

    @Override
    public Filter getFilter()
    {
        // Created once and then reused, so every search goes through the same filter instance.
        if (filter == null) {
            filter = new FriendListFilter();
        }

        return filter;
    }
    private class FriendListFilter extends Filter {
        /**
         * Runs on a worker thread. Matching is a case-insensitive substring test on the display
         * name only, so users without one drop out of any non-empty search; for example "ann"
         * keeps "Joanna" and "ANNE". A null or empty constraint returns originalList itself.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            String cons = "";
            if (constraint != null)
                cons = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if(cons.length() > 0)
            {
                ArrayList<Item> filterList = new ArrayList<>();
                for (Item item : originalList) {
                    User friend = item.user;
                    if(friend.displayname != null
                            && friend.displayname.toLowerCase().contains(cons)) {
                        filterList.add(item);
                    }
                }
                result.values = filterList;
                result.count = filterList.size();
            }
            else
            {
                synchronized (this) {
                    result.values = originalList;
                    result.count = originalList.size();
                }
            }
            return result;
        }
        /**
         * Replaces the shown items with the filter's result on the UI thread; null values leave
         * the list empty.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results)
        {
            ArrayList<Item> friendlist = (ArrayList<Item>) results.values;

            notifyDataSetChanged();
            clear();
            if (friendlist != null)
                addAll(friendlist);
           notifyDataSetInvalidated();
        }

    }
}
