package com.nordalix.sydroid.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.databinding.DataBindingUtil;

import com.nordalix.sydroid.R;
import com.nordalix.sydroid.databinding.ItemCodecSwitchBinding;

/**
 * Codec rows, each with a switch showing whether its bit is set in the codec mask. The switch does
 * not take clicks: the row click goes to the list's listener, which toggles the mask and hands it
 * back through updateView.
 */
public class SwitchItemAdapter extends BaseAdapter {

    /**
     * Bits of the SIP stack's codec mask (see NgnConfigurationEntry.DEFAULT_MEDIA_CODECS): audio in
     * the low 16 bits, video above.
     */
    private static final CodecsItem[] CODECS = {
            new CodecsItem(1 << 5, "PCMA", "G.711 A律 (64 kbps)"),
            new CodecsItem(1 << 6, "PCMU", "G.711 μ律 (64 kbps)"),
            new CodecsItem(1 << 15, "G.722", "宽带音频 (64 kbps)"),
            new CodecsItem(1 << 14, "G.729", "G.729 音频 (8 kbps)"),
            new CodecsItem(1 << 4, "GSM", "GSM 全速率 (13 kbps)"),
            new CodecsItem(1 << 13, "Opus", "Opus 音频 (6~510 kbps)"),
            new CodecsItem(1 << 7, "iLBC", "iLBC 音频 (13.33 kbps)"),
            new CodecsItem(1 << 8, "Speex-NB", "Speex 窄带 (8 kHz)"),
            new CodecsItem(0x10000 << 4, "H.264", "H.264 基本档次视频"),
            new CodecsItem(0x10000 << 9, "VP8", "VP8 视频"),
            new CodecsItem(0x10000 << 1, "H.263", "H.263 视频"),
    };

    private int mCodecs;

    public SwitchItemAdapter(int codecs) {
        mCodecs = codecs;
    }

    /**
     * Takes the new mask and redraws every row's switch.
     */
    public void updateView(int codecs) {
        mCodecs = codecs;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return CODECS.length;
    }

    @Override
    public Object getItem(int position) {
        return CODECS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemCodecSwitchBinding binding;
        if (convertView == null) {
            binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.item_codec_switch, parent, false);
            convertView = binding.getRoot();
            convertView.setTag(binding);
        } else {
            binding = (ItemCodecSwitchBinding) convertView.getTag();
        }
        CodecsItem item = CODECS[position];
        binding.tvCodecName.setText(item.getName());
        binding.tvCodecDescription.setText(item.getDescription());
        binding.swCodec.setChecked((mCodecs & item.getId()) != 0);
        return convertView;
    }

    public static class CodecsItem {
        private final int id;
        private final String name;
        private final String description;

        public CodecsItem(int id, String name, String description) {
            this.id = id;
            this.name = name;
            this.description = description;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }
    }
}
