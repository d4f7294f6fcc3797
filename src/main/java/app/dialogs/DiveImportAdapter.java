/*
 * Feeds a ListView with the dives found during an import, grouped under header rows. rebuildRows
 * counts the records in dives by importFlag and makes one header record for each group that is not
 * empty. It merges headers and dives into a TreeSet ordered by ImportDateComparator and stores the
 * result in rows. getItemViewType and getView then split rows by the low bit of importFlag: odd
 * values are drawn by getHeaderView, and even values are bound into a dive row. The calendar, both
 * formats and the duration buffer are shared by every bind.
 */
package app.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilalix.divemateusb.Dive;
import com.brilalix.divemateusb.R;

import app.dive.DiveRecord;
import app.dive.ImportDateComparator;
import app.alvezo.Units;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.TreeSet;

public class DiveImportAdapter extends BaseAdapter
{
    public LayoutInflater inflater;
    public Object [] rows;
    public TreeSet<DiveRecord> dives;
    /**
     * Static, so each constructor overwrites both formats with its own context's settings, and
     * every instance formats with whichever were set last.
     */
    public static DateFormat dateFormat;
    public static DateFormat timeFormat;
    public StringBuilder durationBuffer=new StringBuilder();
    public Calendar calendar;

    public DiveImportAdapter(Context context, TreeSet<DiveRecord> dives)
    {
        this.inflater=LayoutInflater.from(context);
        calendar = Calendar.getInstance();
        dateFormat= android.text.format.DateFormat.getDateFormat(context);
        timeFormat=android.text.format.DateFormat.getTimeFormat(context);
        this.dives=dives;
        // Must run before the adapter reaches a list, because getCount reads rows and rows is null
        // until this call.
        rebuildRows();
    }

    // Adds a header row (odd import flag) with the count for each group, then all dives.
    public void rebuildRows()
    {
        // Headers and dives share one TreeSet, so their order comes only from this comparator, and
        // any two entries it reports as equal are kept once.
        TreeSet<DiveRecord> sortedDives= new TreeSet<DiveRecord>(new ImportDateComparator(-1));

        // Only the four flags tested below are counted; a record with any other flag still goes
        // into rows but gets no header.
        int numMatched=0,numNew=0,numExisting=0,numDeleted=0;

        int lastType=0;

        for (DiveRecord r:dives)
        {
            if (r.importFlag==DiveRecord.IMPORT_NEW)
            {
                ++numNew;
            }
            else
                if (r.importFlag==DiveRecord.IMPORT_EXISTS)
                {
                    ++numExisting;
                }
                else
                    if (r.importFlag==DiveRecord.IMPORT_DELETED)
                    {
                        ++numDeleted;
                    }
                    else
                        if (r.importFlag==DiveRecord.IMPORT_ASSIGNED_TO)
                        {
                            ++numMatched;
                            if (lastType>=0) ++lastType;
                        }
        }

        if (numMatched>0)
        {
            // Header records carry odd importFlag values (5, 9, 3, 1), which is what makes
            // getItemViewType and getView treat them as headers; notes holds the count suffix,
            // e.g. 3 matched dives give " (3)".
            DiveRecord header=new DiveRecord();
            header.importFlag=5;
            header.notes=String.format(" (%d)",numMatched);
            sortedDives.add(header);
        }

        if (numNew>0)
        {
            DiveRecord header=new DiveRecord();
            header.importFlag=9;
            header.notes=String.format(" (%d)",numNew);
            sortedDives.add(header);
        }

        if (numExisting>0)
        {
            DiveRecord header=new DiveRecord();
            header.importFlag=3;
            header.notes=String.format(" (%d)",numExisting);
            sortedDives.add(header);
        }

        if (numDeleted>0)
        {
            DiveRecord header=new DiveRecord();
            header.importFlag=1;
            header.notes=String.format(" (%d)",numDeleted);
            sortedDives.add(header);
        }

        // The dives themselves go in after the headers, so rows refers to the same DiveRecord
        // objects held in dives.
        sortedDives.addAll(dives);



       rows=sortedDives.toArray();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.length;
    }

    @Override
    public int getViewTypeCount() {
        // With two types, header and dive row, ListView only passes back a convertView of the same
        // kind, so the tag read in each branch finds the matching holder.
        return 2;
    }

    @Override
    public int getItemViewType(int i) {

        DiveRecord rec=(DiveRecord)rows[i];
        return (rec.importFlag&1)==0 ? 0 : 1;
    }

    @Override
    public Object getItem(int i) {
        // Returns the position, not the record; the record for a position is rows[position].
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

         DiveRecord rec=(DiveRecord)rows[position];

         if ((rec.importFlag&1)!=0)
         {
             return getHeaderView(position,convertView);
         }
         else
         {
             DiveImportViewHolder holder;
             if (convertView==null)
             {
                 convertView=inflater.inflate(R.layout.dl_list_item_dive_import,parent,false);
                 holder=new DiveImportViewHolder();

                 holder.layoutTop=convertView.findViewById(R.id.layout_top);
                 holder.timeText=(TextView)convertView.findViewById(R.id.time);
                 holder.dateText=(TextView)convertView.findViewById(R.id.date);
                 holder.durationText=(TextView)convertView.findViewById(R.id.duration);
                 holder.depthText=(TextView)convertView.findViewById(R.id.depth);
                 holder.assignedText=(TextView)convertView.findViewById(R.id.assigned_to);
                 holder.assignButton=(ImageView)convertView.findViewById(R.id.button_assign_to);
                 holder.deletedIcon=(ImageView)convertView.findViewById(R.id.imgdeleted);
                 // Set only when the row is inflated; nothing in this adapter makes it visible.
                 holder.deletedIcon.setVisibility(View.INVISIBLE);

                 holder.checkBox=(CheckBox)convertView.findViewById(R.id.checkbox);


                 convertView.setTag(holder);


             }
             else holder=(DiveImportViewHolder)convertView.getTag();

             // Set again on every bind, because a recycled row still carries the previous record
             // and check state.
             holder.checkBox.setTag(rec);
             holder.checkBox.setChecked(rec.selected);

             // Only the date fields are set before the date is formatted, so the hour and minute
             // left over from the previous row don't affect the date text; they are set next,
             // before the time is formatted.
             calendar.set(Calendar.YEAR,rec.year);
             calendar.set(Calendar.MONTH,rec.month);
             calendar.set(Calendar.DAY_OF_MONTH,rec.day);

             holder.dateText.setText(dateFormat.format(calendar.getTime()));

             calendar.set(Calendar.HOUR_OF_DAY,rec.hour);
             calendar.set(Calendar.MINUTE,rec.minute);

             holder.timeText.setText(timeFormat.format(calendar.getTime()));

             holder.durationText.setText(Dive.getDuration(rec,durationBuffer));
             holder.depthText.setText(Units.formatLength(rec.maxDepth));

             // A non-null region marks a dive already tied to a logbook entry: the checkbox is
             // hidden, the button shows a clear icon, and the text shows the number on a second
             // line, e.g. "➜ #12" for number 12.
             if (rec.region!=null)
             {
                 holder.checkBox.setVisibility(View.INVISIBLE);
                 holder.assignButton.setVisibility(View.VISIBLE);
                 holder.assignButton.setBackgroundResource(R.drawable.ic_clear_36dp);
                 int C=rec.region.lastIndexOf(':');
                 String region=rec.region;

                 // The cut is made on a local copy, so rec.region keeps its full value.
                 if ((C>2))
                    region=region.substring(0,C);
                 holder.assignedText.setText(String.format("Logbook\r\n➜ #%d",rec.number));
             }
             else
             {
                 holder.checkBox.setVisibility(View.VISIBLE);
                 holder.assignButton.setVisibility(View.VISIBLE);
                 holder.assignButton.setBackgroundResource((rec.diveType==DiveRecord.FREEDIVE) ? R.drawable.ic_freedive_72dp : R.drawable.ic_scubadive_72dp);
                 holder.assignedText.setText("");
             }
         }


        return convertView;

    }

    public static class DiveImportViewHolder {
        public RelativeLayout layoutTop;
        public TextView timeText;
        public TextView dateText,durationText,depthText,assignedText;
        public ImageView assignButton;
        public CheckBox checkBox;
        public ImageView deletedIcon;

    }

    public final View getHeaderView(int position, View convertView)
    {
        DiveImportViewHolder holder;
        if (convertView==null)
        {
            convertView = inflater.inflate(R.layout.list_header, null);

            holder=new DiveImportViewHolder();


            holder.timeText = (TextView) convertView.findViewById(R.id.stat_text);
            convertView.setTag(holder);
        }
        else holder=(DiveImportViewHolder)convertView.getTag();

        DiveRecord dive=(DiveRecord)rows[position];
        // Picks the label from the flag set in rebuildRows: 1 deleted, 3 existing, 9 new, and
        // anything else, which is 5 here, matched.
        if (dive.importFlag==1)
        {
            holder.timeText.setText(R.string.list_hdr_deleted_dives);
        }
        else
            if (dive.importFlag==3)
        {
            holder.timeText.setText(R.string.list_hdr_existing_dives);
        }
            else if (dive.importFlag==9)
            {
                holder.timeText.setText(R.string.list_hdr_new_dives);
            }
            else
        {
            holder.timeText.setText(R.string.list_hdr_matched_dives);

        }

        // Adds the count from notes after the label just set, e.g. the new-dives label followed by
        // " (4)".
        holder.timeText.setText(holder.timeText.getText()+dive.notes);

        return convertView;
    }
}
