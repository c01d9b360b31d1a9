/*
 * Integer codes for ChatModel.getType that ChatAdapter switches on to choose how a row's content
 * appears.
 */
package com.nordalix.sydroid.message;

public class ChatType {
    public final static int TYPE_TEXT = 0;
    public final static int TYPE_EMOJI = 1;
    public final static int TYPE_IMG=2;
    public final static int TYPE_VIDEO=3;
    public final static int TYPE_FILE=4;



}
