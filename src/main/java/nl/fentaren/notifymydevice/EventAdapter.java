/*
 * Binds a list of EventListFragment.EventItem objects to list rows, reusing recycled row views
 * through a ViewHolder kept in each view's tag. Timestamps arrive as UTC text. formatDate turns
 * them into a short local form: the time of day for today, a weekday name for recent days, and a
 * full date otherwise.
 */
package nl.fentaren.notifymydevice;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class EventAdapter extends BaseAdapter {
    private AppCompatActivity context;
    /**
     * Raw list. getView casts every element to EventItem, so an element of any other type throws
     * ClassCastException.
     */
    private List events;


    public EventAdapter(AppCompatActivity context, List events){
        this.context = context;
        this.events = events;
    }

    /**
     * Text that does not parse is returned unchanged. Example: an event 3 days old gives
     * diffInDays 3, which prints a weekday abbreviation. An event 8 days old prints the
     * year-month-day form.
     */
    String formatDate(String date) {
        Calendar gc = Calendar.getInstance();
        Date today = gc.getTime();
        // (GMT +00:00) UTC - Coordinated Universal Time
        Date dt;
        DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try
        {
            dt = utcFormat.parse(date);
        }
        catch (Exception e) {
            return date;
        }
        // 86,400,000 fits in an int, so the product does not overflow before it is widened to
        // long.
        long millisInDay = 1000*60*60*24;
        long diffInms = today.getTime()-dt.getTime();
        // Integer division counts whole elapsed 24-hour periods. A timestamp in the future gives a
        // negative value, which falls into the weekday branch.
        long diffInDays = diffInms / millisInDay;
        DateFormat timeFormat;
        // The same-day test uses calendar days, but diffInDays counts elapsed time. An event from
        // 23:00 last night, viewed at 09:00, has diffInDays 0 but is not the same day, so it shows
        // as a weekday.
        if (isSameDay(today, dt)) {
            timeFormat = new SimpleDateFormat("HH:mm:ss");
        }
        else {
            if (diffInDays<6) {
                timeFormat = new SimpleDateFormat("EE");
            } else {
                timeFormat = new SimpleDateFormat("yyy-MM-dd");
            }
        }

        // Parsing used UTC, while output uses the device's time zone.
        timeFormat.setTimeZone( gc.getTimeZone());
        return timeFormat.format(dt);
    }

    /**
     * Compares era, year and day of year in the default time zone. Both dates must be non-null.
     */
    boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it changes whenever the list contents shift.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        EventListFragment.EventItem item = (EventListFragment.EventItem)events.get(position);
        EventAdapter.ViewHolder holder;
        // A row is inflated only when there is no recycled view. Its holder is stored in the tag,
        // so findViewById runs once per row view.
        if(convertView  == null){
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.fragment_eventinfo, null);
            holder = new EventAdapter.ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else{
            holder = (EventAdapter.ViewHolder)convertView.getTag();
        }

        holder.nameView.setText(item.name);
        holder.timeView.setText(formatDate(item.timestamp));
        holder.titleView.setText(item.title);
        holder.eventView.setText(item.event);

        return convertView;
    }

    /**
     * Caches the four TextViews of one row.
     */
    class ViewHolder{
        TextView nameView;
        TextView timeView;
        TextView titleView;
        TextView eventView;

        ViewHolder(View view){
            nameView = view.findViewById(R.id.tvName);
            timeView = view.findViewById(R.id.tvTime);
            titleView = view.findViewById(R.id.tvTitle);
            eventView = view.findViewById(R.id.tvEvent);
        }
    }
}
