/*
 * Builds the two input panels of a chat screen, an emoji grid and a file panel, and sends their
 * taps to one listener. The constructor creates a seven-column emoji grid whose last cell is a
 * delete key, then a file panel whose grid lists call, video and report entries. Both grids read
 * the OnEmojiAndMoreListener field each time a cell is tapped. Taps are ignored until
 * setOnEmojiListener is called, and the listener can be set or replaced after construction.
 */
package com.nordalix.sydroid.message;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.nordalix.sydroid.MenuAdapter;
import com.nordalix.sydroid.R;
import com.nordalix.sydroid.TabMenuModel;
import com.nordalix.sydroid.call.CustomGridView;

import java.util.ArrayList;
import java.util.List;

public class ChatView {
    private CustomGridView gvEmoji;
    private FileView fileView;
    private OnEmojiAndMoreListener emojiListener;

    public ChatView(Context context) {
        initEmojiView(context);
        initFileView(context);
    }

    private void initEmojiView(@NonNull Context context) {
        gvEmoji = new CustomGridView(context);
        // The array is one slot longer than the emoji list so that the last slot can be the delete
        // key. With the 33 code points in EmojiConfig, indexes 0 to 32 hold emojis and index 33 is
        // the delete cell.
        String[] emojis = new String[EmojiConfig.getInstance().getEmoji().length + 1];
        for (int i = EmojiConfig.getInstance().getEmoji().length - 1; i >= 0; i--) {
            emojis[i] = EmojiConfig.getInstance().getEmoji()[i];
        }
        // The text in the last slot is never shown, because EmojiAdapter draws a delete icon at
        // the last position instead.
        emojis[EmojiConfig.getInstance().getEmoji().length] = "";
        EmojiAdapter emojiAdapter = new EmojiAdapter(emojis);
        gvEmoji.setAdapter(emojiAdapter);
        gvEmoji.setNumColumns(7);

        gvEmoji.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (emojiListener == null) {
                    return;
                }
                // The last position is the delete cell under the same rule EmojiAdapter uses to
                // pick its layout, so it calls onRemove. Every other position passes its emoji
                // string.
                if (position == emojis.length - 1) {
                    emojiListener.onRemove();
                } else {
                    emojiListener.onEmoji(emojis[position]);
                }
            }
        });
    }

    public GridView getEmojiView() {
        return gvEmoji;
    }

    public void setOnEmojiListener(OnEmojiAndMoreListener emojiListener) {
        this.emojiListener = emojiListener;
    }

    /**
     * Each call builds a new FileView and overwrites the field, so getFileView returns the most
     * recently built panel.
     */
    public void initFileView(@NonNull Context context) {
        fileView = new FileView(context);
        CustomGridView gridView = fileView.getView();
        List<TabMenuModel> menuModels = new ArrayList<>();
        menuModels.add(new TabMenuModel(R.drawable.ic_call_black, context.getString(R.string.callout)));
        menuModels.add(new TabMenuModel(R.drawable.ic_video_camera, context.getString(R.string.video)));
        menuModels.add(new TabMenuModel(R.drawable.ic_outline_report_24, context.getString(R.string.report)));
        MenuAdapter adapter = new MenuAdapter(menuModels);
        gridView.setNumColumns(6);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            if (emojiListener == null) {
                return;
            }
            // Positions 0, 1 and 2 follow the order in which the entries were added above. A
            // position with no matching case does nothing.
            switch (position) {
                case 0:
                    emojiListener.onChatVoice();
                    break;
                case 1:
                    emojiListener.onChatVideos();
                    break;
                case 2:
                    emojiListener.onReportMan();
                    break;
                case 3:
                    emojiListener.onChatFiles();
                    break;
                case 4:
                    emojiListener.onChatPhotos();
                    break;
            }
        });
    }

    public LinearLayout getFileView() {
        return fileView;
    }

    /**
     * onEmoji and onRemove come from the emoji grid, and the other callbacks come from the file
     * panel grid.
     */
    public interface OnEmojiAndMoreListener {
        void onEmoji(String name);

        void onRemove();

        void onChatVoice();

        void onChatVideos();

        void onReportMan();

        void onChatPhotos();

        void onChatFiles();
    }
}
