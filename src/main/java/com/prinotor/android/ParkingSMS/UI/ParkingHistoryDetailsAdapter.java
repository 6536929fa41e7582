/*
 * Lays out one parking session as a list: a header row, then vehicle, town, zone, start, end and
 * alarm rows, a SIM row for dual-SIM sessions, a separator, and one row per SMS message. Every
 * list position is first mapped to a row index of the expanded layout. When the list is collapsed,
 * each position above 0 is shifted up by POS_SEPARATOR - 1, so only the header, the separator and
 * the messages remain. getCount, getItem, getViewGroup, getView and isEnabled each apply this same
 * shift, so they must change together. setSession fixes where the separator sits, and
 * switchCollapse toggles the mode and asks the list to redraw.
 */
package com.prinotor.android.ParkingSMS.UI;

import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.prinotor.android.ParkingSMS.Database.ParkingSession;
import com.prinotor.android.ParkingSMS.Database.ParkingSms;
import com.prinotor.android.ParkingSMS.StringUtil;
import com.prinotor.android.lib.ParkingSMS.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ParkingHistoryDetailsAdapter extends BaseAdapter
{
    /**
     * Session read by every row; it is replaced only through setSession, which also recomputes
     * POS_SEPARATOR.
     */
    private ParkingSession session;
    /**
     * Expanded-row index of the Messages separator: 8 for a dual-SIM session, where the SIM row
     * takes index 7, otherwise 7. The initial value is overwritten by setSession in the
     * constructor.
     */
    private int POS_SEPARATOR = 8; // positions: 0, 1, 2, 3, 4, 5, 6, [7], 8, 9, ... messages
    /**
     * True shows only the header, separator and messages; the list starts collapsed.
     */
    private boolean m_bCollapsed = true;

    /**
     * Expanded-row indexes 0 to 7. getItem, getViewGroup and getView switch on the same numbers
     * written as literals, so a new row has to be added in all of them.
     */
    public final int POS_MAIN = 0;
    public final int POS_VEHICLE  = POS_MAIN + 1;
    public final int POS_TOWN     = POS_VEHICLE + 1;
    public final int POS_ZONE     = POS_TOWN + 1;
    public final int POS_START    = POS_ZONE + 1;
    public final int POS_END      = POS_START + 1;
    public final int POS_ALARM    = POS_END + 1;
    public final int POS_SIM      = POS_ALARM + 1;


    public ParkingHistoryDetailsAdapter(ParkingSession session) {
        setSession(session);
    }

    /**
     * The session must be non-null because IsDualSimSession is called on it. This method does not
     * notify the list, so a caller replacing the session of a shown adapter has to call
     * notifyDataSetChanged itself.
     */
    public void setSession(ParkingSession session) {
        this.session = session;

        if (session.IsDualSimSession()) {
            //0, 1, 2, 3, 4, 5, 6, 7, [8], 9, ...
            POS_SEPARATOR = 8;
        } else {
            //0, 1, 2, 3, 4, 5, 6, [7], 8, 9, ...
            POS_SEPARATOR = 7;
        }
    }

    public void switchCollapse() {
        // Flipping the flag changes getCount and the position mapping, so notifyDataSetChanged
        // makes the list re-query every row, including the header's expand or collapse icon.
        m_bCollapsed = !m_bCollapsed;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        // The expanded count is the rows before the separator, plus the separator, plus the
        // messages: a single-SIM session with 3 messages gives 7 + 1 + 3 = 11.
        int total = POS_SEPARATOR + 1 + session.getMessagesCount();
        // Collapsing drops rows 1 to POS_SEPARATOR - 1: the same example gives 11 - 6 = 5, which
        // is the header, the separator and 3 messages.
        if (m_bCollapsed) {
            // 0, [1], [2], [3], 4, 5, ...
            total -= (POS_SEPARATOR - 1);
        }

        Log.i("LV", "Items:" + total);
        return total;
    }

    @Override
    public Object getItem(int position) {

        // Maps a collapsed position to its expanded row: with POS_SEPARATOR 7, position 1 becomes
        // 7 (the separator) and position 2 becomes 8 (the first message). Position 0 is the header
        // in both modes.
        if (m_bCollapsed && position > 0) {
            // 0, [1], [2], [3], 4, 5, ...
            position += (POS_SEPARATOR - 1);
        }

        // Only the vehicle, town and zone rows return their own objects; the header, detail, SIM,
        // separator and message rows all return the session itself, not a ParkingSms.
        switch (position) {
            case 0:
                return this.session;
            case 1:
                return this.session.getVehicle();
            case 2:
                return this.session.town;
            case 3:
                return this.session.zone;
            case 4:
                return this.session;
            case 5:
                return this.session;
            case 6:
                return this.session;
            case 7:
                return this.session;
            default:
                if (position < POS_SEPARATOR)
                    return this.session;
        }

        if (position == POS_SEPARATOR)
            return this.session;

        //message
        return this.session;
    }

    @Override
    public long getItemId(int position) {
        // Returns the unmapped list position, so the id of a row changes when the list is
        // collapsed or expanded.
        return position;
    }

    /**
     * Returns a view for the row, inflating a new one unless convertView is a ViewGroup whose root
     * id matches the layout this row needs.
     */
    public ViewGroup getViewGroup(int position, View convertView, ViewGroup parent)
    {
        Log.i("LV", "GVG Position before:" + position);
        // Same mapping as getItem; callers pass the unmapped position.
        if (m_bCollapsed && position > 0) {
            position += (POS_SEPARATOR - 1);
        }

        Log.i("LV", "GVG Position aftger:" + position);

        int layoutId;
        int elementId;


        // Each row picks a layout and the id of that layout's root element, and that id is how a
        // recycled view's row type is recognised below.
        switch (position) {
            case 0:
                layoutId = R.layout.list_item_history_detail_main;
                elementId = R.id.list_item_history_detail_main; // value defined in <RelativeLayout> element
                break;
            case 1:
                layoutId = R.layout.list_item_vehicle;
                elementId = R.id.list_item_vehicle; // value defined in <RelativeLayout> element
                break;
            case 2:
                layoutId = R.layout.list_item_town;
                elementId = R.id.list_item_town; // value defined in <RelativeLayout> element
                break;
            case 3:
                layoutId = R.layout.zone;
                elementId = R.id.zone; // value defined in <RelativeLayout> element
                break;
            case 4:
                layoutId = R.layout.list_item_parking_starts;
                elementId = R.id.list_item_parking_starts; // value defined in <RelativeLayout> element
                break;
            case 5:
                layoutId = R.layout.list_item_parking_end;
                elementId = R.id.list_item_parking_end; // value defined in <RelativeLayout> element
                break;
            case 6:
                layoutId = R.layout.list_item_alarm;
                elementId = R.id.list_item_alarm; // value defined in <RelativeLayout> element
                break;

            default:
                // Here position is at least 7, so the SIM row is reached only when POS_SEPARATOR
                // is 8, the dual-SIM case. It reuses the town layout, which lets the town and SIM
                // rows exchange recycled views.
                if (position < POS_SEPARATOR) {
                    // SIM card row
                    layoutId = R.layout.list_item_town;
                    elementId = R.id.list_item_town; // value defined in <RelativeLayout> element
                } else if (position == POS_SEPARATOR) {
                    layoutId = R.layout.prop_item_separator;
                    elementId = R.id.prop_item_separator; // value defined in <RelativeLayout> element
                } else {
                    //message
                    layoutId = R.layout.sms_item;
                    elementId = R.id.sms_item; // value defined in <RelativeLayout> element
                }
        }

        // A recycled view from another row type has a different root id and is dropped, so the
        // view returned always contains the fields getView looks up.
        int id = -1;
        if (convertView instanceof ViewGroup)
        {
            id = ((ViewGroup) convertView).getId();

            if (id == elementId)
            {
                Log.i("ParkingSMSScheduler", String.format("SendSmsListAdapter reuse convertView: position=%d",position));
                return (ViewGroup)convertView;
            }
        }
        // Inflated without a parent; the list attaches the returned view itself.
        ViewGroup vg = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(layoutId, null);
        return vg;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // getViewGroup receives the unmapped position and maps it on its own; shifting before this
        // call would shift it twice.
        View view = getViewGroup(position, convertView, parent);

        if (m_bCollapsed && position > 0) {
            position += (POS_SEPARATOR - 1);
        }

        ParkingSms[] smsList = session.getSmsList();
        switch (position) {
            case 0: {
                // Header row: the day, short month name and year of the session start, then the
                // status, the remaining-messages text and the status icon, all taken from
                // StringUtil.
                Date startDate = session.getStartDate();

                TextView textDan = (TextView)view.findViewById(R.id.textDay);
                textDan.setText(String.format("%d", startDate.getDate()));

                TextView textMonth = (TextView)view.findViewById(R.id.textMonth);
                // The month name is formatted in the device's default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM");
                textMonth.setText(sdf.format(startDate));

                TextView textYear = (TextView)view.findViewById(R.id.textYear);
                // Date.getYear counts years from 1900, so 1900 is added back.
                textYear.setText(String.format("%d", startDate.getYear() + 1900));

                TextView textStatus = (TextView)view.findViewById(R.id.textMainStatus);
                TextView textInfo = (TextView)view.findViewById(R.id.textInfo);


                ImageView imageView1 = (ImageView)view.findViewById(R.id.imageView1);

                StringUtil su = new StringUtil(parent.getContext());

                textStatus.setText(su.GetParkingSessionStatus(session));
                textInfo.setText(su.GetInfoMessagesLeft(session.getUnsentMessagesCount()));
                imageView1.setImageResource(su.GetParkingSessionIcon(session));

                ImageView imageCollapse = (ImageView)view.findViewById( R.id.imageCollapse);
                // The icon is optional, since findViewById returns null when the layout has no
                // such view. A collapsed list shows the expand icon and an expanded list shows the
                // collapse icon.
                if (imageCollapse != null) {
                    if (m_bCollapsed) {
                        imageCollapse.setImageResource(R.drawable.list_expand);
                    } else {
                        imageCollapse.setImageResource(R.drawable.list_collapse);
                    }
                }
            }
                break;
            case 1:
            {
                TextView textNazivVozila = (TextView) view.findViewById(R.id.textNazivVozila);
                TextView textRegistracija = (TextView) view.findViewById(R.id.textRegistration);


                // Without a vehicle the row shows generic labels that ask the user to tap and
                // enter one.
                if (session.getVehicle() != null) {
                    textNazivVozila.setText( session.getVehicle().getDescription() );
                    textRegistracija.setText( session.getVehicle().getRegistration());
                }
                else
                {
                    textNazivVozila.setText( parent.getResources().getString(R.string.vehicle) );
                    textRegistracija.setText( parent.getResources().getString(R.string.tap_to_enter) );
                }
            }
                break;
            case 2:
            {
                TextView textTownName = (TextView) view.findViewById(R.id.textTownName);
                TextView textZonesDesc = (TextView) view.findViewById(R.id.textZonesDesc);

                // The SIM row shares this layout, so its icon is cleared for a recycled view.
                ((ImageView) view.findViewById(R.id.imageView1)).setImageDrawable(null);
                if (session.town != null) {
                    textTownName.setText( session.town.getName() );
                    textZonesDesc.setText( session.town.getZonesDescription() );
                }
                else
                {
                    // Without a town the name is left empty, as in the layout.
                    textTownName.setText("");
                    textZonesDesc.setText( parent.getResources().getString(R.string.tap_to_download) );
                }

                ImageView imageLocation = (ImageView) view.findViewById(R.id.imageLocation);
                imageLocation.setVisibility(View.INVISIBLE);
            }
                break;
            case 3:
            {
                // With a zone, the SMS number is drawn in the zone's colours and the table row
                // takes the zone's main colour. Without one, a gray placeholder shows '?' and a
                // not-defined price.
                if (session.zone != null)
                {
                    TextView textSmsNumber = ((TextView) view.findViewById(R.id.textSmsNumber));
                    textSmsNumber.setText(session.zone.getSmsNumber());
                    textSmsNumber.setBackgroundColor(session.zone.getBojaPozadine());
                    textSmsNumber.setTextColor(session.zone.getBoja());

                    ((TableRow) view.findViewById(R.id.tableRow1)).setBackgroundColor(session.zone.getBoja());

                    ((TextView) view.findViewById(R.id.textNaziv)).setText(session.zone.getName());
                    ((TextView) view.findViewById(R.id.textCijenaTrajanje)).setText(session.zone.getCijenaITrajanje());
                }
                else
                {
                    TextView textSmsNumber = ((TextView) view.findViewById(R.id.textSmsNumber));
                    textSmsNumber.setText(" ? ");
                    textSmsNumber.setBackgroundColor(Color.WHITE);
                    textSmsNumber.setTextColor(Color.GRAY);

                    ((TableRow) view.findViewById(R.id.tableRow1)).setBackgroundColor(Color.GRAY);

                    ((TextView) view.findViewById(R.id.textNaziv)).setText(parent.getResources().getString(R.string.parking_zone));
                    ((TextView) view.findViewById(R.id.textCijenaTrajanje)).setText(parent.getResources().getString(R.string.not_defined));
                }
            }
                break;
            case 4:
            {
                StringUtil su = new StringUtil(parent.getContext());

                TextView textSmsStartInfo = (TextView) view.findViewById(R.id.textSmsStartInfo);

                // A start on the current day shows only the time; any other day is prefixed with a
                // day label from StringUtil and two spaces.
                if (su.isToday(session.getStartDate()))
                {
                    textSmsStartInfo.setText(su.getTimeString(session.getStartDate()));
                }
                else
                {
                    textSmsStartInfo.setText(su.getDateStringAsTodayTomorrowYesterday(session.getStartDate()) +
                            "  " + su.getTimeString(session.getStartDate()));
                }
            }
                break;
            case 5:
            {
                // End row: the duration between parking start and end, a slash, then the expiry;
                // below that, the message count and price for the zone, which is passed even when
                // it is null.
                StringUtil su = new StringUtil(parent.getContext());

                ((TextView)view.findViewById(R.id.textEnd)).setText(
                        su.GetDurationText(session.getParkingStartTime(), session.getParkingEndTime()) +
                                " / " + su.getExpiryDate(session));

                TextView textSmsInfo = (TextView)view.findViewById(R.id.textSmsInfo);


                textSmsInfo.setText(su.GetInfoMessagesAndPrice(session.getMessagesCount(), session.zone));
            }
                break;
            case 6:
            {
                TextView textAlarmState = (TextView)view.findViewById(R.id.textAlarmState);
                TextView textAlarmForWhichMessages = (TextView)view.findViewById(R.id.textAlarmForWhichMessages);

                // The alarm texts are filled only when the session has an alarm object.
                if (session.alarm != null)
                {
                    if (session.alarm.IsOn) {

                        // The label comes from a string array by index; an index at or past the
                        // end of the array shows empty text instead of throwing.
                        String[] aAlarms = view.getResources().getStringArray(R.array.alarms);

                        int pos = session.alarm.GetAlarmsArrayTextPos();
                        if (pos < aAlarms.length)
                            textAlarmState.setText(aAlarms[pos]);
                        else
                            textAlarmState.setText("");
                    }
                    else {
                        // With the alarm off, only its off text is shown.
                        textAlarmState.setText(R.string.alarm_off);
                    }

                    // Whether the alarm covers only the last parking or all of them matters only
                    // with more than one message, so the line is hidden otherwise and whenever the
                    // alarm is off.
                    if (session.getMessagesCount() > 1 && session.alarm.IsOn) {
                        textAlarmForWhichMessages.setVisibility(View.VISIBLE);
                        if (session.alarm.OnlyForLastParking) {
                            textAlarmForWhichMessages.setText(R.string.only_for_last_parking);
                        } else {
                            textAlarmForWhichMessages.setText(R.string.for_all_parkings);
                        }
                    }
                    else {
                        textAlarmForWhichMessages.setVisibility(View.GONE);
                    }
                } else {
                    textAlarmForWhichMessages.setVisibility(View.GONE);
                }

            }
                break;
            default:

                // Only the dual-SIM index 7 reaches here, because rows 0 to 6 have their own
                // cases.
                if (position < POS_SEPARATOR)
                {
                    // SIM card row
                    TextView textTownName = (TextView) view.findViewById(R.id.textTownName);
                    TextView textZonesDesc = (TextView) view.findViewById(R.id.textZonesDesc);

                    textTownName.setText( R.string.sim_card );
                    textZonesDesc.setText( session.SimSubscriptionDisplayName );

                    ImageView imageLocation = (ImageView) view.findViewById(R.id.imageLocation);
                    imageLocation.setVisibility(View.INVISIBLE);

                    ImageView imageView1 = (ImageView) view.findViewById(R.id.imageView1);
                    // The town layout's icon is replaced here; row 2 clears it again when it reuses
                    // this view.
                    imageView1.setImageResource(R.drawable.ic_launcher_sim);
                }
                else if (position == POS_SEPARATOR)
                {
                    // Separator row: the Messages label with its first letter uppercased; the null
                    // check allows a separator layout without that text view.
                    TextView textPropSeparator = (TextView) view.findViewById(R.id.textPropSeparator);

                    StringUtil su = new StringUtil(parent.getContext());

                    if (textPropSeparator != null) {
                        textPropSeparator.setText(su.uppercaseFirst(parent.getResources().getString(R.string.Messages)) );
                    }
                }
                else
                {
                    //message
                    int messageIndex = position - POS_SEPARATOR - 1;
                    // Message rows start right after the separator: expanded single-SIM position 8
                    // gives index 8 - 7 - 1 = 0, and collapsed position 2 maps to 8 and gives the
                    // same index. The row label numbers messages from 1, as in 1/3.
                    ParkingSms sms = session.getSmsList()[messageIndex];

                    StringUtil su = new StringUtil(parent.getContext());

                    ((TextView)view.findViewById(R.id.textMsgNo)).setText(String.format("%d/%d", messageIndex + 1, session.getSmsList().length)); // numeracija od 1 do X
                    ((TextView)view.findViewById(R.id.textParkingStartTime)).setText(su.getDateTimeString(sms.getStartDate()));

                    // Both views are made visible first because a recycled row may have hidden
                    // them. An empty formatted original start then hides them again; otherwise the
                    // original start is shown struck through.
                    TextView textStartDummy = ((TextView)view.findViewById(R.id.textStartDummy));
                    TextView textStartOrig = ((TextView)view.findViewById(R.id.textParkingStartTimeOrig));
                    textStartDummy.setVisibility(View.VISIBLE);
                    textStartOrig.setVisibility(View.VISIBLE);
                    String startdate = (String) su.getDateTimeString(sms.getOrigStartDate());

                    if (startdate.length() == 0) {
                        textStartDummy.setVisibility(View.GONE);
                        textStartOrig.setVisibility(View.GONE);
                    } else {
                        textStartOrig.setText(startdate);
                        textStartOrig.setPaintFlags(textStartOrig.getPaintFlags()  | Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    ((TextView)view.findViewById(R.id.textParkingEndTime)).setText(su.getDateTimeString(sms.getEndDate()));

                    // The original end time goes through the same show, hide or strike-through
                    // steps as the start.
                    TextView textEndDummy = ((TextView)view.findViewById(R.id.textEndDummy));
                    TextView textEndOrig = ((TextView)view.findViewById(R.id.textParkingEndTimeOrig));
                    textEndDummy.setVisibility(View.VISIBLE);
                    textEndOrig.setVisibility(View.VISIBLE);
                    String enddate = (String) su.getDateTimeString(sms.getOrigEndDate());

                    if (enddate.length() == 0) {
                        textEndDummy.setVisibility(View.GONE);
                        textEndOrig.setVisibility(View.GONE);
                    } else {
                        textEndOrig.setText(enddate);
                        textEndOrig.setPaintFlags(textStartOrig.getPaintFlags()  | Paint.STRIKE_THRU_TEXT_FLAG);
                    }

                    ImageView imageSMS = (ImageView)view.findViewById(R.id.imageSMS);
                    TextView textViewStatus = (TextView)view.findViewById(R.id.textViewStatus);

                    // Status codes handled: 0 scheduled, 1 sending, 2 sent, 3 missed, 4 aborted.
                    // Any other status, 5 included, shows neither icon nor text, as a new row does;
                    // a failed message shows its error below.
                    switch (sms.getStatus()) {
                        case ParkingSms.STATUS_NOTSENT:
                            imageSMS.setImageResource(R.drawable.ic_sms_scheduled);
                            textViewStatus.setText(parent.getResources().getString(R.string.sms_scheduled));
                            break;
                        case ParkingSms.STATUS_SENT:
                            imageSMS.setImageResource(R.drawable.ic_sms_sent);
                            textViewStatus.setText(parent.getResources().getString(R.string.sms_sent));
                            break;
                        case ParkingSms.STATUS_SENDING:
                            imageSMS.setImageResource(R.drawable.ic_sms_scheduled);
                            textViewStatus.setText(parent.getResources().getString(R.string.sms_sending));
                            break;
                        case ParkingSms.STATUS_MISSED:
                            imageSMS.setImageResource(R.drawable.ic_sms_missed);
                            textViewStatus.setText(parent.getResources().getString(R.string.sms_missed));
                            break;
                        case ParkingSms.STATUS_ABORTED:
                            imageSMS.setImageResource(R.drawable.ic_sms_aborted);
                            textViewStatus.setText(parent.getResources().getString(R.string.sms_aborted));
                            break;
                        default:
                            imageSMS.setImageDrawable(null);
                            textViewStatus.setText("");
                            break;
                    }

                    // All confirmation views are reset to visible and the error line to hidden
                    // before the checks below, since a recycled row may still carry another
                    // message's state.
                    TextView textSendingError = ((TextView)view.findViewById(R.id.textSendingError));

                    TextView textConfirmedInfo = ((TextView)view.findViewById(R.id.textConfirmed));
                    TextView textConfirmDate = ((TextView)view.findViewById(R.id.textConfirmedDate));
                    TextView textConfirmNumber = ((TextView)view.findViewById(R.id.textConfirmedNumber));
                    TextView textConfirmMsg = ((TextView)view.findViewById(R.id.textConfirmedMessage));

                    // Number and message are filled for every message; the confirmation cases
                    // below only hide them or replace their text.
                    textConfirmNumber.setText( parent.getResources().getString(R.string.Phone) + sms.getConfirmationNumber());
                    textConfirmMsg.setText(sms.getConfirmationMessage());


                    // Text for the server-time line. A high time difference adds a note on a
                    // second line, which the high-difference case below leaves in place.
                    String serverTime = parent.getResources().getString(R.string.analyzed_time) + ": " + su.getDateTimeString(sms.getConfirmDate());;

                    if (sms.getConfirmStatus() == ParkingSms.CONFIRM_STATUS_RECEIVED_DATE_PARSED_HIGH_DIFF) {
                        serverTime += "\n(" + parent.getResources().getString(R.string.Time_deviate_too_much) + ")";
                    }

                    textConfirmDate.setText( serverTime );

                    textConfirmedInfo.setVisibility(View.VISIBLE);
                    textConfirmDate.setVisibility(View.VISIBLE);
                    textConfirmNumber.setVisibility(View.VISIBLE);
                    textConfirmMsg.setVisibility(View.VISIBLE);
                    textSendingError.setVisibility(View.GONE);

                    // status 5: sending failed
                    if (sms.getStatus() == ParkingSms.STATUS_ERROR) {
                        textSendingError.setVisibility(View.VISIBLE);
                        textSendingError.setText(sms.getErrorMessage(parent.getContext()));
                    }

                    // Each confirmation state decides which of the label, date, number and message
                    // stay visible; a state not listed leaves all four visible.
                    switch (sms.getConfirmStatus()) {

                        case ParkingSms.CONFIRM_STATUS_NONE: //not confirmed
                        {
                            String confirmMessage = sms.getConfirmationMessage();
                            // Without a confirmation, a failed message with non-empty confirmation
                            // text shows that text alone; otherwise the whole confirmation block
                            // is hidden.
                            if (confirmMessage.length() > 0 && sms.getStatus() == ParkingSms.STATUS_ERROR) {
                                textConfirmedInfo.setVisibility(View.GONE);
                                textConfirmDate.setVisibility(View.GONE);
                                textConfirmNumber.setVisibility(View.GONE);
                                textConfirmMsg.setText(sms.getConfirmationMessage());
                            } else {
                                textConfirmedInfo.setVisibility(View.GONE);
                                textConfirmDate.setVisibility(View.GONE);
                                textConfirmNumber.setVisibility(View.GONE);
                                textConfirmMsg.setVisibility(View.GONE);
                            }
                        }
                        break;
                        case ParkingSms.CONFIRM_STATUS_RECEIVED_DATE_PARSED_OK_WITH_NONE_OR_LOW_DIFF:
                        {
                            textConfirmedInfo.setText( parent.getResources().getString(R.string.Confirmation_sms));
                        }
                        break;
                        case ParkingSms.CONFIRM_STATUS_RECEIVED_DATE_NOT_PARSED:
                        {
                            textConfirmedInfo.setText( parent.getResources().getString(R.string.Confirmation_sms));
                            // The reply arrived but its time could not be analysed, so the date
                            // line is replaced with that notice.
                            textConfirmDate.setText(parent.getResources().getString(R.string.time_analysis_failed));
                        }
                        break;
                        case ParkingSms.CONFIRM_STATUS_RECEIVED_DATE_PARSED_HIGH_DIFF:
                            // The deviation note was already appended to the date text above, so
                            // only the label is set.
                            String confirm_description = parent.getResources().getString(R.string.Confirmation_sms);
                            textConfirmedInfo.setText(confirm_description);
                            break;
                        case ParkingSms.CONFIRM_STATUS_NOT_RECEIVED:
                        {
                            // No reply arrived: the date and number are hidden, and the message
                            // line stays only for a failed send whose confirmation text is
                            // non-empty.
                            textConfirmedInfo.setText( parent.getResources().getString(R.string.confirmation_sms_not_received));

                            textConfirmDate.setVisibility(View.GONE);
                            textConfirmNumber.setVisibility(View.GONE);

                            String confirmMessage = sms.getConfirmationMessage();
                            if (confirmMessage.length() > 0 && sms.getStatus() == ParkingSms.STATUS_ERROR) {
                                textConfirmMsg.setText(sms.getConfirmationMessage());
                            } else {
                                textConfirmMsg.setVisibility(View.GONE);
                            }
                        }
                        break;
                    }
                }
                break;
        }

        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list call isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {

        if (m_bCollapsed && position > 0) {
            // 0, [1], [2], [3], 4, 5, ...
            position += (POS_SEPARATOR - 1);
        }

        // The separator, found with the same position mapping, is the only row that cannot be
        // selected or clicked.
        if (position == POS_SEPARATOR)
            return false;

        return true;
    }
}
