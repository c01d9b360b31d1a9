/*
 * Shows one conference, found in SYDroid.CONFERENCE_INFO_MAP by the "uuid" intent extra, and
 * closes at once if it is missing. Its members, plus a trailing empty ConferenceMember, fill a
 * four-column grid through MeetingSubAdapter. The button opens MeetingActivity for the same uuid,
 * and its label is end-conference when the signed-in account is a host, else leave-conference.
 * Tapping a cell marks it selected, and long-pressing a member asks before removing it from the
 * local list.
 */
package com.nordalix.sydroid.meeting;

import android.app.AlertDialog;
import android.content.Intent;

import com.nordalix.sydroid.BaseActivity;
import com.nordalix.sydroid.MainActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.databinding.ActivityMeetingDetailsBinding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MeetingDetailsActivity extends BaseActivity<ActivityMeetingDetailsBinding> {

    private static final String TAG = MeetingDetailsActivity.class.getCanonicalName();

    private List<ConferenceMember> meetingSubModels = new ArrayList<>();
    private MeetingSubAdapter meetingSubAdapter;

    public MeetingDetailsActivity() {
    }

    @Override
    public void init() {

        Intent intent = getIntent();
        String uuid = intent.getStringExtra("uuid");
        String selphone = MainActivity.getAccount();

        // Non-host label by default; the member loop below replaces it if the account is a host.
        dataBinding.btnStartConference.setText(getString(R.string.leave_conference));

        ConferenceInfo conferenceInfo = SYDroid.CONFERENCE_INFO_MAP.get(uuid);

        // finish() does not stop this method, so the return is what keeps the null info from being
        // used below.
        if(conferenceInfo == null){
            finish();
            return;
        }

        dataBinding.title.setTitle("");
        dataBinding.tvMeetingSubMeetingName.setText(conferenceInfo.getGroupname());

        dataBinding.btnStartConference.setOnClickListener(view -> {
            startActivity(new Intent(this,MeetingActivity.class).putExtra("uuid", uuid));
        });
        for (Map.Entry<String, ConferenceMember> entry : conferenceInfo.getList_CGMember().entrySet()) {
            ConferenceMember member = entry.getValue();
            // Matching the signed-in account only changes the button label; every member is added
            // to the grid either way.
            if(selphone.equals(member.getPhone())){
                if(member.getHost()){
                    dataBinding.btnStartConference.setText(getString(R.string.end_conference));
                }
            }
            meetingSubModels.add(entry.getValue());
        }
        // Trailing placeholder cell; the long-press guard below relies on it being last.
        meetingSubModels.add(new ConferenceMember());
        meetingSubAdapter = new MeetingSubAdapter(meetingSubModels);

        dataBinding.gvMeetingSubUser.setAdapter(meetingSubAdapter);
        dataBinding.gvMeetingSubUser.setNumColumns(4);

        dataBinding.gvMeetingSubUser.setOnItemClickListener((adapterView, view, i, l) -> {
            meetingSubAdapter.setSeclection(i);
            meetingSubAdapter.notifyDataSetChanged();
        });

        dataBinding.gvMeetingSubUser.setOnItemLongClickListener((adapterView, view, i, l) -> {
            // This excludes the placeholder: with three members the size is 4, so only i of 0 to 2
            // gets the dialog. Removal changes only this list, not the stored conference, and the
            // selection is cleared to -1.
            if (meetingSubModels.size() - 1 > i) {
                new AlertDialog.Builder(this).setMessage(getString(R.string.delete) + "?")
                        .setPositiveButton(getString(R.string.confirm), (dialogInterface, i2) -> {
                            meetingSubModels.remove(i);
                            meetingSubAdapter.setSeclection(-1);
                            meetingSubAdapter.notifyDataSetChanged();
                        }).setNegativeButton(getString(R.string.cancel), null).create().show();
            }
            return false;
        });
    }

    @Override
    public int getLayout() {
        return R.layout.activity_meeting_details;
    }
}
