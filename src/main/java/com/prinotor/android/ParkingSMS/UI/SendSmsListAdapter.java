/*
 * Supplies the rows of the parking SMS form list from one ParkingSession: vehicle, town, zone,
 * start, end and alarm, plus optional SIM and widget-name rows. The number of rows grows as the
 * session fills in: only vehicle and town until a town is set, then zone until a zone is set, then
 * the full set. getView first picks or reuses a row layout through getViewGroup, then fills it
 * from the session; the SIM and widget-name rows reuse the town row layout and are filled after
 * the main switch. stepLocation and showLocation drive a location icon on the town row, and every
 * state change calls notifyDataSetChanged so the list redraws.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.Activities.SendSmsActivity;
import com.prinotor.android.ParkingSMS.CustomPermisionChecker;
import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.MySettings;
import com.prinotor.android.ParkingSMS.StringUtil;
import com.prinotor.android.ParkingSMS.WidgetPrefs;
import com.prinotor.android.lib.ParkingSMS.R;

public class SendSmsListAdapter extends BaseAdapter {

    /**
     * Replaced by the constructor argument, so this default instance is never the one the adapter
     * reads.
     */
    ParkingSession session = new ParkingSession();

    public SendSmsListAdapter(ParkingSession session) {
        super();
        this.session = session;
    }

    /**
     * Text for the widget-name row; when it is empty and a zone exists, a name built from the zone
     * name is shown instead.
     */
    public String widgetName = "";

    /**
     * When true, getCount adds one extra row at the end for the widget name.
     */
    private boolean mWidgetConfig = false;

    public void setWidgetConfig(boolean value){
        mWidgetConfig = value;
    }

    /**
     * Fixed row indexes of the main rows; rows after POS_ALARM have no constant and are placed by
     * Pos_SimInfo and Pos_WidgetName.
     */
    public final int POS_VEHICLE = 0;
    public final int POS_TOWN = 1;
    public final int POS_ZONE = 2;
    public final int POS_START = 3;
    public final int POS_END = 4;
    public final int POS_ALARM = 5;

    @Override
    public int getCount() {
        // Row count follows how far the session is filled: no town gives 2 rows (vehicle, town),
        // no zone gives 3, otherwise 6 main rows, 7 for a dual-SIM session, and one more when
        // mWidgetConfig is set. Example: dual SIM in widget config gives 7 + 1 = 8 rows, positions
        // 0 to 7.
        if(this.session.town==null)
            return 2;
        else if(this.session.zone==null)
            return 3;
        else{
            int base_cnt = this.session.IsDualSimSession() ? 7 : 6;

            if(mWidgetConfig)
                return base_cnt+1;
            else
                return base_cnt;
        }

    }

    /**
     * Returns -1 when there is no SIM row, so no list position ever matches it.
     */
    public int Pos_SimInfo(){
        if(this.session.IsDualSimSession()) return 6;
        else return -1;
    }

    /**
     * The widget-name row follows the SIM row when there is one, otherwise it takes position 6;
     * getCount only reaches it when mWidgetConfig is set.
     */
    public int Pos_WidgetName(){
        if(this.session.IsDualSimSession()) return 7;
        else return 6;
    }

    /**
     * nLocation indexes arrLocations: 0 to 2 are the animation frames, 3 the success icon and 4
     * the failure icon. showLocation decides whether the icon is visible at all.
     */
    int nLocation = 0;
    boolean showLocation = false;

    /**
     * With last false it advances the frame, wrapping back to 0 once it reaches 3, so from 3 or 4
     * it also restarts at 0; with last true it jumps to the final ok or failed icon. Each call
     * redraws the list so the town row picks up the new frame.
     */
    public void stepLocation(boolean last, boolean ok) {
        if(last){
            if(ok){
                nLocation = 3;
                this.notifyDataSetChanged();
            }else{
                nLocation = 4;
                this.notifyDataSetChanged();
            }
        }else {
            nLocation++;
            if (nLocation >= 3)
                nLocation = 0;
            this.notifyDataSetChanged();
        }
    }

    public void showLocation(boolean show){
        showLocation = show;
        this.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // Vehicle, town and zone rows return their own session object; start, end, alarm and every
        // later row return the whole session.
        switch (position) {
            case POS_VEHICLE:
                return session.getVehicle();
            case POS_TOWN:
                return this.session.town;
            case POS_ZONE:
                return this.session.zone;
            case POS_START:
                // fall through
            case POS_END:
                // fall through
            default:
                return session;
        }
    }

    @Override
    public long getItemId(int position) {
        // Rows have no ids of their own, so the position is used.
        return position;
    }

    /**
     * Chooses the layout and the root view id for the row, then reuses convertView only when its
     * root id matches, because rows use different layouts and a recycled view of another kind
     * would lack the needed child views.
     */
    public  ViewGroup getViewGroup(int position, View convertView, ViewGroup parent) {
        int layout_id = 0;
        int specific_child_id = 0;

        switch(position){
            case POS_VEHICLE:
                layout_id = R.layout.list_item_vehicle;
                specific_child_id = R.id.list_item_vehicle;
                break;
            case POS_TOWN:
                layout_id = R.layout.list_item_town;
                specific_child_id = R.id.list_item_town;
                break;
            case POS_ZONE:
                layout_id = R.layout.zone;
                specific_child_id = R.id.zone;
                break;
            case POS_START:
                layout_id = R.layout.list_item_parking_starts;
                specific_child_id = R.id.list_item_parking_starts;
                break;
            case POS_END:
                layout_id = R.layout.list_item_parking_end;
                specific_child_id = R.id.list_item_parking_end;
                break;
            case POS_ALARM:
                layout_id = R.layout.list_item_alarm;
                specific_child_id = R.id.list_item_alarm;
                break;
        }
        // The SIM and widget-name rows share the town row layout; they are checked after the
        // switch because their positions depend on the session's SIM mode.
        if(position==Pos_SimInfo()) {
            layout_id = R.layout.list_item_town;
            specific_child_id = R.id.list_item_town;
        }else if(position==Pos_WidgetName()){
            layout_id = R.layout.list_item_town;
            specific_child_id = R.id.list_item_town;
        }

        if ( convertView instanceof ViewGroup && convertView.getId()==specific_child_id ){
            Log.i("ParkingSMSScheduler", String.format("SendSmsListAdapter reuse convertView: position=%d",position));
            return (ViewGroup)convertView;
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return (ViewGroup)inflater.inflate(layout_id, null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewGroup vg = getViewGroup(position, convertView, parent);

        this.session.getSmsList();

        switch(position){
            case POS_VEHICLE:
                final TextView textNazivVozila = (TextView)vg.findViewById(R.id.textNazivVozila);
                final TextView tvRegistration = (TextView)vg.findViewById(R.id.textRegistration);
                // With no vehicle the row shows a prompt with red registration text; the other
                // branch copies the name colour back so a recycled view does not stay red.
                if( this.session.getVehicle()!=null){
                    textNazivVozila.setText( this.session.getVehicle().getDescription());
                    tvRegistration.setText( this.session.getVehicle().getRegistration());
                    tvRegistration.setTextColor(textNazivVozila.getTextColors());
                }else{
                    textNazivVozila.setText(parent.getResources().getString(R.string.vehicle));
                    tvRegistration.setText(parent.getResources().getString(R.string.tap_to_enter));
                    tvRegistration.setTextColor(Color.RED);
                }
                break;
            case POS_TOWN:
                // The SIM and widget rows share this layout, so their icon is cleared here.
                ((ImageView)vg.findViewById(R.id.imageView1)).setImageDrawable(null);
                final TextView textTownName = (TextView)vg.findViewById(R.id.textTownName);
                final TextView textZonesDesc = (TextView)vg.findViewById(R.id.textZonesDesc);
                if(this.session.town!=null) {
                    textTownName.setText(this.session.town.getName());
                    textZonesDesc.setText(this.session.town.getZonesDescription());
                    textZonesDesc.setTextColor(textTownName.getTextColors());
                }else{
                    // When SendSmsActivity.located_town is not empty, it is appended to the
                    // download prompt after a colon.
                    if(SendSmsActivity.located_town.length()>0)
                        textZonesDesc.setText(parent.getResources().getString(R.string.tap_to_download) + ": " + SendSmsActivity.located_town);
                    else
                        textZonesDesc.setText(parent.getResources().getString(R.string.tap_to_download));
                    textZonesDesc.setTextColor(Color.RED);
                }
                final ImageView locImage = (ImageView)vg.findViewById(R.id.imageLocation);
                // The shown frame comes from nLocation; INVISIBLE rather than GONE keeps the
                // icon's space in the row.
                if(showLocation) {
                    locImage.setVisibility(View.VISIBLE);
                    locImage.setImageResource(arrLocations[nLocation]);
                }else{
                    locImage.setVisibility(View.INVISIBLE);
                }
                break;
            case POS_ZONE:
                // Without a zone the zone card is drawn in grey with a '?' number and placeholder
                // texts, so a recycled card does not keep an earlier zone's colours.
                if(this.session.zone!=null) {
                    TextView tvSmsNumber = (TextView)vg.findViewById(R.id.textSmsNumber);
                    tvSmsNumber.setText(this.session.zone.getSmsNumber());
                    tvSmsNumber.setBackgroundColor(this.session.zone.getBojaPozadine());
                    tvSmsNumber.setTextColor(this.session.zone.getBoja());
                    TableRow tr1 = (TableRow)vg.findViewById(R.id.tableRow1);
                    tr1.setBackgroundColor(this.session.zone.getBoja());
                    TextView tvNaziv = (TextView)vg.findViewById(R.id.textNaziv);
                    tvNaziv.setText(this.session.zone.getName());
                    TextView tvCijenaTrajanje = (TextView)vg.findViewById(R.id.textCijenaTrajanje);
                    tvCijenaTrajanje.setText(this.session.zone.getCijenaITrajanje());
                }else{
                    TextView tvSmsNumber = (TextView)vg.findViewById(R.id.textSmsNumber);
                    tvSmsNumber.setText(" ? ");
                    tvSmsNumber.setBackgroundColor(Color.WHITE);
                    tvSmsNumber.setTextColor(Color.GRAY);
                    TableRow tr1 = (TableRow)vg.findViewById(R.id.tableRow1);
                    tr1.setBackgroundColor(Color.GRAY);
                    TextView tvNaziv = (TextView)vg.findViewById(R.id.textNaziv);
                    tvNaziv.setText(parent.getResources().getString(R.string.parking_zone));
                    TextView tvCijenaTrajanje = (TextView)vg.findViewById(R.id.textCijenaTrajanje);
                    tvCijenaTrajanje.setText(parent.getResources().getString(R.string.not_defined));
                }
                break;
            case POS_START:
                // Start flag 1 shows 'now', 3 shows a start in N minutes, and any other value
                // shows the stored start date: only the time when it is today, otherwise a
                // relative date word plus the time.
                if(this.session.getStartFlag() == ParkingSession.START_NOW){
                    TextView txtStart = (TextView)vg.findViewById(R.id.textSmsStartInfo);
                    txtStart.setText(R.string.now);
                }else if(this.session.getStartFlag() == ParkingSession.START_IN_MINUTES){
                    StringUtil su = new StringUtil(parent.getContext());
                    TextView txtStart = (TextView)vg.findViewById(R.id.textSmsStartInfo);
                    txtStart.setText(su.GetInfoIn_N_Minutes(this.session.getStartInMinutes()));
                }else{
                    StringUtil su = new StringUtil(parent.getContext());
                    TextView txtStart = (TextView)vg.findViewById(R.id.textSmsStartInfo);
                    if(su.isToday(this.session.getStartDate()))
                        txtStart.setText(su.getTimeString(this.session.getStartDate()));
                    else
                        txtStart.setText(
                                su.getDateStringAsTodayTomorrowYesterday( this.session.getStartDate())+"  "+
                                su.getTimeString( this.session.getStartDate()));
                }
                break;
            case POS_END:
                StringUtil su = new StringUtil(parent.getContext());
                TextView txtEnd = (TextView)vg.findViewById(R.id.textEnd);
                // The text reads as the duration from start to end date, a slash, then the expiry
                // date built from the session.
                String sDur = su.GetDurationText(this.session.getStartDate(), this.session.getEndDate(false));
                txtEnd.setText(sDur + " / " + su.getExpiryDate(this.session));
                TextView txtSmsInfo = (TextView)vg.findViewById(R.id.textSmsInfo);
                txtSmsInfo.setText(su.GetInfoMessagesAndPrice(this.session.getMessagesCount(), this.session.zone));
                // More than one message is shown in bold red; the else branch restores the end
                // text's colour and a normal typeface, which a recycled view would otherwise keep.
                if(this.session.getMessagesCount()>1){
                    txtSmsInfo.setTextColor(Color.RED);
                    txtSmsInfo.setTypeface(null, Typeface.BOLD);
                }else{
                    txtSmsInfo.setTextColor( txtEnd.getTextColors() );
                    txtSmsInfo.setTypeface(null, Typeface.NORMAL);
                }
                break;
            case POS_ALARM:
                TextView textAlarmState = (TextView)vg.findViewById(R.id.textAlarmState);
                TextView textAlarmForWhichMessages = (TextView)vg.findViewById(R.id.textAlarmForWhichMessages);
                // Permission checks come first: without exact-alarm permission, or without
                // permission for alarm pop-ups, the row explains that instead of showing the alarm
                // state.
                if(!MySettings.canScheduleExactAlarms()){
                    textAlarmState.setText(R.string.Alarm_not_allowed);
                    textAlarmForWhichMessages.setText(R.string.Allow_app_to_use_alarms);
                    textAlarmForWhichMessages.setVisibility(View.VISIBLE);
                } else if(!CustomPermisionChecker.isAlarmPopUpAllowed(parent.getContext(), "Alarms")){
                    textAlarmState.setText(R.string.alarm_not_possible);
                    textAlarmForWhichMessages.setText(R.string.post_notiffications_not_granted);
                    textAlarmForWhichMessages.setVisibility(View.VISIBLE);
                }else if(this.session.alarm!=null){
                    if(this.session.alarm.IsOn) {
                        String[] alarms = vg.getResources().getStringArray(R.array.alarms);
                        // The alarm's text index is checked against the length of the alarms
                        // string array; an index past the end shows an empty state.
                        int nAlarmTextPos = this.session.alarm.GetAlarmsArrayTextPos();
                        if(nAlarmTextPos<alarms.length)
                            textAlarmState.setText(alarms[nAlarmTextPos]);
                        else
                            textAlarmState.setText("");
                    }else{
                        textAlarmState.setText(R.string.alarm_off);
                    }
                    // The which-messages line appears only when the alarm is on and more than one
                    // message is counted.
                    if(this.session.getMessagesCount()>1 && this.session.alarm.IsOn){
                        textAlarmForWhichMessages.setVisibility(View.VISIBLE);
                        if(this.session.alarm.OnlyForLastParking)
                            textAlarmForWhichMessages.setText(R.string.only_for_last_parking);
                        else
                            textAlarmForWhichMessages.setText(R.string.for_all_parkings);
                    }else{
                        textAlarmForWhichMessages.setVisibility(View.GONE);
                    }
                }else{
                    textAlarmForWhichMessages.setVisibility(View.GONE);
                }
            default:
                break;
        }

        // Filled after the main switch because these rows' positions are not constants and can
        // equal no case label.
        if(position==Pos_SimInfo()) {
            final TextView textTownName = (TextView) vg.findViewById(R.id.textTownName);
            final TextView textZonesDesc = (TextView) vg.findViewById(R.id.textZonesDesc);
            textTownName.setText(R.string.sim_card);
            textZonesDesc.setText(this.session.SimSubscriptionDisplayName);
            ImageView locImage = (ImageView) vg.findViewById(R.id.imageLocation);
            locImage.setVisibility(View.INVISIBLE);
            ImageView iv1 = (ImageView)vg.findViewById(R.id.imageView1);
            iv1.setImageResource(R.drawable.ic_launcher_sim);
        }else if(position==Pos_WidgetName()){
            final TextView textTownName = (TextView) vg.findViewById(R.id.textTownName);
            final TextView textZonesDesc = (TextView) vg.findViewById(R.id.textZonesDesc);
            textTownName.setText(R.string.widget_name_1);
            textZonesDesc.setText(widgetName);
            // An empty widgetName falls back to a name made from the zone name.
            if(widgetName.length()==0 && this.session.zone!=null)
                textZonesDesc.setText(WidgetPrefs.makeName(this.session.zone.getName()));
            ImageView locImage = (ImageView) vg.findViewById(R.id.imageLocation);
            locImage.setVisibility(View.INVISIBLE);
            ImageView iv1 = (ImageView)vg.findViewById(R.id.imageView1);
            iv1.setImageResource(R.drawable.ic_launcher_main);
        }

        return vg;
    }

    /**
     * Order matters: indexes 0 to 2 are the searching frames, 3 success and 4 failure, matching
     * the values stepLocation puts into nLocation.
     */
    int[] arrLocations = {
            R.drawable.custom_location_01,
            R.drawable.custom_location_02,
            R.drawable.custom_location_03,
            R.drawable.custom_location_ok,
            R.drawable.custom_location_nok
    };
}
