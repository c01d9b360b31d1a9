/*
 * Lets the user switch media codecs on and off. The enabled codecs are a single integer bitmask
 * read from the configuration service. Each list row is a CodecsItem whose id gives its bits, and
 * a tap toggles those bits and redraws the switches. Changes stay in memory until onPause, which
 * stores the mask, passes it to the SIP stack and commits once for a whole batch of taps.
 */
package com.nordalix.sydroid.setting;

import android.util.Log;

import com.nordalix.sydroid.BaseActivity;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.databinding.ActivityEncodeDecodeBinding;

import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.tinyWRAP.SipStack;

public class EncodeDecodeActivity extends BaseActivity<ActivityEncodeDecodeBinding> {

    private INgnConfigurationService mConfigurationService;
    /**
     * Bitmask of enabled codecs; each CodecsItem id selects its bits in it.
     */
    private int mCodecs;
    private static String TAG = EncodeDecodeActivity.class.getCanonicalName();
    private SwitchItemAdapter itemAdapter;

    @Override
    public void init() {

        mConfigurationService = getEngine().getConfigurationService();
        mCodecs = mConfigurationService.getInt(NgnConfigurationEntry.MEDIA_CODECS,
                NgnConfigurationEntry.DEFAULT_MEDIA_CODECS);

        dataBinding.title.setTitle("编解码");
        itemAdapter = new SwitchItemAdapter(mCodecs);
        dataBinding.lvSwitch.setAdapter(itemAdapter);
        dataBinding.lvSwitch.setOnItemClickListener((parent, view, position, id) -> {
            Log.e(TAG, "onItemClick()");
            {
                final SwitchItemAdapter.CodecsItem item;
                if ((item = (SwitchItemAdapter.CodecsItem) parent.getItemAtPosition(position)) != null) {
                    // All of the item's bits must be set for it to count as on. Example: with mask
                    // 0b0110, id 0b0010 is on and clears to 0b0100, while id 0b1000 is off and
                    // sets to 0b1110.
                    if ((mCodecs & item.getId()) == item.getId()) {
                        mCodecs &= ~item.getId();
                    } else {
                        mCodecs |= item.getId();
                    }
                    itemAdapter.updateView(mCodecs);
                    mComputeConfiguration = true;
                }
            }
        });
    }

    @Override
    protected void onPause() {
        Log.e(TAG, "onPause()=" + mComputeConfiguration);
        // Only a pause that follows at least one toggle writes anything; the flag is cleared even
        // when commit fails.
        if (mComputeConfiguration) {
            Log.e(TAG, "commit() configuration");
            mConfigurationService.putInt(NgnConfigurationEntry.MEDIA_CODECS, mCodecs);
            SipStack.setCodecs_2(mCodecs);
            if (!mConfigurationService.commit()) {
                Log.e(TAG, "Failed to commit() configuration");
            }
            mComputeConfiguration = false;
        }
        super.onPause();
    }

    @Override
    public int getLayout() {
        return R.layout.activity_encode_decode;
    }
}
