/*
 * Shows one contact built from intent extras: number, name, presence state and contact mode,
 * always with the default avatar. init fills the title and status, wires the action buttons and
 * loads up to limit recent call records for the number into a list. The show-more button grows
 * limit by three, and onResume reloads with the current limit. The action buttons open chat or
 * place voice, video or intercom calls only while SIP is registered, and tapping a history row
 * redials that number with a media type chosen from the record's type.
 */
package com.nordalix.sydroid.contacts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.nordalix.sydroid.BaseActivity;
import com.nordalix.sydroid.Engine;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.SYDroid;
import com.nordalix.sydroid.TitleView;
import com.nordalix.sydroid.call.CallActivity;
import com.nordalix.sydroid.call.CallDetailsAdapter;
import com.nordalix.sydroid.call.CallsModel;
import com.nordalix.sydroid.call.InterComActivity;
import com.nordalix.sydroid.call.VideoCallActivity;
import com.nordalix.sydroid.call.VoiceCallActivity;
import com.nordalix.sydroid.databinding.ActivityContactsDetailsBinding;
import com.nordalix.sydroid.greendao.gen.GreenDaoManager;
import com.nordalix.sydroid.message.ChatActivity;

import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.utils.NgnStringUtils;

public class ContactDetailActivity extends BaseActivity<ActivityContactsDetailsBinding> implements AdapterView.OnItemClickListener, View.OnClickListener {
    private static final String TAG = ContactDetailActivity.class.getCanonicalName();
    private String mNumber;
    private String mName;
    private String mImg;
    private int mState;
    private List<CallsModel> callsModelList = new ArrayList<>();
    /**
     * Row count passed, as a string, to the history query; it starts at 3 and grows by 3 per
     * show-more.
     */
    private int limit = 3;
    private CallDetailsAdapter callDetailsAdapter;
    /**
     * Only mode 0 gets the edit icon in the title bar.
     */
    private int contactMode = 0;

    @Override
    public void init() {

        Intent intent = getIntent();
        mNumber = intent.getStringExtra("key_phone");
        mName = intent.getStringExtra("key_name");
        // The avatar is always the app default; no image extra is read.
        mImg = SYDroid.DEFAULT_IMG;
        mState = intent.getIntExtra("key_state", 0);
        contactMode = intent.getIntExtra("key_contact_mode", 0);

        // With no number, init stops before any listener or adapter is set, which leaves
        // callDetailsAdapter null for onResume.
        if (TextUtils.isEmpty(mNumber)) {
            return;
        }

        // State 1 shows available; any other value, including the missing-extra default 0, shows
        // off work.
        if (mState == 1) {
            dataBinding.ivContactState.setImageResource(R.drawable.ic_status_available);
        } else {
            dataBinding.ivContactState.setImageResource(R.drawable.ic_status_off_work);
        }

        if (contactMode == 0) {//联系人，右上角显示编辑图标
            dataBinding.title.setRightButtonIcon(R.drawable.ic_edit);
        }
        // The name field shows the number, while the title bar shows the name.
        dataBinding.tvContactName.setText(mNumber);
        dataBinding.title.setTitle(mName);
        dataBinding.title.setTitleClickListener(new TitleView.ClickListener() {
            @Override
            public void onLeftClick() {

            }

            // Opens the editor with the same extras and closes this screen; the listener is set
            // whatever the contact mode.
            @Override
            public void onRightClick() {
                Intent intent = new Intent(ContactDetailActivity.this, EditContactsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("key_name", mName);
                intent.putExtra("key_img", mImg);
                intent.putExtra("key_phone", mNumber);
                intent.putExtra("key_state", mState);
                startActivity(intent);
                finish();
            }
        });

        Glide.with(this).asBitmap().load(mImg).error(R.drawable.default_contact_avatar).centerCrop()
                .into(new BitmapImageViewTarget(dataBinding.ivContactPortrait) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(ContactDetailActivity.this.getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        dataBinding.ivContactPortrait.setImageDrawable(circularBitmapDrawable);
                    }
                });
        dataBinding.ibText.setOnClickListener(this);
        dataBinding.ibVideoCall.setOnClickListener(this);
        dataBinding.ibVoiceCall.setOnClickListener(this);
        dataBinding.ibIntercom.setOnClickListener(this);
        dataBinding.btnCallDetailsShowMore.setOnClickListener(this);

        // Loads at most limit call records for this number, three at first.
        callsModelList = GreenDaoManager.getInstance().getCalls(mNumber, limit + "");
        callDetailsAdapter = new CallDetailsAdapter(callsModelList);
        dataBinding.lvCallDetailsCallHistory.setAdapter(callDetailsAdapter);
        dataBinding.lvCallDetailsCallHistory.setOnItemClickListener(this);

    }

    @Override
    public int getLayout() {
        return R.layout.activity_contacts_details;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Fetches more only when callsModelList holds exactly limit rows, meaning the last
            // query filled the page; for example, with limit 3 and three rows, limit becomes 6 and
            // the adapter is handed up to six records.
            case R.id.btn_call_details_show_more:
                if (limit == callsModelList.size()) {
                    limit += 3;
                    Log.d(TAG, "onClick()=" + limit);
                    callDetailsAdapter.updateView(GreenDaoManager.getInstance().getCalls(mNumber, limit + ""));
                    dataBinding.lvCallDetailsCallHistory.smoothScrollToPosition(callsModelList.size());
                }
                break;
            case R.id.ib_text:
                Intent intent = new Intent(this, ChatActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("key_name", mName);
                intent.putExtra("key_img", mImg);
                intent.putExtra("key_phone", mNumber);
                startActivity(intent);
                break;
            case R.id.ib_voice_call:
                // Each call button checks SIP registration first; when it is not registered, the
                // same network-error toast is shown and no call is placed.
                if (Engine.getInstance().getSipService().isRegistered()) {
                    VoiceCallActivity.makeCall(mNumber, NgnMediaType.Audio);
                } else {
                    Toast.makeText(this, "网络异常，请稍后再拨", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ib_video_call:
                if (Engine.getInstance().getSipService().isRegistered()) {
                    VideoCallActivity.makeCall(mNumber, NgnMediaType.AudioVideo);
                } else {
                    Toast.makeText(this, "网络异常，请稍后再拨", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ib_intercom:
                if (Engine.getInstance().getSipService().isRegistered()) {
                    InterComActivity.makeCall(mNumber, NgnMediaType.Audio, true);
                } else {
                    Toast.makeText(this, "网络异常，请稍后再拨", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Types below 2 redial as audio and 2 or higher as audio plus video, so types 0 and 1 give
        // a voice call; an empty number shows the same network-error toast as being unregistered.
        String number = String.valueOf(callsModelList.get(position).getNumber());
        if (Engine.getInstance().getSipService().isRegistered() && !NgnStringUtils.isNullOrEmpty(number)) {
            CallActivity.makeCall(number, callsModelList.get(position).getType() < 2 ? NgnMediaType.Audio : NgnMediaType.AudioVideo);
        } else {
            Toast.makeText(this, "网络异常，请稍后再拨", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reloads history at the current limit every time the screen returns, so records added while
     * away appear.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume()=" + limit);
        super.onResume();
        // init() returns early without an adapter when no number was passed
        if (callDetailsAdapter != null) {
            callDetailsAdapter.updateView(GreenDaoManager.getInstance().getCalls(mNumber, limit + ""));
        }
    }
}
